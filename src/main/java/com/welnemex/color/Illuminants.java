package com.welnemex.color;

/**
 * Enumerates all the available illuminant lighting conditions.
 * */
public enum Illuminants {
	/**
	 * Lab and LCH write ordinals into parcels, so reordering or inserting constants changes how
	 * stored parcels read back.
	 */
	D50, D65, A, B, C, E, F11, F7, F2;

	/**
	 * Parses illuminant from string.
	 * 
	 * @param illuminantString String we are parsing the illuminant from.
	 * 
	 * @return Illuminant that was parsed from string.
	 * */
	public static Illuminants fromString(String illuminantString) {
		Illuminants illuminant;
		switch (illuminantString) {
			case "d65":
			case "D65":
				illuminant = Illuminants.D65;
				break;
			case "a":
			case "A":
				illuminant = Illuminants.A;
				break;
			case "b":
			case "B":
				illuminant = Illuminants.B;
				break;
			case "c":
			case "C":
				illuminant = Illuminants.C;
				break;
			case "e":
			case "E":
				illuminant = Illuminants.E;
				break;
			case "f7":
			case "F7":
				illuminant = Illuminants.F7;
				break;
			case "f11":
			case "F11":
				illuminant = Illuminants.F11;
				break;
			case "f2":
			case "F2":
				illuminant = Illuminants.F2;
				break;
			case "D50":
			case "d50":
			// Only the listed spellings match. Any other string becomes D50 without error, and a
			// null argument throws NullPointerException.
			default:
				illuminant = Illuminants.D50;
				break;
		}
		return illuminant;
	}
}
