/*
 * Pairs a LabColor with the batch label it belongs to; every color query and conversion is passed
 * straight to the wrapped LabColor. The JSON constructor reads the three Lab components, falling
 * back from d50-prefixed keys to plain L, a and b. It tags them with D50 and the 2° observer
 * unless the object names both an illuminant and an observer.
 */
package com.welnemex.color;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.google.gson.JsonObject;

public class JsonBatchedLabColor implements BatchedLabColor {

    private final LabColor labColor;
    private final String batch;

    public JsonBatchedLabColor(final String batch, final JsonObject json) {
        double lightness;
        double a;
        double b;

        // Only d50L is tested; once it is present, d50a and d50b must exist too, and the plain
        // keys are ignored.
        if (json.has("d50L")) {
            lightness = json.get("d50L").getAsDouble();
            a = json.get("d50a").getAsDouble();
            b = json.get("d50b").getAsDouble();
        } else {
            lightness = json.get("L").getAsDouble();
            a = json.get("a").getAsDouble();
            b = json.get("b").getAsDouble();
        }

        Illuminants illuminant = Illuminants.D50;
        Observer observer = Observer.TWO_DEGREE;

        // Both keys are needed; a lone illuminant or observer is ignored and the D50, 2° defaults
        // stand.
        if (json.has("illuminant") && json.has("observer")) {
            illuminant = Illuminants.fromString(json.get("illuminant").getAsString());
            observer = Observer.fromString(json.get("observer").getAsString());
        }

        this.labColor = new Lab(lightness, a, b, illuminant, observer);
        this.batch = batch;
    }

    /**
     * Wraps an existing LabColor as given, with no parsing or retagging.
     */
    public JsonBatchedLabColor(final String batch, final LabColor labColor) {
        this.batch = batch;
        this.labColor = labColor;
    }

    @Override
    public double compare(final ColorDelta.Types type, final LabColor labColor) {
        return this.labColor.compare(type, labColor);
    }

    @Override
    public double getA() {
        return labColor.getA();
    }

    @Override
    public double getB() {
        return labColor.getB();
    }

    @Override
    @NonNull
    public String getBatch() {
        return batch;
    }

    @Override
    @NonNull
    public Illuminants getIlluminant() {
        return labColor.getIlluminant();
    }

    @Override
    public double getL() {
        return labColor.getL();
    }

    @Override
    @NonNull
    public Observer getObserverAngle() {
        return labColor.getObserverAngle();
    }

    @Override
    @ColorInt
    public int toColor() {
        return labColor.toColor();
    }

    @Override
    @NonNull
    public String toHex() {
        return labColor.toHex();
    }

    @Override
    public LabColor toLab(final Illuminants illuminant) {
        return labColor.toLab(illuminant);
    }
}
