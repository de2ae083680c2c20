package com.welnemex.color;

/**
 * ColorDelta is a library for comparing two Lab colors.
 * */
public class ColorDelta {
	/**
	 * Selector values for delta1994. Any other int leaves the chroma and hue weights at zero.
	 */
	public static final int CIE_1994_TEXTILES_TYPE = 1;
	public static final int CIE_1994_GRAPHIC_ARTS_TYPE = 2;

	/**
	 * The method used to calculate the difference between two colors.
	 * */
	public enum Types {
		/**
		 * Lab.compare maps each constant to a method below; a type it does not list falls back to
		 * DeltaE2000.
		 */
		DeltaE2000, DeltaCMC_2_1, DeltaCMC_1_1, DeltaE_1976, DeltaE_1994_Textiles, Delta_1994_GraphicArts
	}

	/**
	 * Plain Euclidean distance in Lab space. Example: (50, 0, 0) against (53, 4, 0) gives sqrt(9 +
	 * 16) = 5.
	 */
	public static double delta1976(double L1, double a1, double b1, double L2, double a2, double b2)
	{
		double deltaLSq = Math.pow(L1 - L2, 2);
		double deltaASq = Math.pow(a1 - a2, 2);
		double deltaBSq = Math.pow(b1 - b2, 2);

		return Math.sqrt(deltaLSq + deltaASq + deltaBSq);
	}

	/**
	 * Calculates the delta 1976 value from two LabColor objects.
	 *
	 * @param color The first LabColor.
	 * @param color2 The second  LabColor.
 	 *
 	 * @return The delta 1976 number from the comparing the two LabColors.
	 * */
	public static double delta1976(LabColor color, LabColor color2)
	{
		// color2 is converted into the first color's illuminant so both sets of values share one
		// white point. The other overloads do the same.
		if (!color.getIlluminant().equals(color2.getIlluminant())) {
			color2 = color2.toLab(color.getIlluminant());
		}

		double a = color.getA();
		double b = color.getB();
		double L = color.getL();

		double a2 = color2.getA();
		double b2 = color2.getB();
		double L2 = color2.getL();

		return delta1976(L, a, b, L2, a2, b2);
	}

