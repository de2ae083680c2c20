/*
 * Parcelable creator for Lab: rebuilds an instance through Lab's Parcel constructor and allocates
 * typed Lab arrays of the requested size.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class LabCreator implements Parcelable.Creator<Lab> {
    @Override
    @NonNull
    public Lab createFromParcel(@NonNull final Parcel in) {
        return new Lab(in);
    }

    @Override
    @NonNull
    public Lab[] newArray(final int size) {
        return new Lab[size];
    }
}
