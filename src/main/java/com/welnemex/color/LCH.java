/*
 * Holds a color in cylindrical Lab form: lightness, chroma and hue in degrees, tagged with an
 * illuminant and observer. It can turn back into a Lab by polar-to-cartesian conversion, format
 * itself as text, and travel through an Android Parcel. The Parcel constructor and writeToParcel
 * must keep the same field order, and the two enums are stored by ordinal.
 */
package com.welnemex.color;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

public class LCH implements Parcelable {
	public static final Creator<LCH> CREATOR = new LCHCreator();

	private final double chroma;
	private final double hue;
	private final double lightness;
	private final Illuminants illuminant;
	private final Observer observer;

	public LCH(
		double lightness,
		double chroma,
		double hue,
		@NonNull
		Illuminants illuminant,
		@NonNull
		Observer observer
	) {
		this.lightness = lightness;
		this.chroma = chroma;
		this.hue = hue;
		this.illuminant = illuminant;
		this.observer = observer;
	}

	LCH(
		@NonNull
		Parcel parcel
	) {
		this.lightness = parcel.readDouble();
		this.chroma = parcel.readDouble();
		this.hue = parcel.readDouble();
		// Ordinals index the enums' current declaration order, so reordering Illuminants or
		// Observer constants changes what earlier parceled data decodes to.
		this.illuminant = Illuminants.values()[parcel.readInt()];
		this.observer = Observer.values()[parcel.readInt()];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public double getChroma() {
		return chroma;
	}

	public double getHue() {
		return hue;
	}

	public double getLightness() {
		return lightness;
	}

	public Lab toLAB() {
		// Polar to cartesian with the hue in degrees: hue 90 and chroma 10 give a ≈ 0 and b = 10.
		double a = Math.cos(Math.toRadians(hue)) * chroma;
		double b = Math.sin(Math.toRadians(hue)) * chroma;

		return new Lab(lightness, a, b, illuminant, observer);
	}

	public String toShortString() {
		// The pattern drops trailing zeros and keeps at most two decimals, so 50.0 prints as "50",
		// using the default locale's decimal separator.
		DecimalFormat df = new DecimalFormat("#.##");
		StringBuilder str = new StringBuilder();
		str.append(df.format(lightness)).append(", ").append(df.format(chroma)).append(", ").append(df.format(hue));
		return str.toString();
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "L: %.2f, c:%.2f, h:%.2f", lightness, chroma, hue);
	}

	@Override
	public void writeToParcel(
		@NonNull
		Parcel parcel,
		int flags
	) {
		// Write order (lightness, chroma, hue, illuminant ordinal, observer ordinal) must match
		// the reads in the Parcel constructor.
		parcel.writeDouble(lightness);
		parcel.writeDouble(chroma);
		parcel.writeDouble(hue);
		parcel.writeInt(illuminant.ordinal());
		parcel.writeInt(observer.ordinal());
	}
}
