/*
 * Checks colour conversions and differences against fixed numbers: Lab to hex and back, LCH hue,
 * CIEDE2000 and CMC, Bradford adaptation, xyY, matrix inversion, illuminant E, and spectral curves
 * to Lab. It runs as plain JUnit, without the Android runner. curve builds a 31-point reflectance
 * from 400 to 700 nm, either flat at 1 or a logistic step. assertLab compares L, a and b in one
 * array.
 */
package com.welnemex.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Colour science and the rules under it; expected values worked out apart from this code. */
public class ColorScienceTest {

    private static void assertLab(double[] expected, LabColor lab, double delta) {
        assertArrayEquals(expected, new double[] {lab.getL(), lab.getA(), lab.getB()}, delta);
    }

    private static SpectralCurve curve(boolean shaped) {
        double[] r = new double[31];
        for (int i = 0; i < r.length; i++) {
            r[i] = shaped ? 0.05 + 0.9 / (1 + Math.exp(-(400 + 10 * i - 600) / 15.0)) : 1;
        }
        return new SpectralCurve(r, 400, 10);
    }

    @Test
    public void s14_labToHexAndBackUnderD65AndD50() {
        // The same #3366CC has a different Lab under D65 and under D50, so toHex must take the
        // Lab's illuminant into account.
        assertEquals("#3366CC", new Lab(45.0315, 18.7111, -57.853, Illuminants.D65).toHex());
        assertEquals("#3366CC", new Lab(44.1207, 10.957, -59.0853, Illuminants.D50).toHex());
        assertEquals("#F0C814", new Lab(82.2906, 4.0049, 80.2618, Illuminants.D50).toHex());
        // Pure red under D65 must give L 53.2408, a 80.0925 and b 67.2032, each within 1e-3.
        assertLab(new double[] {53.2408, 80.0925, 67.2032},
                new RGB(0xFFFF0000, Illuminants.D65, Observer.TWO_DEGREE).toLAB(), 1e-3);
        assertLab(new double[] {82.2906, 4.0049, 80.2618}, new RGB(0xFFF0C814).toLAB(), 1e-3);
    }

    @Test
    public void lchRoundTripTakesHueInDegrees() {
        LCH lch = new Lab(60, -20, -30, Illuminants.D50).toLCH();
        // atan2(-30, -20) is -123.69°, and placed in 0..360 that is 236.31, so the hue comes back
        // in degrees.
        assertEquals(236.31, lch.getHue(), 0.01);
        assertLab(new double[] {60, -20, -30}, lch.toLAB(), 1e-9);
    }

    @Test
    public void deltaE2000MatchesPublishedPairs() {
        // Each row holds L, a and b of the first colour, then of the second, then the expected
        // ΔE2000.
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644}};
        for (double[] p : pairs) {
            Lab first = new Lab(p[0], p[1], p[2], Illuminants.D50);
            Lab second = new Lab(p[3], p[4], p[5], Illuminants.D50);
            assertEquals(p[6], first.compare(ColorDelta.Types.DeltaE2000, second), 1e-4);
        }
    }

    @Test
    public void cmcOfSameHuePairIsFinite() {
        Lab first = new Lab(50, 73, 71.7, Illuminants.D50);
        // The second colour has a and b doubled, so both colours share one hue. CMC 2:1 must still
        // give the finite 29.8550.
        assertEquals(29.8550, first.compare(ColorDelta.Types.DeltaCMC_2_1, new Lab(50, 146, 143.4, Illuminants.D50)), 1e-4);
    }

    @Test
    public void bradfordAdaptsD65ToD50() {
        XYZ red = new RGB(0xFFFF0000, Illuminants.D65, Observer.TWO_DEGREE).toXYZ();
        XYZ adapted = red.toXYZ(Illuminants.D50);
        // Red's XYZ under D65, adapted to D50, must give 43.6075, 22.2505 and 1.3932, and the
        // result must carry D50.
        assertArrayEquals(new double[] {43.6075, 22.2505, 1.3932},
                new double[] {adapted.getX(), adapted.getY(), adapted.getZ()}, 1e-3);
        assertEquals(Illuminants.D50, adapted.getIlluminant());
    }

    @Test
    public void xyYHoldsChromaticities() {
        double[] xyY = new XYZ(41.2456, 21.2673, 1.9334, Illuminants.D65).toXyY();
        // x = 41.2456 / (41.2456 + 21.2673 + 1.9334) = 41.2456 / 64.4463 = 0.64, y works out to
        // 0.33, and Y is passed through unchanged.
        assertArrayEquals(new double[] {0.64, 0.33, 21.2673}, xyY, 1e-4);
    }

    @Test(expected = ArithmeticException.class)
    public void aSingularMatrixHasNoInverse() {
        // The second row is twice the first, so the determinant is 0 and invert must throw
        // ArithmeticException.
        com.welnemex.util.MatrixUtil.invert(new double[][] {{1, 2}, {2, 4}});
    }

    @Test
    public void illuminantERgbRoundTrip() {
        RGB blue = new RGB(0xFF3366CC, Illuminants.E, Observer.TWO_DEGREE);
        assertEquals("#3366CC", blue.toXYZ().toRGB(RGB.RgbProfile.sRGB).toHexString());
        // Grey 0x808080 under illuminant E must give L 53.585 with a and b at 0, within 0.01.
        assertLab(new double[] {53.585, 0, 0},
                new RGB(0xFF808080, Illuminants.E, Observer.TWO_DEGREE).toLAB(), 0.01);
    }

    @Test
    public void spectralCurveToLabUnderEachTableStep() {
        // A flat reflectance of 1 gives L 100, with a and b near 0 but not exactly 0, within 1e-3.
        assertLab(new double[] {100, -0.1865, 0.0925}, curve(false).toLab(Illuminants.D50, Observer.TWO_DEGREE), 1e-3);
        assertLab(new double[] {55.9477, 61.3731, 50.1391}, curve(true).toLab(Illuminants.D50, Observer.TWO_DEGREE), 1e-3);
        assertLab(new double[] {52.9203, 55.648, 45.0364}, curve(true).toLab(Illuminants.D65, Observer.TEN_DEGREE), 1e-3);
        // F-series: the curve is doubled to 5 nm and read against the 5 nm tables.
        assertLab(new double[] {57.4473, 54.0374, 52.8065}, curve(true).toLab(Illuminants.F11, Observer.TEN_DEGREE), 1e-3);
    }
}
