/*
 * Keeps an RGB colour as three unclamped double channels, normally 0..1, with the illuminant,
 * observer and working-space profile it belongs to. The int constructors unpack an Android colour
 * int into that range, while the getters, getColor and the hex strings clamp and round each
 * channel back to 0..255. toXYZ expands the sRGB gamma, applies an RGB-to-XYZ matrix picked by
 * illuminant and scales to 0..100, and toLAB continues from there. Parcelling writes the channels,
 * then the illuminant, profile and observer ordinals.
 */
package com.welnemex.color;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.welnemex.util.MatrixUtil;

/**
 * RGB colour space with default sRGB matrix.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class RGB implements Parcelable {

    public static final Creator<RGB> CREATOR = new RgbCreator();

    private final double red;
    private final double green;
    private final double blue;
    private final Illuminants illuminant;
    private final Observer observer;
    private final RgbProfile rgbProfile;

    // Stores the values as given with no range check. Out-of-range channels are only clamped when
    // converted to bytes.
    public RGB(double red, double green, double blue, Illuminants illuminant, Observer observer, @NonNull RgbProfile profile) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.illuminant = illuminant;
        this.rgbProfile = profile;
        this.observer = observer;
    }

    /**
     * Create new instance which holds RGB data
     * @param rgb readable ARGB color. Alpha portion is ignored.
     */
    public RGB(@ColorInt int rgb) {
        // Defaults to D50 with the two-degree observer, so toXYZ uses the fixed D50 matrix.
        this(rgb, Illuminants.D50, Observer.TWO_DEGREE);
    }

    /**
     * Create new instance which holds RGB data
     * @param rgb               readable ARGB color. Alpha portion is ignored.
     * @param referenceWhite    reference white illuminant
     * @param observer          standard observer
     */
    public RGB(@ColorInt int rgb, Illuminants referenceWhite, Observer observer) {
        // Divides each 0..255 channel by 255, so 128 becomes about 0.502. The alpha byte is never
        // read.
        this.red = Color.red(rgb) / 255f;
        this.green = Color.green(rgb) / 255f;
        this.blue = Color.blue(rgb) / 255f;
        this.illuminant = referenceWhite;
        this.rgbProfile = RgbProfile.sRGB;
        this.observer = observer;
    }

    // Reads the profile ordinal between the illuminant and the observer, matching writeToParcel.
    // All three enums travel as ordinals.
    RGB(@NonNull Parcel in) {
        red = in.readDouble();
        green = in.readDouble();
        blue = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        rgbProfile = RgbProfile.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }

    /**
     * Create an instance holding RGB data.
     * @param data          [r,g,b]
     * @param illuminant    reference white illuminant
     * @param observer      standard observer
     * @param profile       RGB working space
     */
    public RGB(double[] data, Illuminants illuminant, Observer observer, RgbProfile profile) {
        // data must hold at least three values, and only the first three are used.
        this(data[0], data[1], data[2], illuminant, observer, profile);
    }

    private static int toByteChannel(double value) {
        // Clamps to 0..1 before scaling and rounding half up, so 0.5 gives 128, 1.2 gives 255 and
        // -0.1 gives 0.
        double scaled = Math.max(0, Math.min(1, value));
        return (int) Math.round(scaled * 255);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBlue() {
        return toByteChannel(this.blue);
    }

    @ColorInt
    public int getColor() {
        return Color.rgb(toByteChannel(this.red),
                            toByteChannel(this.green),
                            toByteChannel(this.blue));
    }

    /**
     * Color filter that can be applied
     * to Android's default backgrounds and views.
     *
     * @return colour filter of this colour
     */
    public ColorFilter getColorFilter() {
        // Row-major 4x5 colour matrix that multiplies red, green and blue by the raw channel
        // values and leaves alpha unchanged, with no offsets.
        float[] filter = {
                (float) this.red, 0, 0, 0, 0,
                0,(float) this.green, 0, 0, 0,
                0, 0, (float) this.blue, 0, 0,
                0, 0, 0, 1, 0
        };
        ColorMatrix matrix = new ColorMatrix(filter);
        return new ColorMatrixColorFilter(matrix);
    }

    public int getGreen() {
        return toByteChannel(this.green);
    }

    public RgbProfile getRGBProfile() {
        return this.rgbProfile;
    }

    public double getRawBlue() {
        return this.blue;
    }

    public double getRawGreen() {
        return this.green;
    }

    public double getRawRed() {
        return this.red;
    }

    public int getRed() {
        return toByteChannel(this.red);
    }

    public Illuminants getSourceIlluminants() {
        return this.illuminant;
    }

    public String toHexString() {
        // Color.rgb sets alpha to 0xFF, so the hex string always has eight digits and substring(2)
        // drops the alpha pair. Pure red gives #FF0000.
        return '#' + Integer.toHexString(getColor()).substring(2).toUpperCase();
    }

    public Lab toLAB() {
        return toXYZ().toLab();
    }

    /**
     * @return Hex value of RGB
     */
    @Override
    @NonNull
    public String toString() {
        return '#' + Integer.toHexString(getColor()).substring(2);
    }

    public XYZ toXYZ() {
        double[] d = new double[3];
        d[0] = getRawRed();
        d[1] = getRawGreen();
        d[2] = getRawBlue();

        //Gamma correction
        int i = 0;
        // Undoes the sRGB transfer curve in place. Values up to 0.04045 are linear and the rest
        // use the 2.4 power, so 0.5 becomes about 0.214. i tracks the index because the loop is
        // for-each.
        for (double v : d) {
            if (v <= 0.04045)
                d[i] = v/12.92;
            else
                d[i] = Math.pow((v + 0.055)/1.055, 2.4);
            i++;
        }

        double[][] m;

        // Calculating XYZ with sRGB's own matrix
        if (illuminant == Illuminants.D65) {    //sRGB matrix
            m =
                    new double[][] {
                            {0.4124564, 0.3575761, 0.1804375},
                            {0.2126729, 0.7151522, 0.0721750},
                            {0.0193339, 0.1191920, 0.9503041}
                    };
        }
        else if (illuminant == Illuminants.D50) {
            m =
                    new double[][] {
                            {0.4360747, 0.3850649, 0.1430804},
                            {0.2225045, 0.7168786, 0.0606169},
                            {0.0139322, 0.0971045, 0.7141733}
                    };
        }
        else {
            // Illuminants other than D65 and D50 take the matrix from XYZ.getRgbMatrix after it
            // has gone through MatrixUtil.invert.
            m = XYZ.getRgbMatrix(this.observer, this.illuminant);
            MatrixUtil.invert(m);
        }

        double[] result = MatrixUtil.multiplyMatrixVector(m, d);

        // Scales to the 0..100 range XYZ uses. With the D65 matrix, white (1,1,1) gives Y ≈ 100.
        for (i = 0; i < result.length; i++)
            result[i] *= 100;

        return new XYZ(result, this.illuminant, this.observer);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeDouble(red);
        dest.writeDouble(green);
        dest.writeDouble(blue);
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(rgbProfile.ordinal());
        dest.writeInt(observer.ordinal());
    }

    //RGB working spaces.
    public enum RgbProfile {
        /**
         * The only profile. Its ordinal is parcelled, so moving sRGB from position zero breaks
         * parcels already written.
         */
        sRGB
    }

}
