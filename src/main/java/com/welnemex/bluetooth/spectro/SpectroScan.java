/*
 * Holds one colour scan: its identifying strings, battery level and scan count, the raw sensor
 * values, and a SpectralCurve built from evenly spaced samples that begin at a start wavelength.
 * It can be built from JSON or from float arrays. Both constructors build the curve first and then
 * cache a hex string from the Lab value under D50 and the two-degree observer. Lab conversions for
 * any illuminant and observer are delegated to the curve. toMap writes the same keys the JSON
 * constructor reads; it leaves out battery and scan_count when they hold -1, and leaves out the
 * two optional float arrays when they are null.
 */
package com.welnemex.bluetooth.spectro;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpectroScan implements ColorScan {
    @NonNull
    private final String serial;
    @NonNull
    private final String model;
    @NonNull
    private final String batch;
    private final double[] rawColor;
    private final SpectralCurve curve;
    private final String hex;
    private final int startWavelength;
    private final int step;
    private final long scanCount;
    private final float battery;
    @Nullable
    private final float[] wtSpectrum;
    @Nullable
    private final float[] wtNormalized;

    /**
     * serial, model, batch, start, step, raw_color and curve are required keys; battery,
     * scan_count, wt_normalized and wt_spectrum are optional.
     */
    public SpectroScan(JsonObject json) {
        serial = json.get("serial").getAsString();
        model = json.get("model").getAsString();
        batch = json.get("batch").getAsString();
        startWavelength = json.get("start").getAsInt();
        step = json.get("step").getAsInt();

        // -1 marks a missing battery value, and toMap checks for it to leave the key out.
        battery = json.has("battery") ? json.get("battery").getAsFloat() : -1.0f;

        if (json.has("wt_normalized")) {
            wtNormalized = com.welnemex.util.colormap.ProductColorMapper.toFloatArray(json.getAsJsonArray("wt_normalized"));
        } else {
            wtNormalized = null;
        }

        JsonArray rawColorJson = json.getAsJsonArray("raw_color");
        rawColor = new double[rawColorJson.size()];
        int i = 0;
        for (final JsonElement e : rawColorJson) {
            rawColor[i++] = e.getAsDouble();
        }

        JsonArray curveJson = json.getAsJsonArray("curve");
        double[] curveData = new double[curveJson.size()];
        i = 0;
        for (final JsonElement e : curveJson) {
            curveData[i++] = e.getAsDouble();
        }

        curve = new SpectralCurve(curveData, startWavelength, step);

        // Must run after curve is assigned, since toLab reads it; the hex string is computed once
        // here, and toHex returns it.
        hex = this.toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();

        // -1 stands for an unknown scan count, which toMap then omits.
        scanCount = json.has("scan_count") ? json.get("scan_count").getAsLong() : -1;

        wtSpectrum = json.has("wt_spectrum") ? com.welnemex.util.colormap.ProductColorMapper.toFloatArray(json.getAsJsonArray("wt_spectrum")) : null;
    }

    public SpectroScan(
            @NonNull String serial,
            @NonNull String model,
            @NonNull String batch,
            @NonNull float battery,
            @NonNull float[] rawValues,
            @NonNull float[] wtNormalized,
            @NonNull float[] wtSpectrum,
            @NonNull float[] correctedValues, int start, int end, int step, long scanCount) {
        // Start must lie in 340..830 and must not exceed end, and end must be at most 830; for
        // example 400..700 passes, while a start of 330 or an end of 840 throws.
        if (start < 340 || start > 830 || start > end)
            throw new IllegalArgumentException("Invalid Starting Wavelength");
        if (end < start || end > 830)
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        startWavelength = start;
        this.step = step;

        // The end wavelength is excluded. For example, 400..700 with step 10 gives 30 values. Step
        // must be nonzero, or integer division throws ArithmeticException. correctedValues must hold
        // at least count values.
        int count = (end - startWavelength) / step;
        double[] curveData = new double[count];
        for (int i = 0; i < curveData.length; i++) {
            // Float samples are widened to double; any values in correctedValues beyond count are
            // ignored.
            curveData[i] = correctedValues[i];
        }

        this.scanCount = scanCount;
        this.battery = battery;
        curve = new SpectralCurve(curveData, startWavelength, step);
        this.serial = serial;
        this.batch = batch;
        this.model = model;
        // Raw values are widened from float to double, one for one.
        rawColor = new double[rawValues.length];
        for (int i = 0; i < rawColor.length; i++) {
            rawColor[i] = rawValues[i];
        }
        hex = this.toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();

        // The given arrays are stored as they are, not copied, so a later change made by the
        // caller shows up in toMap.
        this.wtNormalized = wtNormalized;
        this.wtSpectrum = wtSpectrum;
    }

    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return curve.toLab(illuminant, observer);
    }

    @NonNull
    @Override
    public LabColor getAdjustedLabColor() {
        return toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @NonNull
    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        return toLab(illuminant, observer);
    }

    @Nullable
    @Override
    public List getBatchedLabColors(@NonNull Illuminants illuminant, @NonNull Observer observer) {
        // Returns a one-element list that pairs this scan's batch with its Lab value under the
        // given illuminant and observer.
        JsonBatchedLabColor batchedLabColor = new JsonBatchedLabColor(batch, toLab(illuminant, observer));
        List<JsonBatchedLabColor> batchedLabColors = new ArrayList<>();
        batchedLabColors.add(batchedLabColor);
        return batchedLabColors;
    }

    @NonNull
    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        // Returns the internal array itself, so a change made by the caller alters this scan.
        return this.rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return this.curve;
    }

    @ColorInt
    @Override
    public int toColor() {
        // Parses the hex string cached at construction rather than converting the curve again.
        return Color.parseColor(toHex());
    }

    @NonNull
    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("serial", serial);
        map.put("model", model);
        map.put("batch", batch);
        map.put("start", startWavelength);
        map.put("step", step);
        // raw_color is stored as a double[], while the optional float arrays below are converted
        // to Gson JsonArray values.
        map.put("raw_color", rawColor);
        if (scanCount != -1) map.put("scan_count", scanCount);
        if (battery != -1.0f) map.put("battery", battery);
        if (wtNormalized != null) {
            JsonArray normalized = new JsonArray();
            for (int i = 0; i < wtNormalized.length; i++) {
                normalized.add(wtNormalized[i]);
            }
            map.put("wt_normalized", normalized);
        }
        if (wtSpectrum != null) {
            JsonArray spectrum = new JsonArray();
            for (int i = 0; i < wtSpectrum.length; i++) {
                spectrum.add(wtSpectrum[i]);
            }
            map.put("wt_spectrum", spectrum);
        }
        map.put("curve", curve.getRawData());
        return map;
    }
}
