/*
 * Holds a CIE L*u*v* colour together with the observer and illuminant it is relative to, and
 * converts it back to XYZ using that pair's reference white. Instances are immutable and pass
 * through a Parcel as three doubles followed by the two enum ordinals.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * L*UV* colour space.
 */
public class Luv implements Parcelable {

    public static final Creator<Luv> CREATOR = new LuvCreator();

    private final double l;
    private final double u;
    private final double v;
    private final Illuminants illuminant;
    private final Observer observer;

    public Luv(double l, double u, double v, @NonNull Observer observer, @NonNull Illuminants illuminant) {
        this.l = l;
        this.u = u;
        this.v = v;
        this.observer = observer;
        this.illuminant = illuminant;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The enums travel as
     * ordinals, so reordering the Illuminants or Observer constants breaks parcels that were
     * already written.
     */
    @SuppressWarnings("WeakerAccess")
    Luv(Parcel in) {
        l = in.readDouble();
        u = in.readDouble();
        v = in.readDouble();
        illuminant = Illuminants.values()[in.readInt()];
        observer = Observer.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Luv))
            return false;
        Luv luv = (Luv) object;
        return luv.l == this.l && luv.u == this.u && luv.v == this.v
                && luv.illuminant == this.illuminant && luv.observer == this.observer;
    }

    public double getL() {
        return l;
    }

    public double getU() {
        return u;
    }

    public double getV() {
        return v;
    }

    @Override
    public int hashCode() {
        return 43 * (Double.valueOf(l).hashCode() + Double.valueOf(u).hashCode() + Double.valueOf(v).hashCode()
                + illuminant.hashCode() + observer.hashCode());
    }

    public double[] toArray() {
        return new double[] {l, u, v};
    }

    @Override
    public String toString() {
        // Formats with the device locale, so the decimal separator may be a comma.
        return String.format(Locale.getDefault(),"Luv: %.2f, %.2f, %.2f", l, u, v);
    }

    @NonNull
    public XYZ toXYZ() {
        double xr, yr, zr;
        double ur, vr;

        double[] w = XYZ.getWhitePointReference(observer, illuminant);
        // ur and vr are the u′ v′ chromaticity of the reference white returned by
        // getWhitePointReference.
        ur = (4 * w[0]) / (w[0] + 15 * w[1] + 3 * w[2]);
        vr = (9 * w[1]) / (w[0] + 15 * w[1] + 3 * w[2]);

        // Above L = 8 lightness is inverted with the cube law, and below it with the linear
        // segment. For example, L = 50 gives ((50+16)/116)^3 ≈ 0.184.
        yr = (l > 8.0) ? Math.pow((l + 16) / 116, 3) : l / 903.2962962962963;

        double a = 1 / 3D * ((52 * l) / (u + 13 * l * ur) - 1);
        double b = -5 * yr;
        double c = -1 / 3D;
        double d = yr * ((39 * l) / (v + 13 * l * vr) - 5);

        // a, b, c and d define two linear relations between X and Z. X is where they meet, and Z
        // follows from the first relation. Both are still relative to a white Y of 1 until the
        // scaling below.
        xr = (d - b) / (a - c);
        zr = (xr * a + b);

        xr *= 100;
        zr *= 100;
        yr *= 100;

        return new XYZ(xr, yr, zr, illuminant, observer);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeDouble(l);
        dest.writeDouble(u);
        dest.writeDouble(v);
        dest.writeInt(illuminant.ordinal());
        dest.writeInt(observer.ordinal());
    }

}
