/*
 * Stores one measured reflectance spectrum of a product in Realm, keyed by product UUID and
 * position, and exposes it as a spectral product color. A record built from JSON also keeps the
 * Lab colors listed under spectrum_labs in memory. Realm ignores that list, so a record read back
 * from the database has none and falls back to querying BatchedLab rows. Display colors are
 * computed on demand: the stored curve becomes a SpectralCurve with its start and step, which is
 * then converted to Lab under D50 and the two-degree observer.
 */
package com.welnemex.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.search.BatchedLab;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

@RealmClass(name = "VRLMSpectrum")
public class ProductSpectrum extends RealmObject implements SpectralProductColor {
    /**
     * Set only by the JSON constructor; the no-argument constructor leaves it null, and that null
     * is what switches getBatchedLabColors to a database query.
     */
    @Ignore
    private final List<BatchedLabColor> labColors;

    @Index
    @Required
    String productUuid;

    @Index int position;
    @Required String model;
    @Index @Required String batch;
    /**
     * Start and step are passed unchanged to SpectralCurve alongside the curve samples.
     */
    int start;
    int step;
    @Required RealmList<Float> curve;

    public ProductSpectrum() {
        labColors = null;
    }

    /**
     * Reads model, batch, spectrum.step, spectrum.start, spectrum.curve and spectrum_labs from
     * obj. Gson's get returns null for a missing key, so a missing field makes the call after it
     * throw.
     */
    public ProductSpectrum(@NonNull String productUuid, int position, @NonNull JsonObject obj) {
        this.productUuid = productUuid;
        this.position = position;

        model = obj.get("model").getAsString();
        batch = obj.get("batch").getAsString();

        JsonObject spectrum = obj.getAsJsonObject("spectrum");
        step = spectrum.get("step").getAsInt();
        start = spectrum.get("start").getAsInt();

        JsonArray curve = spectrum.getAsJsonArray("curve");
        this.curve = new RealmList<>();
        for (JsonElement c: curve) {
            this.curve.add(c.getAsFloat());
        }

        JsonArray spectrumLabs = obj.getAsJsonArray("spectrum_labs");
        labColors = new ArrayList<>();
        for (JsonElement jsonElement: spectrumLabs) {
            // Each Lab entry is tagged with this record's batch.
            labColors.add(new JsonBatchedLabColor(batch, jsonElement.getAsJsonObject()));
        }
    }

    /**
     * A spectrum carries no adjusted Lab color.
     */
    @Nullable
    @Override
    public LabColor getAdjustedLabColor() {
        return null;
    }

    @NonNull
    @Override
    public String getBatch() {
        return batch;
    }

    @Nullable
    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(@NonNull Illuminants preferredIlluminant,
                                                                   @NonNull Observer preferredObserver) {
        // In-memory path: keeps only the entries whose illuminant and observer both equal the
        // preferred ones; the raw List cast lets the one list be returned as any T.
        if (labColors != null) {
            //noinspection Convert2MethodRef
            return (List) StreamSupport.stream(labColors)
                                .filter(c -> matches(preferredIlluminant, preferredObserver, c))
                                .collect(Collectors.toList());
        }

        // Database path: opens a product Realm instance, and copyFromRealm detaches the matching
        // rows so they stay usable after try-with-resources closes that instance.
        try (Realm db = Realm.getInstance(RealmManager.getProductConfig(Variable.instance().getConfiguration()))) {
            // The query excludes the adjusted batch. The equalTo filters already fix illuminant
            // and observer, so distinct on those two fields leaves at most one row.
            return (List) db.copyFromRealm(
                    db.where(BatchedLab.class)
                      .equalTo("owningProductUUID", productUuid)
                      .equalTo("owningCompositionDetailPosition", position)
                      .notEqualTo("batch", BatchedLab.ADJUSTED_BATCH)
                      .equalTo("illuminant", preferredIlluminant.name())
                      .equalTo("observer", preferredObserver.name())
                      .distinct("illuminant", "observer")
                      .findAll()
            );
        }
    }

    @NonNull
    @Override
    public String getModel() {
        return model;
    }

    @NonNull
    @Override
    public int getIndex() {
        return position;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public double getPercentageMakeup() {
        return 0.f;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Widens the stored Float samples to doubles, keeping their order.
        double[] curve = new double[this.curve.size()];
        for (int i = 0; i < this.curve.size(); i++) {
            curve[i] = this.curve.get(i);
        }

        return new SpectralCurve(
                curve,
                start,
                step
        );
    }

    @Override
    public int toColor() {
        // Both display conversions go through toLab under D50 and the two-degree observer, so the
        // curve is converted again on each call.
        return toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
    }

    @Override
    @NonNull
    public String toHex() {
        return toLab(Illuminants.D50, Observer.TWO_DEGREE).toHex();
    }

    @Override
    @NonNull
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        return getSpectralCurve().toLab(illuminant, observer);
    }

    /**
     * Emits start, step and the curve as a double array; model, batch and position are left out.
     */
    @Override
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("start", start);
        map.put("step", step);

        double[] curve = new double[this.curve.size()];
        int counter = 0;
        for (Float value : this.curve) {
            curve[counter++] = value;
        }
        map.put("curve", curve);

        return  map;
    }

    /**
     * Objects.equals lets an entry with a null illuminant or observer fail the match instead of
     * throwing.
     */
    private static boolean matches(@NonNull Illuminants preferredIlluminant,
                                   @NonNull Observer preferredObserver,
                                   BatchedLabColor c) {
        return Objects.equals(c.getIlluminant(), preferredIlluminant) &&
               Objects.equals(c.getObserverAngle(), preferredObserver);
    }
}
