/*
 * Builds XYZ objects from a Parcel for Android's Parcelable machinery. Each read is handed to the
 * XYZ(Parcel) constructor.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

final class XYZCreator implements Parcelable.Creator<XYZ> {
  @NonNull
  public XYZ createFromParcel(@NonNull Parcel in) {
    return new XYZ(in);
  }

  @NonNull
  public XYZ[] newArray(int size) {
    // The array comes back with every slot null, for the framework to fill.
    return new XYZ[size];
  }
}