	/**
	 * Argument order matters. SC and SH grow with the chroma of the second color, so swapping the
	 * colors can change the result.
	 */
	public static double delta1994(int type, double L1, double a1, double b1, double L2, double a2, double b2)
	{
		// Constants
		final double k1, k2, kL;
		final double kH = 1;

		double deltaL = L2 - L1;
		double deltaA = a2 - a1;
		double deltaB = b2 - b1;

		// Calculate C1 and C2.
		double C1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
		double C2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));
		double deltaC = C2 - C1;

		// Calculate deltaH
		double deltaH = Math.sqrt(Math.abs(Math.pow(deltaA, 2) + Math.pow(deltaB, 2) - Math.pow(deltaC, 2)));

		if (type == CIE_1994_TEXTILES_TYPE) {
            k1 = 0.0480;
            k2 = 0.0140;
            kL = 2.0;
		} else if (type == CIE_1994_GRAPHIC_ARTS_TYPE) {
			k1 = 0.0450;
			k2 = 0.0150;
			kL = 1.0;
		} else {
			// An unknown type gives SC = SH = 1 and kL = 1. The result is then the same as
			// delta1976.
			k1 = 0.0;
			k2 = 0.0;
			kL = 1.0;
		}

		// The chroma weighting uses the second color's chroma.
		double SL = 1;
		// Textiles example: C2 = 20 gives SC = 1 + 0.048 * 20 = 1.96 and SH = 1 + 0.014 * 20 =
		// 1.28.
		double SC = SL + (k1 * C2);
		double SH = SL + (k2 * C2);

		double kC = 1;

		return Math.sqrt(Math.pow(deltaL / (kL * SL), 2) + Math.pow(deltaC / (kC * SC), 2) + Math.pow(deltaH / (kH * SH), 2));
	}

	/**
	 * Calculates the delta 1994 number from two LabColor objects.
	 *
	 * @param type Defines weather we are using the Textiles or GraphicArts version of the delta 1994 calculation.
	 * @param color The first LabColor.
	 * @param color2 The second  LabColor.
	 *
	 * @return The delta 1994 number of the comparing the two colors.
	 * */
	public static double delta1994(int type, LabColor color, LabColor color2)
	{
		if (color.getIlluminant() != color2.getIlluminant()) {
			color2 = color2.toLab(color.getIlluminant());
		}

		// Reference
		double a1 = color2.getA();
		double b1 = color2.getB();
		double L1 = color2.getL();

		// Test
		double a2 = color.getA();
		double b2 = color.getB();
		double L2 = color.getL();

		// color2 fills the first slots, so the chroma weighting uses color, the first argument.
		return delta1994(type, L1, a1, b1, L2, a2, b2) ;
	}

	public static double delta2000(double L1, double a1, double b1, double L2, double a2, double b2) {
		double xC1, xC2, xCX, xHX, xLX, xH1, xL1, xT, xH2, xL2;

		xL2 = L2;
		xL1 = L1;
		xLX = (xL1 + xL2) / 2.0;

		xC1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
		xC2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));
		xCX = (xC1 + xC2) / 2;
		xHX = 0.0;
		// aStretch becomes 1 + G, the factor that stretches a* for low-chroma colors. At mean
		// chroma 0 it is 1.5, and it nears 1 as chroma grows well past 25.
		double aStretch = (Math.sqrt( Math.pow(xCX, 7) / (Math.pow(xCX, 7) + Math.pow(25, 7) )) );
		aStretch = ((1 - aStretch) / 2 + 1);
		double xxA1 = a1 * aStretch;
		double xxA2 = a2 * aStretch;

		double xxC1 = Math.sqrt(Math.pow(xxA1, 2) + Math.pow(b1, 2));
		double xxC2 = Math.sqrt(Math.pow(xxA2, 2) + Math.pow(b2, 2));
		double xxCX = (xxC1 + xxC2) / 2.0;

		// Hue angles are kept in [0, 360) so the mean and the difference below need at most one
		// 360 adjustment.
		xH1 = Math.toDegrees(Math.atan2(b1, xxA1));
		if (xH1 < 0) {
			xH1 += 360.0;
		}

		xH2 = Math.toDegrees(Math.atan2(b2, xxA2));
		if (xH2 < 0) {
			xH2 += 360.0;
		}
		double xxHX = xH1 + xH2;

		// Hues more than 180 degrees apart would average the long way round the circle. Example:
		// 350 and 10 give (360 + 360) / 2 = 360, which is the same angle as 0.
		if (Math.abs(xH1 - xH2) > 180) {
			xxHX += 360.0;
		}

		xxHX /= 2.0;
		xT = 1.0 - (0.17 * Math.cos(Math.toRadians(xxHX - 30.0 )));
		xT += (0.24 * Math.cos(Math.toRadians(xxHX * 2.0)));
		xT += (0.32 * Math.cos(Math.toRadians(xxHX * 3.0 + 6.0)));
		xT -= (0.20 * Math.cos(Math.toRadians(xxHX * 4.0 - 63.0)));

		double xxH2 = xH2 - xH1;
		// The hue difference is wrapped into [-180, 180]. Example: 10 - 350 = -340 becomes 20.
		if (Math.abs(xxH2) > 180) {
			if (xH2 <= xH1) {
				xxH2 += 360.0;
			} else {
				xxH2 -= 360.0;
			}
		}

		double xxL2 = L2 - L1;
		double xxC2P = xxC2 - xxC1;
		double xxH2P = 2 * Math.sqrt(xxC1 * xxC2) * Math.sin(Math.toRadians(xxH2) / 2.0);
		double xxLX = (Math.pow((xLX - 50.0), 2));
		double xSL = 1.0 + (0.015 * xxLX / Math.sqrt(20.0 + xxLX));
		double xSC = 1.0 + (0.045 * xxCX);
		double xSH = 1.0 + (0.015 * xxCX * xT);
		// xHX is reused here as the rotation angle; its earlier 0.0 value is never read.
		xHX = (30.0 * Math.exp(-Math.pow(((xxHX - 275) / 25), 2)));
		double xRT = -1 * (2.0 * Math.sqrt( Math.pow(xxCX, 7) / (Math.pow(xxCX, 7) + Math.pow(25.0, 7)))) * Math.sin(Math.toRadians( 2 * xHX ));
		double xKL = 1.0;
		double xKC = 1.0;
		double xKH = 1.0;

		double final1, final2, final3, final4;

		final1 = Math.pow((xxL2 / (xKL * xSL)), 2);
		final2 = Math.pow((xxC2P / (xKC * xSC)), 2);
		final3 = Math.pow((xxH2P / (xKH * xSH)), 2);
		// Cross term between the chroma and hue differences. It grows near hue 275, where xHX
		// peaks.
		final4 = xRT * (xxC2P / (xKC * xSC)) * (xxH2P / (xKH * xSH));

		return Math.sqrt(final1 + final2 + final3 + final4);
	}

	/**
	 * Calculates the delta 2000 value from two LabColor objects.
	 *
	 * @param color The first LabColor.
	 * @param color2 The second  LabColor.
	 *
	 * @return The delta 2000 number from the comparing the two LabColors.
	 * */
	public static double delta2000(LabColor color, LabColor color2)
	{
		if (color.getIlluminant() != color2.getIlluminant()) {
			color2 = color2.toLab(color.getIlluminant());
		}

		double a1 = color.getA();
		double b1 = color.getB();
		double L1 = color.getL();

		double a2 = color2.getA();
		double b2 = color2.getB();
		double L2 = color2.getL();

		return delta2000(L1, a1, b1, L2, a2, b2);
	}

	/**
	 * lightness and c are the l:c weights. sl, sc and the hue factor come from the first color
	 * only, so swapping the colors changes the result.
	 */
	public static double deltaCMC(double lightness, double c, double L1, double a1, double b1, double L2, double a2, double b2)
	{
		double C1, C2, deltaL1, deltaC1, deltaB1, deltaA1, h1, f, sc, sl, t;

		C1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
		C2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));

		deltaL1 = L1 - L2;
		deltaC1 = C1 - C2;
		deltaB1 = b1 - b2;
		deltaA1 = a1 - a2;

		double deltaH1 = Math.sqrt(Math.abs(Math.pow(deltaA1, 2) + Math.pow(deltaB1, 2) - Math.pow(deltaC1, 2)));

		h1 = Math.toDegrees(Math.atan2(b1, a1));

		if (h1 < 0) {
			h1 += 360;
		} else if (h1 >= 360){
			h1 -= 360;
		}

		// Below L 16, SL is held at 0.511.
		if (L1 < 16) {
			sl = 0.511;
		} else {
			sl = (0.040975 * L1) / (1 + (0.01765 * L1));
		}

		sc = 0.638 + ((0.0638 * C1) / (1 + 0.0131 * C1));

		if (h1 >= 164 && h1 <= 345) {
			t = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168)));
		} else {
			t =0.36 + (0.4 * Math.abs(Math.cos(Math.toRadians(h1 + 35))));
		}

		// At C1 = 0, f is 0 and the hue term divides by sc alone. As chroma grows, f nears 1.
		f = Math.sqrt(Math.pow(C1, 4) / (Math.pow(C1, 4) + 1900));

		return Math.sqrt(
			Math.pow((deltaL1 / (lightness * sl)), 2)
			+ Math.pow((deltaC1 / (c * sc)), 2)
			+ Math.pow((deltaH1 / (sc * ((f * t) + 1.0 - f))), 2)
		);
	}

	/**
	 * Calculates the delta CMC number from two LabColor objects.
	 *
	 * The CMC has a 2:1 ratio vs. a 1:1 ratio.
	 *
	 * @param lightness The ratio of how important luminosity is. A high value makes it insensitive to changes in lightness. A low value makes it more sensitive to changes in lightness.
	 * @param C The ratio of how important chroma is. A high value makes it more sensitive to changes in chroma. A low value makes it less sensitive to changes in chroma.
	 * @param color The first LabColor.
	 * @param color2 The second  LabColor.
	 *
	 * @return The delta CMC number from the comparing the two LabColors.
	 * */
	public static double deltaCMC(double lightness, double C, LabColor color, LabColor color2)
	{
		// Only color2 is converted, so both colors are compared in the first color's illuminant.
		if (color.getIlluminant() != color2.getIlluminant()) {
			color2 = color2.toLab(color.getIlluminant());
		}
		double a1 = color.getA();
		double b1 = color.getB();
		double L1 = color.getL();

		double a2 = color2.getA();
		double b2 = color2.getB();
		double L2 = color2.getL();

		return deltaCMC(lightness, C, L1, a1, b1, L2, a2, b2);
	}

	public double[] elementCompare(LabColor testColor, LabColor comparingColor)
	{
		double L = testColor.getL() - comparingColor.getL();
		double a = testColor.getA() - comparingColor.getA();
		double b = testColor.getB() - comparingColor.getB();

		return new double[]{L, a, b};
	}
}
