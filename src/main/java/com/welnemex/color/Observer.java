/*
 * Two CIE observers and a parser that maps unrecognised names to the default.
 */
package com.welnemex.color;

/**
 * CIE standard observers. Lab, LCH, Luv, XYZ and RGB write ordinals into parcels, so the order of
 * the constants must not change.
 */
public enum Observer {
	TWO_DEGREE, TEN_DEGREE;

	/**
	 * Parses an observer from the name that name() writes. Like Illuminants.fromString, any other
	 * string gives the default, TWO_DEGREE, and null throws NullPointerException.
	 */
	public static Observer fromString(String observerString) {
		switch (observerString) {
			case "TEN_DEGREE":
				return TEN_DEGREE;
			// Matching is case-sensitive, so "ten_degree" falls through to TWO_DEGREE.
			case "TWO_DEGREE":
			default:
				return TWO_DEGREE;
		}
	}
}
