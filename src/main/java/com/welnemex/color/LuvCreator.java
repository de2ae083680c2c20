/*
 * Parcelable creator for Luv: rebuilds an instance through Luv's Parcel constructor and allocates
 * typed Luv arrays of the requested size.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class LuvCreator implements Parcelable.Creator<Luv> {
    @Override
    @NonNull
    public Luv createFromParcel(@NonNull final Parcel in) {
        return new Luv(in);
    }

    @Override
    @NonNull
    public Luv[] newArray(final int size) {
        return new Luv[size];
    }
}
