package com.welnemex.color;

import android.support.annotation.ColorInt;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

@Keep
public interface Colorable {

    /**
     * Converts this the implemented color to Android Color int.
     * 
     * @return Color int of implemented color.
     * */
    @ColorInt
    public int toColor();

    /**
     * Converts this color to hex.
     *
     * @return Hex string value of this color.
     * */
    @NonNull
    public String toHex();
}
