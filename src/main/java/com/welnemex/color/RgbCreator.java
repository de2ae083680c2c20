/*
 * Parcelable creator for RGB, reading the fields in the order RGB's Parcel constructor defines.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Rebuilds RGB through its Parcel constructor; newArray returns an array of nulls.
 */
final class RgbCreator implements Parcelable.Creator<RGB> {
    @Override
    @NonNull
    public RGB createFromParcel(@NonNull final Parcel in) {
        return new RGB(in);
    }

    @Override
    @NonNull
    public RGB[] newArray(final int size) {
        return new RGB[size];
    }
}
