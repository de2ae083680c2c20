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

/**
 * Scan built from JSON or instrument arrays. Its hex colour is fixed at construction from the
 * curve under D50 and the 2° observer.
 */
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

    public SpectroScan(JsonObject _json) {
        serial = _json.get("serial").getAsString();
        model = _json.get("model").getAsString();
        batch = _json.get("batch").getAsString();
        startWavelength = _json.get("start").getAsInt();
        step = _json.get("step").getAsInt();

        // -1.0f marks a missing battery reading, and toMap leaves the key out for it.
        battery = _json.has("battery") ? _json.get("battery").getAsFloat() : -1.0f;

        if (_json.has("wt_normalized")) {
            wtNormalized = com.welnemex.util.colormap.ProductColorMapper.toFloatArray(_json.getAsJsonArray("wt_normalized"));
        } else {
            wtNormalized = null;
        }

        JsonArray rc = _json.getAsJsonArray("raw_color");
        rawColor = new double[rc.size()];
        int i = 0;
        for (final JsonElement e : rc) {
            rawColor[i++] = e.getAsDouble();
        }

        JsonArray cv = _json.getAsJsonArray("curve");
        double[] cd = new double[cv.size()];
        i = 0;
        for (final JsonElement e : cv) {
            cd[i++] = e.getAsDouble();
        }

        // The curve must be built before hex, because toLab reads it.
        curve = new SpectralCurve(cd, startWavelength, step);

        // The hex is cached here, so toHex and toColor ignore any other illuminant or observer
        // passed to toLab.
        hex = this.toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();

        // -1 marks a missing scan count, mirroring the battery sentinel.
        scanCount = _json.has("scan_count") ? _json.get("scan_count").getAsLong() : -1;

        wtSpectrum = _json.has("wt_spectrum") ? com.welnemex.util.colormap.ProductColorMapper.toFloatArray(_json.getAsJsonArray("wt_spectrum")) : null;
    }

    public SpectroScan(
            @NonNull String _serial,
            @NonNull String _model,
            @NonNull String _batch,
            @NonNull float _battery,
            @NonNull float[] rc30,
            @NonNull float[] wt,
            @NonNull float[] ws,
            @NonNull float[] rcf, int _start, int _end, int _step, long scanCount) {
        // Start must lie in 340..830 and must not exceed end.
        if (_start < 340 || _start > 830 || _start > _end)
            throw new IllegalArgumentException("Invalid Starting Wavelength");
        if (_end < _start || _end > 830)
            throw new IllegalArgumentException("Invalid Ending Wavelength");
        startWavelength = _start;
        step = _step;

        // The end wavelength is excluded. For example, 400..700 with step 10 gives 30 values. Step
        // must be nonzero, or integer division throws ArithmeticException. rcf must hold at least
        // count values.
        int count = (_end - startWavelength) / step;
        double[] rc = new double[count];
        for (int i = 0; i < rc.length; i++) {
            rc[i] = rcf[i];
        }

        this.scanCount = scanCount;
        this.battery = _battery;
        curve = new SpectralCurve(rc, startWavelength, step);
        serial = _serial;
        batch = _batch;
        model = _model;
        rawColor = new double[rc30.length];
        for (int i = 0; i < rawColor.length; i++) {
            rawColor[i] = rc30[i];
        }
        hex = this.toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();

        // These arrays are stored by reference, not copied.
        wtNormalized = wt;
        wtSpectrum = ws;
    }

    public LabColor toLab(Illuminants i, Observer o) {
        return curve.toLab(i, o);
    }

    @NonNull
    @Override
    public LabColor getAdjustedLabColor() {
        return toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @NonNull
    @Override
    public LabColor getAdjustedLabColor(Illuminants i, Observer o) {
        return toLab(i, o);
    }

    @Nullable
    @Override
    public List getBatchedLabColors(@NonNull Illuminants i, @NonNull Observer o) {
        // Always returns one entry, tagged with this scan's batch.
        JsonBatchedLabColor jlc = new JsonBatchedLabColor(batch, toLab(i, o));
        List<JsonBatchedLabColor> jlcs = new ArrayList<>();
        jlcs.add(jlc);
        return jlcs;
    }

    @NonNull
    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        return this.rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return this.curve;
    }

    @ColorInt
    @Override
    public int toColor() {
        return Color.parseColor(toHex());
    }

    @NonNull
    @Override
    public String toHex() {
        return hex;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> mp = new HashMap<>();
        mp.put("serial", serial);
        mp.put("model", model);
        mp.put("batch", batch);
        mp.put("start", startWavelength);
        mp.put("step", step);
        // The raw colour goes in as a double[], but the wt arrays are converted to JsonArray.
        mp.put("raw_color", rawColor);
        // Sentinel values are omitted, so a map round-tripped through the JSON constructor
        // restores them as -1.
        if (scanCount != -1) mp.put("scan_count", scanCount);
        if (battery != -1.0f) mp.put("battery", battery);
        if (wtNormalized != null) {
            JsonArray _normalized = new JsonArray();
            for (int i = 0; i < wtNormalized.length; i++) {
                _normalized.add(wtNormalized[i]);
            }
            mp.put("wt_normalized", _normalized);
        }
        if (wtSpectrum != null) {
            JsonArray _ws = new JsonArray();
            for (int i = 0; i < wtSpectrum.length; i++) {
                _ws.add(wtSpectrum[i]);
            }
            mp.put("wt_spectrum", _ws);
        }
        mp.put("curve", curve.getRawData());
        return mp;
    }
}
