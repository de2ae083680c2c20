/*
 * Stores an immutable CIE Lab color with the illuminant and observer it was measured under. It can
 * be built from values, a three-element array, a Parcel or one of three JSON layouts. Comparisons
 * dispatch on ColorDelta.Types to the ColorDelta formulas. Conversions to RGB, hex and Android
 * color ints all pass through toXYZ, which scales the illuminant's white point. Averaging and
 * illuminant changes first bring the other colors onto this color's illuminant so the channels are
 * combined in one space.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Lab implements Parcelable, LabColor {
	public static final Creator<Lab> CREATOR = new LabCreator();

	private final double aChannel;
	private final double bChannel;
	private final double lightness;
	private final Illuminants illuminant;
	private final Observer observer;

	public Lab(
		double L,
		double a,
		double b,
		@NonNull
		Illuminants illuminant
	) {
		// Colors built without an observer default to the two-degree observer.
		this(L, a, b, illuminant, Observer.TWO_DEGREE);
	}

	public Lab(
		double lightness,
		double aChannel,
		double bChannel,
		@NonNull
		Illuminants illuminant,
		@NonNull
		Observer observer
	) {
		this.lightness = lightness;
		this.aChannel = aChannel;
		this.bChannel = bChannel;
		this.illuminant = illuminant;
		this.observer = observer;
	}

	protected Lab(
		@NonNull
		Parcel parcel
	) {
		this.lightness = parcel.readDouble();
		this.aChannel = parcel.readDouble();
		this.bChannel = parcel.readDouble();
		this.illuminant = Illuminants.values()[parcel.readInt()];
		this.observer = Observer.values()[parcel.readInt()];
	}

	public Lab(
		JsonObject obj
	) {
		// Three layouts are accepted: "d50L"/"d50a"/"d50b" with optional "illuminant" (default
		// D50) and "observer" (default TWO_DEGREE); a nested "lab" object; or plain "L", "a", "b",
		// "illuminant" and "observer", where none of the five has a default.
		if (obj.has("d50L")) {
			lightness = obj.get("d50L").getAsDouble();
			aChannel = obj.get("d50a").getAsDouble();
			bChannel = obj.get("d50b").getAsDouble();
			if (obj.has("illuminant")) {
				illuminant = Illuminants.fromString(obj.get("illuminant").getAsString());
			} else {
				illuminant = Illuminants.D50;
			}

			if (!obj.has("observer")) {
				observer = Observer.TWO_DEGREE;
			} else {
				observer = Observer.fromString(obj.get("observer").getAsString());
			}
		} else if (obj.has("lab")) {
			// The nested object is parsed by this same constructor, so it may use any of the three
			// layouts.
			Lab lab = new Lab(obj.getAsJsonObject("lab"));

			this.lightness = lab.lightness;
			this.aChannel = lab.aChannel;
			this.bChannel = lab.bChannel;
			this.illuminant = lab.illuminant;
			this.observer = lab.observer;
		} else {
			this.lightness = obj.get("L").getAsDouble();
			this.aChannel = obj.get("a").getAsDouble();
			this.bChannel = obj.get("b").getAsDouble();

			this.illuminant = Illuminants.fromString(obj.get("illuminant").getAsString());
			this.observer = Observer.fromString(obj.get("observer").getAsString());
		}
	}

	public Lab(
		double[] lab,
		Illuminants illuminant,
		Observer observer
	) {
		// The array is read as L, a, b and needs at least three elements.
		this(lab[0], lab[1], lab[2], illuminant, observer);
	}

	public Lab average(
		LabColor other
	) {
		// The result keeps this color's illuminant and observer; only the illuminant of the other
		// color is converted.
		if (other.getIlluminant() != getIlluminant()) {
			other = other.toLab(illuminant);
		}

		return new Lab((other.getL() + lightness) / 2, (other.getA() + aChannel) / 2, (other.getB() + bChannel) / 2, illuminant, observer);
	}

	public Lab average(
		List<Lab> labs
	) {
		// The running sum starts from this color, so the divisor is the list size plus one: this L
		// 50 with one list entry L 70 gives (50 + 70) / 2 = 60. An empty list returns this color's
		// values.
		double value[] = {lightness, aChannel, bChannel};

		for (LabColor lab : labs) {
			if (lab.getIlluminant() != getIlluminant()) {
				lab = lab.toLab(illuminant);
			}
			value[0] += lab.getL();
			value[1] += lab.getA();
			value[2] += lab.getB();
		}

		for (int i = 0; i < value.length; i++) {
			value[i] = value[i] / (labs.size() + 1);
		}

		return new Lab(value, illuminant, observer);
	}

	@Override
	public double compare(
		ColorDelta.Types comparisonType,
		LabColor labColor
	) {
		switch (comparisonType) {
			// DeltaCMC_2_1 passes lightness weight 2 and chroma weight 1; any type not listed
			// falls through to Delta E 2000.
			case DeltaCMC_2_1:
				return ColorDelta.deltaCMC(2, 1, this, labColor);
			case DeltaCMC_1_1:
				return ColorDelta.deltaCMC(1, 1, this, labColor);
			case DeltaE_1976:
				return ColorDelta.delta1976(this, labColor);
			case DeltaE_1994_Textiles:
				return ColorDelta.delta1994(ColorDelta.CIE_1994_TEXTILES_TYPE, this, labColor);
			case Delta_1994_GraphicArts:
				return ColorDelta.delta1994(ColorDelta.CIE_1994_GRAPHIC_ARTS_TYPE, this, labColor);
			case DeltaE2000:
			default:
				return ColorDelta.delta2000(this, labColor);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public double getA() {
		return this.aChannel;
	}

	@Override
	public double getB() {
		return this.bChannel;
	}

	@Override
	@NonNull
	public Illuminants getIlluminant() {
		return this.illuminant;
	}

	@Override
	public double getL() {
		return this.lightness;
	}

	@Override
	@NonNull
	public Observer getObserverAngle() {
		return this.observer;
	}

	public
	@NonNull
	double[] toArray() {
		return new double[]{lightness, aChannel, bChannel};
	}

	@Override
	public int toColor() {
		return toRGB(RGB.RgbProfile.sRGB).getColor();
	}

	@Override
	@NonNull
	public String toHex() {
		return toRGB(RGB.RgbProfile.sRGB).toHexString();
	}

	public
	@NonNull
	LCH toLCH() {
		double a;
		double b;
		double chroma;
		double hue;

		a = aChannel;
		b = bChannel;

		// Chroma is the distance from the neutral axis, e.g. a 3 and b 4 give 5.
		chroma = Math.sqrt(a * a + b * b);

		hue = Math.atan2(b, a);

		// With zero chroma atan2(0, 0) is 0, so this branch yields 360, which the wrap below turns
		// into 0.
		if (chroma > 0) {
			hue = (hue / Math.PI * 180);
		} else {
			hue = 360 - ((Math.abs(hue) / Math.PI) * 180);
		}

		// atan2 ranges over ±180 degrees, so negative hues are moved up: a 0 and b -10 give -90,
		// stored as 270.
		if (hue < 0) {
			hue = 360 + hue;
		} else if (hue >= 360) {
			hue = hue - 360;
		}

		return new LCH(lightness, chroma, hue, illuminant, observer);
	}

	@Override
	public
	@NonNull
	LabColor toLab(
		@NonNull
		Illuminants illuminant
	) {
		// Returns this same instance when no conversion is needed.
		if (this.illuminant == illuminant) {
			return this;
		}

		// Converts through XYZ under this illuminant, adapts the XYZ to the target illuminant,
		// then converts back to Lab.
		return toXYZ().toXYZ(illuminant).toLab();
	}

	@Override
	public Map<String, Object> toMap() {
		// A LinkedHashMap keeps the order L, a, b, observer, illuminant, and the keys match the
		// plain JSON layout and LabColor.create.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("L", lightness);
		map.put("a", aChannel);
		map.put("b", bChannel);
		map.put("observer", observer.name());
		map.put("illuminant", illuminant.toString());
		return map;
	}

	public RGB toRGB(
		RGB.RgbProfile rgbProfile
	) {
		return this.toXYZ().toRGB(rgbProfile);
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "L:%.5f a:%.5f b:%.5f (%s %s)", lightness, aChannel, bChannel, illuminant.toString(), observer.toString());
	}

	@NonNull
	public XYZ toXYZ() {

		// These invert the Lab encoding into fy, fx and fz before each is expanded to a linear
		// ratio below.
		double y = (lightness + 16) / 116.0;
		double x = y + (aChannel / 500.0);
		double z = y - (bChannel / 200.0);

		// The white point is scaled by 100 so the result lands on a 0 to 100 Y scale.
		double[] whitePoint = XYZ.getWhitePointReference(observer, illuminant);

		for (int i = 0; i < whitePoint.length; i++) {
			whitePoint[i] *= 100;
		}

		double x3 = Math.pow(x, 3.0);
		// Above the cutoff the ratio is the cube; below it the linear segment is used instead.
		if (x3 > 0.008856451679035631) {
			x = x3;
		} else {
			x = (116.00 * x - 16.00) / 903.2962962962963;
		}

		// L 50 gives fy 66/116 ≈ 0.569, cubed ≈ 0.184, so Y ≈ 18.4 against a white Y of 100; L 8
		// or less uses L / 903.3, e.g. L 4 gives about 0.0044.
		if (lightness > 8.0) {
			y = (lightness + 16) / 116.0;
			y = Math.pow(y, 3.0);
		} else {
			y = lightness / 903.2962962962963;
		}

		double z3 = Math.pow(z, 3.0);
		if (z3 > 0.008856451679035631) {
			z = z3;
		} else {
			z = (116.00 * z - 16.00) / 903.2962962962963;
		}

		x *= whitePoint[0];
		y *= whitePoint[1];
		z *= whitePoint[2];

		return new XYZ(x, y, z, illuminant, observer);
	}

	@Override
	public void writeToParcel(
		@NonNull
		Parcel parcel,
		int flags
	) {
		// Write order must match the reads in the Parcel constructor, and the enums are written by
		// ordinal.
		parcel.writeDouble(this.lightness);
		parcel.writeDouble(this.aChannel);
		parcel.writeDouble(this.bChannel);
		parcel.writeInt(this.illuminant.ordinal());
		parcel.writeInt(this.observer.ordinal());
	}
}
