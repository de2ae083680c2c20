/*
 * Holds CIE XYZ tristimulus values tagged with an illuminant and observer, and converts them to
 * Lab, Luv, LCH, RGB, xyY or another illuminant. Every conversion reads its white point from
 * getWhitePointReference, whose tables are normalized to Y = 1, while instance values sit on a
 * 0–100 scale, as the divisions by 100 in toLab and toRGB show. A change of illuminant goes
 * through chromaticAdapt, which rescales cone responses between two white points;
 * buildCustomAdaptationMatrix does the same from fixed D50 toward any supplied white. Instances
 * are immutable and cross Android parcels as three doubles followed by two enum ordinals.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.welnemex.util.MatrixUtil;

import java.util.Locale;

public class XYZ implements Parcelable {

    /**
     * Android looks this field up by the name CREATOR when unparceling.
     */
    public static final Creator<XYZ> CREATOR = new XYZCreator();
    private final Illuminants illuminant;
    private final Observer observer;
    /**
     * Expected on a 0–100 scale: toLab maps Y = 100 to L = 100.
     */
    private final double tristimulusX;
    private final double tristimulusY;
    private final double tristimulusZ;

    public XYZ(final double x,
               final double y,
               final double z,
               @NonNull final Illuminants illuminant) {
        // Observer defaults to the 2° standard observer.
        this(x, y, z, illuminant, Observer.TWO_DEGREE);
    }

    public XYZ(final double x,
               final double y,
               final double z,
               @NonNull final Illuminants illuminant,
               @NonNull final Observer observer) {
        this.tristimulusX = x;
        this.tristimulusY = y;
        this.tristimulusZ = z;
        this.illuminant = illuminant;
        this.observer = observer;
    }

    XYZ(@NonNull final Parcel in) {
        this.tristimulusX = in.readDouble();
        this.tristimulusY = in.readDouble();
        this.tristimulusZ = in.readDouble();
        // Enums come back by ordinal, so reordering Illuminants or Observer constants changes how
        // existing parcels decode; an out-of-range value throws ArrayIndexOutOfBoundsException.
        this.illuminant = Illuminants.values()[in.readInt()];
        this.observer = Observer.values()[in.readInt()];
    }

    public XYZ(@NonNull final double[] xyz,
               @NonNull final Illuminants illuminant,
               @NonNull final Observer observer) {
        // Reads only the first three entries; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this(xyz[0], xyz[1], xyz[2], illuminant, observer);
    }

    /**
     * Adapts the given colour from its own white point to the white point of the
     * given illuminant and observer (Bradford cone response matrix).
     */
    @NonNull
    static double[] chromaticAdapt(final XYZ xyz,
                                   @NonNull final Illuminants illuminant,
                                   @NonNull final Observer observer) {
        // Source white comes from this color's own observer and illuminant, target white from the
        // arguments.
        final double[] v = getWhitePointReference(xyz.observer, xyz.illuminant);
        final double[] w = getWhitePointReference(observer, illuminant);
        final double[][] m = {
                {0.8950999975204468, 0.266400009393692, -0.16140000522136688},
                {-0.7501999735832214, 1.7135000228881836, 0.03669999912381172},
                {0.03889999911189079, -0.06849999725818634, 1.0296000242233276}
        };
        // mInv is the inverse of m, held as constants.
        final double[][] mInv = {
                {0.9869928956031799, -0.1470542997121811, 0.1599626988172531},
                {0.43230530619621277, 0.5183603167533875, 0.04929120093584061},
                {-0.008528700098395348, 0.04004279896616936, 0.9684867262840271}
        };
        final double[] row0 = MatrixUtil.multiplyMatrixVector(m, v);
        final double[] row1 = MatrixUtil.multiplyMatrixVector(m, w);
        // Each cone channel is scaled by target over source response; for example, identical
        // whites give ratios of 1 and vtt close to identity, leaving the color almost unchanged.
        final double[][] vm = {
                {row1[0] / row0[0], 0, 0},
                {0, row1[1] / row0[1], 0},
                {0, 0, row1[2] / row0[2]}
        };
        final double[][] vt = MatrixUtil.multiplyMatrices(mInv, vm);
        // vtt = mInv · vm · m, applied to the tristimulus vector below; being linear, it keeps the
        // input's 0–100 scale.
        final double[][] vtt = MatrixUtil.multiplyMatrices(vt, m);
        final double[] result = new double[3];
        result[0] = vtt[0][0] * xyz.tristimulusX + vtt[0][1] * xyz.tristimulusY + vtt[0][2] * xyz.tristimulusZ;
        result[1] = vtt[1][0] * xyz.tristimulusX + vtt[1][1] * xyz.tristimulusY + vtt[1][2] * xyz.tristimulusZ;
        result[2] = vtt[2][0] * xyz.tristimulusX + vtt[2][1] * xyz.tristimulusY + vtt[2][2] * xyz.tristimulusZ;
        return result;
    }

    /**
     * Matrix converting XYZ to linear RGB for the given illuminant.
     */
    static double[][] getRgbMatrix(@NonNull final Observer observer,
                                   @NonNull final Illuminants illuminant) {
        double[][] xyzToRgb;
        // Only the illuminant selects the matrix; D50 and any constant not listed here fall to the
        // default case.
        switch (illuminant) {
            case A:
                xyzToRgb = new double[][]{
                        {2.907412d, -2.012059d, -0.510701d},
                        {-1.071738d, 2.180039d, -0.007685d},
                        {0.159296d, -0.374451d, 3.3707d}};
                break;
            case B:
                xyzToRgb = new double[][]{
                        {3.111665d, -1.671782d, -0.482272d},
                        {-0.992484d, 1.953565d, 0.034859d},
                        {0.071858d, -0.227974d, 1.357360d}};
                break;
            case C:
                xyzToRgb = new double[][]{
                        {3.230293d, -1.587713d, -0.490869d},
                        {-0.983364d, 1.912496d, 0.04392d},
                        {0.053868d, -0.200449d, 0.970650d}};
                break;
            case D65:
                xyzToRgb = new double[][]{
                        {3.240454d, -1.537138d, -0.498532d},
                        {-0.969266d, 1.876011d, 0.041556d},
                        {0.055643d, -0.204026d, 1.057225d}};
                break;
            case F2:
                xyzToRgb = new double[][]{
                        {3.058588d, -1.705798d, -0.486539d},
                        {-0.995816d, 1.969929d, 0.026384d},
                        {0.087412d, -0.253521d, 1.731368d}};
                break;
            case F7:
                xyzToRgb = new double[][]{
                        {3.240057d, -1.537264d, -0.498513d},
                        {-0.969248d, 1.876029d, 0.041523d},
                        {0.055702d, -0.204115d, 1.058581d}};
                break;
            case E:
                xyzToRgb = new double[][]{
                        {3.146252d, -1.666124d, -0.480127d},
                        {-0.995535d, 1.955764d, 0.039772d},
                        {0.063598d, -0.214597d, 1.150999d}};
                break;
            case F11:
                xyzToRgb = new double[][]{
                        {3.033506d, -1.751646d, -0.483361d},
                        {-1.006511d, 2.00025d, 0.024777d},
                        {0.092064d, -0.260777d, 1.814806d}};
                break;
            default:
                xyzToRgb = new double[][]{
                        {3.133856d, -1.616866d, -0.490615d},
                        {-0.978768d, 1.916141d, 0.033454d},
                        {0.071945d, -0.228991d, 1.405243d}};
                break;
        }
        return xyzToRgb;
    }

    /**
     * Builds the matrix adapting D50 XYZ values to the given custom white point.
     */
    @NonNull
    static double[][] buildCustomAdaptationMatrix(@NonNull final double[] customWhite) {
        final double[][] m = {
                {0.8951, 0.2664, -0.1614},
                {-0.7502, 1.7135, 0.0367},
                {0.0389, -0.0685, 1.0296}
        };
        // invert works on the copy in place, leaving m intact for the final product.
        final double[][] mInv = MatrixUtil.copyMatrix(m);
        MatrixUtil.invert(mInv);

        // Source white is fixed at D50 with the 2° observer, so inputs must already be D50 values.
        // customWhite should share the table's Y = 1 normalization; a white scaled by 100 scales
        // every output by 100.
        final double[] row0 = MatrixUtil.multiplyMatrixVector(m, getWhitePointReference(Observer.TWO_DEGREE,
                Illuminants.D50));
        final double[] row1 = MatrixUtil.multiplyMatrixVector(m, customWhite);
        final double[][] vm = {
                {0, 0, 0},
                {0, 0, 0},
                {0, 0, 0}
        };
        // Only the diagonal is filled, one ratio per cone channel.
        for (int i = 0; i < 3; i++) {
            vm[i][i] = row1[i] / row0[i];
        }
        final double[][] vt = MatrixUtil.multiplyMatrices(mInv, vm);
        return MatrixUtil.multiplyMatrices(vt, m);
    }

    @NonNull
    public static double[][] d50XYZ2CustomIlluminant(@NonNull final double[][] xyz,
                                                     final int sampleSize,
                                                     @NonNull final double[] customIlluminant) {
        // Built once and applied to every row.
        final double[][] adaptationMatrix = buildCustomAdaptationMatrix(customIlluminant);
        // The result has the input's shape; rows at index sampleSize and beyond stay zero-filled,
        // and a sampleSize above xyz.length throws.
        final double[][] xyzAdapted = new double[xyz.length][xyz[0].length];
        for (int i = 0; i < sampleSize; i++) {
            xyzAdapted[i] = MatrixUtil.multiplyMatrixVector(adaptationMatrix, xyz[i]);
        }
        return xyzAdapted;
    }

    @NonNull
    public static double[] getWhitePointReference(@NonNull final Observer observer,
                                                  @NonNull final Illuminants illuminant) {
        // Every table row has Y = 1, and each call returns a new array, so callers may change it.
        switch (illuminant) {
            case A:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{1.0985, 1.0000, 0.35585};
                    case TEN_DEGREE:
                        return new double[]{1.11142, 1.0000, 0.3519978};
                    default:
                        break;
                }
                break;
            case B:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{0.99072, 1.0000, 0.85223};
                    case TEN_DEGREE:
                        return new double[]{0.99177, 1.0000, 0.84349};
                    default:
                        break;
                }
                break;
            case C:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{0.98074, 1.0000, 1.18232};
                    case TEN_DEGREE:
                        return new double[]{0.97286, 1.0000, 1.16145};
                    default:
                        break;
                }
                break;
            // D65 differs from its neighbours: any observer other than TWO_DEGREE gets the 10°
            // white instead of falling through to the defaults.
            case D65:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{0.95047, 1.0000, 1.08883};
                    default:
                        return new double[]{0.94811, 1.00000, 1.07304};
                }
            case F2:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{0.99186, 1.0000, 0.67393};
                    case TEN_DEGREE:
                        return new double[]{1.03245, 1.0000, 0.69900};
                    default:
                        break;
                }
                break;
            case F7:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{0.95041, 1.00000, 1.08747};
                    case TEN_DEGREE:
                        return new double[]{0.9578, 1.00000, 1.07618};
                    default:
                        break;
                }
                break;
            // Equal-energy E has the same white for both observers.
            case E:
                switch (observer) {
                    case TWO_DEGREE:
                    case TEN_DEGREE:
                        return new double[]{1, 1, 1};
                    default:
                        break;
                }
                break;
            case F11:
                switch (observer) {
                    case TWO_DEGREE:
                        return new double[]{1.00962, 1.0000, 0.6435};
                    case TEN_DEGREE:
                        return new double[]{1.038197, 1.0000, 0.6556};
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Reached by D50, by illuminants not listed above and by unmatched observers: D50 whites,
        // 2° for TWO_DEGREE and 10° otherwise.
        switch (observer) {
            case TWO_DEGREE:
                return new double[]{0.96422, 1.0000, 0.82521};
            default:
                return new double[]{0.96720, 1.00000, 0.81427};
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Exact comparison: values that differ in the last bit are unequal, and illuminant and
        // observer must match as well.
        if (!(o instanceof XYZ)) {
            return false;
        }
        final XYZ xyz = (XYZ) o;
        return xyz.tristimulusX == this.tristimulusX &&
                xyz.tristimulusY == this.tristimulusY &&
                xyz.tristimulusZ == this.tristimulusZ &&
                xyz.illuminant == this.illuminant &&
                xyz.observer == this.observer;
    }

    @NonNull
    public Illuminants getIlluminant() {
        return this.illuminant;
    }

    @NonNull
    public Observer getObserver() {
        return this.observer;
    }

    public double getX() {
        return this.tristimulusX;
    }

    public double getY() {
        return this.tristimulusY;
    }

    public double getZ() {
        return this.tristimulusZ;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same five fields that equals compares.
        return Double.valueOf(this.tristimulusX).hashCode() +
                Double.valueOf(this.tristimulusY).hashCode() +
                Double.valueOf(this.tristimulusZ).hashCode() +
                this.illuminant.hashCode() +
                this.observer.hashCode();
    }

    /**
     * sRGB gamma companding of a linear channel value, clamped to [0, 1].
     */
    public double rgbconv(final double x) {
        // Linear segment below 0.0031308 and power 1/2.4 above; for example, 0.5 gives
        // 1.055·0.5^(1/2.4) − 0.055 ≈ 0.735, 0.002 gives 0.0258, and 2 gives about 1.35, which
        // clamps to 1.
        return Math.min(Math.max(0.0d, x <= 0.0031308d ? x * 12.92d : (Math.pow(x, 0.4166666666666667d) * 1.055d) - 0.055d), 1.0d);
    }

    @NonNull
    public LCH toLCH() {
        // Goes through Lab, so it uses the same white point and scale as toLab.
        return toLab().toLCH();
    }

    @NonNull
    public Luv toLUV() {
        double lightness;

        final double[] xyzWhite = getWhitePointReference(this.observer, this.illuminant);

        // Relative luminance: Y = 50 with a white Y of 1 gives 0.5.
        final double dL = this.tristimulusY * 0.01 / xyzWhite[1];

        // Both u′ and v′ use X + 15Y + 3Z; the 0.01 factors cancel in each ratio, so the color's
        // 0–100 values compare directly with the Y = 1 white. All-zero input makes this zero and u
        // and v NaN.
        final double denomU = this.tristimulusX * 0.01 + this.tristimulusY * 15 * 0.01 + this.tristimulusZ * 3 * 0.01;
        final double uL = this.tristimulusX * 4 * 0.01 / denomU;
        final double uL_white = xyzWhite[0] * 4 / (xyzWhite[0] + xyzWhite[1] * 15 + xyzWhite[2] * 3);

        final double denomV = this.tristimulusX * 0.01 + this.tristimulusY * 15 * 0.01 + this.tristimulusZ * 3 * 0.01;
        final double vL = this.tristimulusY * 9 * 0.01 / denomV;
        final double vL_white = xyzWhite[1] * 9 / (xyzWhite[0] + xyzWhite[1] * 15 + xyzWhite[2] * 3);

        // Above the threshold L uses the cube root; below it, the linear segment.
        if (dL > 0.008856451679035631) {
            lightness = (Math.cbrt(dL) * 116) - 16.0;
        } else {
            // Both branches meet near the threshold: cbrt(0.008856)·116 − 16 ≈ 8.0 and
            // 0.008856·903.3 ≈ 8.0.
            lightness = dL * 903.2962962962963;
        }

        // Luv takes observer before illuminant, the reverse of Lab's argument order.
        return new Luv(lightness,
                13.0 * lightness * (uL - uL_white),
                13.0 * lightness * (vL - vL_white),
                observer,
                illuminant);
    }

    @NonNull
    public Lab toLab() {
        final double[] xyzWhite = getWhitePointReference(this.observer, this.illuminant);
        // Dividing by white × 100 makes each ratio 1 at the white point; for example, Y = 100
        // gives y2 = 1, fy = 1 and L = 100.
        final double x2 = this.tristimulusX / (xyzWhite[0] * 100.0);
        final double y2 = this.tristimulusY / (xyzWhite[1] * 100.0);
        final double z2 = this.tristimulusZ / (100.0 * xyzWhite[2]);

        final double fx;
        if (x2 > 0.008856451679035631) {
            // The exponent 0.333333333333 is a hair under 1/3, so results can differ slightly from
            // toLUV, which uses Math.cbrt.
            fx = Math.pow(x2, 0.333333333333);
        } else {
            // Linear segment for small ratios; y2 = 0 gives fy = 16/116 and so L = 0.
            fx = (x2 * 903.2962962962963 + 16.0) / 116.0;
        }

        final double fy;
        if (y2 > 0.008856451679035631) {
            fy = Math.pow(y2, 0.333333333333);
        } else {
            fy = (y2 * 903.2962962962963 + 16.0) / 116.0;
        }

        final double fz;
        if (z2 > 0.008856451679035631) {
            fz = Math.pow(z2, 0.333333333333);
        } else {
            fz = (z2 * 903.2962962962963 + 16.0) / 116.0;
        }

        // Equal fx, fy and fz, as for any color proportional to the white, give a = b = 0.
        return new Lab((fy * 116.0) - 16.0,
                500.0 * (fx - fy),
                200.0 * (fy - fz),
                this.illuminant,
                observer);
    }

    @NonNull
    public RGB toRGB(@NonNull final RGB.RgbProfile rgbProfile) {
        final double[] rgb = new double[3];
        // Scale 0–100 tristimulus to 0–1 and clamp negatives before the matrix.
        rgb[0] = this.tristimulusX / 100d;
        rgb[1] = this.tristimulusY / 100d;
        rgb[2] = this.tristimulusZ / 100d;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = Math.max(0.0d, rgb[i]);
        }
        // No chromatic adaptation happens here; the matrix is chosen by this color's own
        // illuminant.
        final double[][] xyzToRgb = getRgbMatrix(this.getObserver(), this.getIlluminant());
        final double[] vRGB = MatrixUtil.multiplyMatrixVector(xyzToRgb, rgb);
        for (int i = 0; i < vRGB.length; i++) {
            // rgbProfile only tags the result; the arithmetic here never reads it.
            vRGB[i] = rgbconv(vRGB[i]);
        }

        return new RGB(vRGB, this.illuminant, this.observer, rgbProfile);
    }

    @Override
    public String toString() {
        // Default locale formatting may use a comma as the decimal separator.
        return String.format(Locale.getDefault(), "XYZ: %.3f, %.3f, %.3f",
                this.tristimulusX,
                this.tristimulusY,
                this.tristimulusZ);
    }

    @NonNull
    public XYZ toXYZ(@NonNull final Illuminants illuminant) {
        // Returns this instance itself; its fields are final.
        if (illuminant == this.illuminant) {
            return this;
        }

        if (this.illuminant == Illuminants.D50 && illuminant == Illuminants.D65) {
            double[] vec = chromaticAdapt(this, illuminant, observer);
            return new XYZ(vec[0], vec[1], vec[2], illuminant, observer);
        }

        // Adapts to the target white under this color's observer, which the result keeps.
        double[] vec = chromaticAdapt(this, illuminant, observer);
        return new XYZ(vec[0], vec[1], vec[2], illuminant, observer);
    }

    public double[] toXyY() {
        // Black has no chromaticity and would divide by zero, so the white point table entry is
        // returned instead.
        if (this.tristimulusX == 0 && this.tristimulusY == 0 && this.tristimulusZ == 0) {
            return getWhitePointReference(observer, illuminant);
        }

        final double[] xyY = new double[3];
        // x and y are fractions of X + Y + Z; for example, X = Y = Z = 50 gives x = y = 1/3 with Y
        // = 50.
        xyY[0] = this.tristimulusX /
                (this.tristimulusX + this.tristimulusY + this.tristimulusZ);
        xyY[1] = this.tristimulusY /
                (this.tristimulusX + this.tristimulusY + this.tristimulusZ);
        xyY[2] = this.tristimulusY;

        return xyY;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest,
                              final int flags) {
        // Write order must match the Parcel constructor: X, Y, Z, illuminant ordinal, observer
        // ordinal.
        dest.writeDouble(this.tristimulusX);
        dest.writeDouble(this.tristimulusY);
        dest.writeDouble(this.tristimulusZ);
        dest.writeInt(this.illuminant.ordinal());
        dest.writeInt(this.observer.ordinal());
    }
}
