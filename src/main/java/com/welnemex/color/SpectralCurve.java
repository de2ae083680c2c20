package com.welnemex.color;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.welnemex.bluetooth.spectro.SpectralPoint;
import com.welnemex.bluetooth.spectro.SpectralTables;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;

/**
 * A spectral curve that can be converted to CIE XYZ and CIE L*a*b* values.
 */
@Keep
public class SpectralCurve extends ArrayList<SpectralPoint> {

    private final double[] spectrum;

    /**
     * Creates one point per sample at startWavelength + wavelengthStep·i. The array is kept as
     * given, not copied, and getRawData returns the same array.
     */
    public SpectralCurve(double[] spectrum, int startWavelength, int wavelengthStep) {
        super();
        this.spectrum = spectrum;
        for (int i = 0; i < this.spectrum.length; i++)
            add(new SpectralPoint(startWavelength + wavelengthStep * i, (float) this.spectrum[i]));
    }

    /**
     * Doubles spectral curve resolution by inserting the midpoint between neighbouring values.
     *
     * @param spectrum          original spectrum
     * @param expectedLength    expected spectrum length (normally spectrum.length * 2 - 1)
     * @return higher resolution spectrum
     */
    private static double[] interpolate(double[] spectrum, int expectedLength) {
        // Even indices copy samples and odd indices average their neighbours. For example, [1, 3,
        // 5] with length 5 becomes [1, 2, 3, 4, 5]. expectedLength must not exceed 2·n − 1, or the
        // last odd index reads past the input.
        double[] output = new double[expectedLength];
        for (int i = 0; i < output.length; i++) {
            if (i % 2 == 0)
                output[i] = spectrum[i / 2];
            else
                output[i] = (spectrum[(i - 1) / 2] + spectrum[(i + 1) / 2]) / 2;
        }
        return output;
    }

    public double[] getRawData() {
        return spectrum;
    }

    /**
     * Converts the curve to L*a*b* through XYZ.
     *
     * @param illuminants       illuminant
     * @param observer          standard observer
     * @return  L*a*b* color value (with given illuminant and observer values)
     */
    public LabColor toLab(@NonNull Illuminants illuminants, @NonNull Observer observer) {
        double[] data = this.spectrum;
        // Needs at least two points, because the step is taken from the first two wavelengths.
        int startWaveLength = this.get(0).getWavelength();
        int wavelengthStep = this.get(1).getWavelength() - startWaveLength;
        switch (illuminants) {
            case F2:
            case F7:
            case F11:
                // The F-series illuminants are sampled at 5 nm, so the curve's resolution is
                // doubled. The value 5 only matches the halved step when the curve's step is 10
                // nm.
                wavelengthStep = 5;
                data = interpolate(data, data.length * 2 - 1);
                break;
        }
        int length = data.length;
        // tables start at 340 nm
        int offset = (startWaveLength - 340) / wavelengthStep;
        double[] illuminantSpectrum = SpectralTables.getIlluminantSpectrum(illuminants, offset, length);
        // channels 0, 1, 2 are x, y, z
        double[] xObserver = SpectralTables.getObserverCurve(0, observer, offset,
                length, wavelengthStep);
        double[] yObserver = SpectralTables.getObserverCurve(1, observer, offset,
                length, wavelengthStep);
        double[] zObserver = SpectralTables.getObserverCurve(2, observer, offset,
                length, wavelengthStep);

        double[] yHelper = MatrixUtil.multiplyElementwise(yObserver, illuminantSpectrum);
        double[] helper = MatrixUtil.multiplyElementwise(data, illuminantSpectrum);
        double[] xHelper = MatrixUtil.multiplyElementwise(helper, xObserver);
        double[] yWeighted = MatrixUtil.multiplyElementwise(helper, yObserver);
        double[] zHelper = MatrixUtil.multiplyElementwise(helper, zObserver);

        // k normalises so that a curve of all ones gives Y = 1, which becomes 100 after scaling.
        double k = MatrixUtil.sum(yHelper);

        double x = MatrixUtil.sum(xHelper) / k;
        double y = MatrixUtil.sum(yWeighted) / k;
        double z = MatrixUtil.sum(zHelper) / k;

        return new XYZ(x * 100, y * 100, z * 100, illuminants, observer).toLab();
    }

}
