package com.welnemex.color;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.Map;

@Keep
public interface LabColor extends Colorable  {
    /** 
     * Creates a LabColor from a map of key value pairs.
     * 
     * @param obj A map of key, value pairs representing the LabColor.
     * 
     * @return LabColor that was generated from passed map.
     * */
    public static LabColor create(Map<String, Object> obj) {
        // "observer" and "illuminant" are required; a missing key throws NullPointerException. An
        // unknown illuminant name becomes D50.
        Observer observer = Observer.fromString(obj.get("observer").toString());
        Illuminants illuminant = Illuminants.fromString(obj.get("illuminant").toString());

        // Each value must be a boxed Double. An Integer such as 50 throws ClassCastException, so
        // it must be 50.0, and a missing key throws NullPointerException.
        double lightness = (double)obj.get("L");
        double a = (double)obj.get("a");
        double b = (double)obj.get("b");
        return new Lab(lightness, a, b, illuminant, observer);
    }

    /**
     * Gets the a value of this LabColor.
     *
     * @return A value of this LabColor.
     * */
    public double getA();

    /**
     * Gets the b value of this LabColor.
     *
     * @return B value of this LabColor.
     * */
    public double getB();

    /**
     * Gets the Illuminant of this LabColor.
     *
     * @return Illuminant of this LabColor.
     * */
    @NonNull
    public Illuminants getIlluminant();

    /**
     * Gets the lightness value of this LabColor.
     *
     * @return Lightness value of this LabColor.
     * */
    public double getL();

    /**
     * Gets the observer angle value of this LabColor.
     *
     * @return Observer angle value of this LabColor.
     * */
    @NonNull
    public Observer getObserverAngle();

    /**
     * Converts this LabColor to another LabColor that has the desired Illuminant.
     *
     * @param illuminant Desired Illuminant for the output.
     *
     * @return CIELab color that has has the desired Illuminant.
     * */
    public LabColor toLab(Illuminants illuminant);

    /**
     * Converts this LabColor to a map of key values that define this color.
     *
     * @return Map of all the properties that define this LabColor.
     * */
    public Map<String, Object> toMap();

    /** Compares this LabColor with another LabColor by using the specified comparisonType.
     * 
     * @param comparisonType The type of comparison you want to make.
     * @param colorB The color you are comparing against.
     * 
     * @return The comparison number after comparing the two colors.
     * */
    public double compare(ColorDelta.Types comparisonType, LabColor colorB);
}
