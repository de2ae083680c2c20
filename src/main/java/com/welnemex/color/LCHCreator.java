/*
 * Parcelable creator for LCH: rebuilds an instance through LCH's Parcel constructor and allocates
 * typed LCH arrays of the requested size.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class LCHCreator implements Parcelable.Creator<LCH> {

    @Override
    @NonNull
    public LCH createFromParcel(@NonNull final Parcel in) {
        return new LCH(in);
    }

    @Override
    @NonNull
    public LCH[] newArray(final int size) {
        return new LCH[size];
    }
}
