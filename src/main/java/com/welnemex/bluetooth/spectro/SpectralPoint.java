/*
 * Immutable pair of an integer wavelength and a float intensity, marked @Keep so shrinking tools
 * leave the class and its members in place.
 */
package com.welnemex.bluetooth.spectro;

import android.support.annotation.Keep;

@Keep
public class SpectralPoint {
    private final int wavelength;
    private final float intensity;

    public SpectralPoint(int wavelength, float intensity) {
        this.wavelength = wavelength;
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public int getWavelength() {
        return wavelength;
    }
}
