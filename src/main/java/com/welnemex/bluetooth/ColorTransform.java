/*
 * Contract of a color correction: adapt a Lab color to a target observer, or adjust a raw XYZ
 * triple.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.welnemex.color.Lab;
import com.welnemex.color.Observer;

public interface ColorTransform {

    Lab adaptLab(@NonNull Lab lab, @NonNull Observer target);

    double[] adaptXyz(@NonNull double[] xyz);
}
