/*
 * Builds a scan record from a Gson JsonObject and keeps its batch, serial, optional model, raw
 * color, two adjusted Lab values (2° and 10° observer) and a list of per-batch Lab entries.
 * Readers pick an adjusted Lab by observer and convert it to the requested illuminant, or filter
 * the batched entries by illuminant and observer. toColor and toHex use the 2° value. toMap writes
 * the data back out under the same top-level keys the constructor reads.
 */
package com.welnemex.color;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.util.colormap.ProductColorMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

class ColorScanData implements ColorScan {

    @NonNull
    private final String batch;
    @NonNull
    private final String model;
    @NonNull
    private final String serial;
    private final double[] rawColor;
    private final List<BatchedLabColor> batchedLabs;
    private LabColor adjustedLab;
    private LabColor adjustedLab10Degree;

    ColorScanData(final JsonObject json) {
        // Gson's get returns null for an absent key, so a missing batch or serial throws here;
        // model on the line below is the only optional key.
        this.batch = json.get("batch").getAsString();
        this.serial = json.get("serial").getAsString();
        // An absent model becomes an empty string, which toMap then leaves out.
        this.model = json.has("model") ? json.get("model").getAsString() : "";

        this.rawColor = ProductColorMapper.toDoubleArray(json.getAsJsonArray("raw_color"));
        this.adjustedLab = new Lab(json.getAsJsonObject("adjusted_lab"));
        this.adjustedLab10Degree = new Lab(json.getAsJsonObject("adjusted_lab_10_degree"));

        final JsonArray batchedArray = json.getAsJsonArray("batched_labs");
        this.batchedLabs = new ArrayList<>(batchedArray.size());
        for (final JsonElement element : batchedArray) {
            JsonObject batchedJson = element.getAsJsonObject();
            // Each array element supplies both its own batch label and, through new Lab, the
            // color; the entry is built with the LabColor constructor of JsonBatchedLabColor.
            this.batchedLabs.add(new JsonBatchedLabColor(batchedJson.get("batch").getAsString(), new Lab(batchedJson)));
        }
    }

    private static boolean matchesIlluminantAndObserver(@NonNull final Illuminants illuminant,
                                                        @NonNull final Observer observer,
                                                        final BatchedLabColor b) {
        // Objects.equals tolerates a null illuminant or observer on an entry and treats it as a
        // non-match.
        return Objects.equals(b.getIlluminant(), illuminant) &&
                Objects.equals(b.getObserverAngle(), observer);
    }

    @Override
    @NonNull
    public LabColor getAdjustedLabColor() {
        return adjustedLab;
    }

    @Override
    @NonNull
    public LabColor getAdjustedLabColor(@NonNull final Illuminants illuminant,
                                        @NonNull final Observer observer) {
        final LabColor lab;

        // TEN_DEGREE picks the 10° value; TWO_DEGREE and any other observer fall back to the 2°
        // value before conversion to the requested illuminant.
        switch (observer) {
            case TEN_DEGREE:
                lab = this.adjustedLab10Degree;
                break;
            case TWO_DEGREE:
            default:
                lab = this.adjustedLab;
                break;
        }

        return lab.toLab(illuminant);
    }

    @Override
    @Nullable
    public List<BatchedLabColor> getBatchedLabColors(@NonNull final Illuminants illuminant,
                                                     @NonNull final Observer observer) {
        // Collects a new list on each call; it is empty, not null, when no entry matches.
        return StreamSupport.stream(this.batchedLabs)
                .filter(b -> matchesIlluminantAndObserver(illuminant, observer, b))
                .collect(Collectors.toList());
    }

    @Override
    @NonNull
    public String getModel() {
        return model;
    }

    @Override
    public double[] getRawColor() {
        // Returns the stored array itself, so writes through it change this scan.
        return rawColor;
    }

    @Override
    @Nullable
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public int toColor() {
        return adjustedLab.toColor();
    }

    @Override
    @NonNull
    public String toHex() {
        return adjustedLab.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> m = new HashMap<>();

        m.put("batch", this.batch);
        m.put("serial", this.serial);

        if (!TextUtils.isEmpty(this.model)) {
            m.put("model", this.model);
        }

        m.put("raw_color", this.rawColor);
        m.put("adjusted_lab", this.adjustedLab.toMap());
        m.put("adjusted_lab_10_degree", this.adjustedLab10Degree.toMap());

        final List<Object> batched = new ArrayList<>();
        for (final BatchedLabColor b : batchedLabs) {
            final Map<String, Object> batchedMap = new HashMap<>();

            batchedMap.put("batch", b.getBatch());
            // Each entry is written as its batch plus its Lab at the entry's own illuminant,
            // nested under lab.
            batchedMap.put("lab", b.toLab(b.getIlluminant()).toMap());

            batched.add(batchedMap);
        }

        m.put("batched_labs", batched);

        return m;
    }
}
