package com.welnemex.color;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.Map;

@Keep
public interface BatchedLabColor extends Colorable  {
    /** 
     * Creates a BatchedLabColor from a map of key value pairs.
     * 
     * @param map A map of key, value pairs representing the BatchedLabColor.
     * 
     * @return BatchedLabColor that was generated from passed map.
     * */
    public static BatchedLabColor create(Map<String, Object> map) {
        // The "batch" entry is required; a missing key makes get return null and toString throw
        // NullPointerException. Any value type is accepted and stored by its toString form.
        String batch = map.get("batch").toString();
        // The "lab" entry must itself be a map in the form LabColor.create reads; a value of
        // another type throws ClassCastException here.
        LabColor labColor = LabColor.create((Map<String, Object>)map.get("lab"));

        return new JsonBatchedLabColor(batch, labColor);
    }

    /**
     * Batch of this BatchedLabColor.
     *
     * @return Batch of this BatchedLabColor.
     * */
    @NonNull
    public String getBatch();

    /**
     * Gets the a value of this BatchedLabColor.
     *
     * @return A value of this BatchedLabColor.
     * */
    public double getA();

    /**
     * Gets the b value of this BatchedLabColor.
     *
     * @return B value of this BatchedLabColor.
     * */
    public double getB();

    /**
     * Gets the Illuminant of this BatchedLabColor.
     *
     * @return Illuminant of this BatchedLabColor.
     * */
    @NonNull
    public Illuminants getIlluminant();

    /**
     * Gets the lightness value of this BatchedLabColor.
     *
     * @return Lightness value of this BatchedLabColor.
     * */
    public double getL();

    /**
     * Gets the observer angle value of this BatchedLabColor.
     *
     * @return Observer angle value of this BatchedLabColor.
     * */
    @NonNull
    public Observer getObserverAngle();

    /**
     * Converts this BatchedLabColor to another LabColor that has the desired Illuminant.
     *
     * @param illuminant Desired Illuminant for the output.
     *
     * @return CIELab color that has has the desired Illuminant.
     * */
    public LabColor toLab(Illuminants illuminant);

    /**
     * Compare two BatchedLabColors.
     *
     * @param type Type of comparison to do between the two colors.
     * @param labColor BatchedLabColor to comare against.
     *
     * @return The delta value between the two BatchedLabColors.
     * */
    public double compare(ColorDelta.Types type, LabColor labColor);
}
