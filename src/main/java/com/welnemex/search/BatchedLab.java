/*
 * Stores one color reading for an entry in a product's composition in Realm and exposes it through
 * the BatchedLabColor and ProductColor interfaces. Readings are keyed by owning product UUID plus
 * composition position. The reading whose batch equals ADJUSTED_BATCH is the adjusted one, and the
 * others are the measured batches for that same key. The JSON constructors fill the persisted
 * fields, while the lookup methods open a product Realm from the current configuration to find
 * sibling readings with the same key. The constructors never set illuminant or observer, so the
 * getters supply and store defaults on first read.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductColor;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

@RealmClass(name = "VRLMBatchedLab")
public class BatchedLab extends RealmObject implements BatchedLabColor, ProductColor {
    /**
     * Batch value that marks the adjusted reading; the constructor taking only diffData always
     * stores it, and both Realm queries select or exclude rows by it.
     */
    public static final String ADJUSTED_BATCH = "adjusted";

    @NonNull
    @Override
    public String getBatch() {
        return batch();
    }

    @Override
    public int getIndex() {
        return rawIndex();
    }

    @Override
    public double getPercentageMakeup() {
        return percentageMakeup();
    }

    /**
     * @return A Lab of this reading if this is the {@link #ADJUSTED_BATCH}; otherwise, this method
     * searches realm for the adjusted batch using {@link #getProductUuid()} and {@link #rawIndex()}
     * as keys. Returns null if the adjusted batch cannot be found.
     */
    @Nullable
    @Override
    public LabColor getAdjustedLabColor() {
        // Stays null when this is a measured batch and Realm holds no adjusted sibling with the
        // same product UUID and position.
        LabColor labColor = null;

        String batch = batch();
        if (batch.equals(ADJUSTED_BATCH)) {
            labColor = new Lab(getLabL(), getLabA(), getLabB(), getIlluminant(), getObserverAngle());
        } else {
            // The try-with-resources block closes the Realm on exit, so everything needed from the
            // found object must be read before the block ends.
            try (Realm realm = Realm.getInstance(RealmManager.getProductConfig(Variable.instance().getConfiguration()))) {
                BatchedLab adjusted = realm.where(BatchedLab.class)
                        .equalTo("owningProductUUID", getProductUuid())
                        .equalTo("owningCompositionDetailPosition", rawIndex())
                        .equalTo("batch", ADJUSTED_BATCH).findFirst();
                if (adjusted != null) {
                    // The found object has batch ADJUSTED_BATCH, so this call takes the first
                    // branch and builds a Lab from its stored values while the Realm is still
                    // open; the recursion stops after one step.
                    labColor = adjusted.getAdjustedLabColor();
                }
            }
        }

        return labColor;
    }

    @Override
    public double getA() {
        return getLabA();
    }

    @Override
    public double getB() {
        return getLabB();
    }

    /**
     * Filters the attached colors when present; otherwise searches realm for the batches other
     * than {@link #ADJUSTED_BATCH}.
     *
     * @return null if realm holds no matching batch.
    */
    @Nullable
    @Override
    public List<BatchedLab> getBatchedLabColors(@NonNull Illuminants illuminants, @NonNull Observer observer) {
        // Only the Realm path returns null; the in-memory path yields a list that may be empty.
        List<BatchedLab> result = null;

        // A list set through setBatchedLabColors takes precedence over Realm, and it is filtered
        // only by illuminant and observer, not by batch.
        if (batchedLabColors != null) {
            result = StreamSupport.stream(batchedLabColors)
                .filter(batchedLab -> matchesBatch(illuminants, observer, batchedLab))
                .collect(Collectors.toList());
        } else {
            try (Realm realm = Realm.getInstance(RealmManager.getProductConfig(Variable.instance().getConfiguration()))) {
                // The stored illuminant and observer strings are compared with the enum constant
                // names, so rows match only if they were stored in that exact form.
                RealmResults<BatchedLab> updatedBatches = realm.where(BatchedLab.class)
                        .equalTo("owningProductUUID", getProductUuid())
                        .equalTo("owningCompositionDetailPosition", rawIndex())
                        .notEqualTo("batch", ADJUSTED_BATCH)
                        .equalTo("illuminant", illuminants.name())
                        .equalTo("observer", observer.name())
                        .findAll();
                if (!updatedBatches.isEmpty()) {
                    // copyFromRealm detaches the results so they stay readable after the Realm
                    // closes at the end of the try block.
                    result = realm.copyFromRealm(updatedBatches);
                }
            }
        }

        return result;
    }

    @Override
    public double getL() {
        return getLabL();
    }

    @NonNull
    @Override
    public String getModel() {
        // A null model and an empty model both give "".
        return TextUtils.isEmpty(rawModel()) ? "" : rawModel();
    }

    @Override
    public String getName() {
        // Returns the plain name field, which stays null when the JSON had no "name" key.
        return realmGet$name();
    }

    /**
     * {@inheritDoc}
     * <p></p> Default value is D50 when no value is stored.
     */
    @NonNull
    @Override
    public Illuminants getIlluminant() {
        // Only null triggers the default, unlike getObserverAngle, which also replaces an empty
        // string; the default is written to the field, so later reads see "D50".
        if (getIlluminantName() == null) {
            setIlluminant("D50");
        }
        return Illuminants.fromString(getIlluminantName());
    }

    @NonNull
    @Override
    public Observer getObserverAngle() {
        // Both null and "" become "TWO_DEGREE", which is stored on this object's field before
        // being parsed.
        if (TextUtils.isEmpty(getObserver())) {
            setObserver("TWO_DEGREE");
        }
        return Observer.fromString(getObserver());
    }

    @Override
    public int toColor() {
        // Color.parseColor throws IllegalArgumentException when the stored hex is not a form it
        // accepts, such as "#RRGGBB".
        return Color.parseColor(getHex());
    }

    @NonNull
    @Override
    public String toHex() {
        return getHex();
    }

    @Override
    public LabColor toLab(Illuminants desiredTarget) {
        // Builds a Lab from the stored values with their possibly defaulted illuminant and
        // observer, then converts it to desiredTarget.
        return new Lab(getLabL(), getLabA(), getLabB(), getIlluminant(), getObserverAngle()).toLab(desiredTarget);
    }

    /**
     * Together with owningCompositionDetailPosition and batch, this forms the key that both Realm
     * queries use.
     */
    @Index @Required String owningProductUUID;
    @Required String hex;
    @Index @Required String batch;
    String model;
    @Index @Required String illuminant;
    @Index @Required String observer;
    String name;
    /**
     * Position of the reading within the product's composition; written by setIndex and read by
     * rawIndex and getIndex.
     */
    @Index int owningCompositionDetailPosition;
    /**
     * Stored as a float, although getPercentageMakeup widens it to double.
     */
    float percentageMakeup;
    float labL;
    float labA;
    float labB;

    /**
     * Backlinks from the "productColors" list of OfflineProduct. Realm fills these only for managed
     * objects.
     */
    @LinkingObjects("productColors")
    private RealmResults<OfflineProduct> owningCompositions;

    /**
     * Not persisted; holds an in-memory list that getBatchedLabColors filters instead of querying
     * Realm.
     */
    @Ignore
    private List<BatchedLab> batchedLabColors;

    public BatchedLab() {
        // Unmanaged instances keep a null backlink; Realm supplies it only once the object is
        // managed.
        this.setOwningCompositions(null);
    }

    /**
     * Builds the adjusted reading: batch is always ADJUSTED_BATCH, and the lab values come from
     * diffData's "lab" object.
     */
    public BatchedLab(String productId, int position, JsonObject diffData) {
        this.setOwningCompositions(null);
        setProductUuid(productId);
        setHex(diffData.get("hex").getAsString());
        // comp is read and stored as a float, so 12.5 in the JSON is stored as 12.5.
        setPercentageMakeup(diffData.get("comp").getAsFloat());
        setIndex(position);
        setBatch(ADJUSTED_BATCH);

        JsonObject labData = diffData.get("lab").getAsJsonObject();
        // readLab and readBatchLab apply the same key selection to the same object, so the final
        // values are the ones readBatchLab writes.
        readLab(labData);

        readBatchLab(labData);

        if (diffData.has("name")) {
            realmSet$name(diffData.get("name").getAsString());
        }
    }

    /**
     * The batch name comes from batchData and falls back to ADJUSTED_BATCH when absent. The lab
     * values are the measurement's own, from batchData.
     */
    public BatchedLab(String productId, int position, JsonObject diffData, JsonObject batchData) {
        this.setOwningCompositions(null);
        setProductUuid(productId);
        setHex(diffData.get("hex").getAsString());
        setPercentageMakeup(diffData.get("comp").getAsFloat());
        setIndex(position);
        setBatch(batchData.has("batch") ? batchData.get("batch").getAsString() : ADJUSTED_BATCH);

        // Only hex, comp and name are taken from diffData here; readLab is not called.
        JsonObject labData = batchData.get("lab").getAsJsonObject();
        readBatchLab(labData);

        if (diffData.has("name")) {
            realmSet$name(diffData.get("name").getAsString());
        }
    }

    // Uses the D50 values only when all three of them are present.
    private void readLab(JsonObject labData) {
        String key;
        // Example: {"d50L":50,"d50a":10,"L":48,"a":9,"b":3} lacks d50b, so L, a and b give 48, 9
        // and 3, and D50 and plain values are never mixed. If a chosen key is missing, Gson's get
        // returns null and getAsFloat throws NullPointerException.
        if (labData.has("d50L") && labData.has("d50a") && labData.has("d50b")) {
            setLabL(labData.get("d50L").getAsFloat());
            setLabA(labData.get("d50a").getAsFloat());
            key = "d50b";
        } else {
            setLabL(labData.get("L").getAsFloat());
            setLabA(labData.get("a").getAsFloat());
            key = "b";
        }
        setLabB(labData.get(key).getAsFloat());
    }

    private static boolean matchesBatch(@NonNull Illuminants illuminant,
                                        @NonNull Observer observer,
                                        BatchedLab batchedLab) {
        // Compares through the getters, so a batch with no stored illuminant or observer is
        // compared as the defaults, and those defaults get written onto it.
        return Objects.equals(batchedLab.getIlluminant(), illuminant)
                && Objects.equals(batchedLab.getObserverAngle(), observer);
    }

    // Uses the D50 values only when all three of them are present.
    private void readBatchLab(@NonNull JsonObject batchLab) {
        String key;
        if (batchLab.has("d50L") && batchLab.has("d50a") && batchLab.has("d50b")) {
            setLabL(batchLab.get("d50L").getAsFloat());
            setLabA(batchLab.get("d50a").getAsFloat());
            key = "d50b";
        } else {
            setLabL(batchLab.get("L").getAsFloat());
            setLabA(batchLab.get("a").getAsFloat());
            key = "b";
        }
        setLabB(batchLab.get(key).getAsFloat());
    }

    public String batch() {
        return batch;
    }

    public void setLabA(float labA) {
        this.labA = labA;
    }

    public String getProductUuid() {
        return owningProductUUID;
    }

    public void setIndex(int index) {
        this.owningCompositionDetailPosition = index;
    }

    public void setOwningCompositions(RealmResults<OfflineProduct> owningCompositions) {
        this.owningCompositions = owningCompositions;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBatchedLabColors(List<BatchedLab> batchedLabColors) {
        this.batchedLabColors = batchedLabColors;
    }

    public void setPercentageMakeup(float percentageMakeup) {
        this.percentageMakeup = percentageMakeup;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setLabB(float labB) {
        this.labB = labB;
    }

    public void setProductUuid(String productUuid) {
        this.owningProductUUID = productUuid;
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor other) {
        // Any type without its own case falls through default to DeltaE2000. Every delta uses this
        // reading's stored L, a and b directly, without converting either color to a common
        // illuminant.
        switch (type) {
            default:
            case DeltaE2000:
                return ColorDelta.delta2000(getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
            case DeltaE_1976:
                return ColorDelta.delta1976(getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
            case DeltaE_1994_Textiles:
                // The 1994 and CMC variants differ only in the leading numeric arguments passed to
                // ColorDelta.
                return ColorDelta.delta1994(1, getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2, 1, getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1, 1, getL(), getA(), getB(), other.getL(), other.getA(), other.getB());
        }
    }

    public String getHex() {
        return hex;
    }

    public void setLabL(float labL) {
        this.labL = labL;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public int rawIndex() {
        return owningCompositionDetailPosition;
    }

    public void setIlluminant(String illuminant) {
        this.illuminant = illuminant;
    }

    public float getLabB() {
        return labB;
    }

    public void setObserver(String observer) {
        this.observer = observer;
    }

    public float getLabA() {
        return labA;
    }

    public float getLabL() {
        return labL;
    }

    public String getObserver() {
        return observer;
    }

    public float percentageMakeup() {
        return percentageMakeup;
    }

    public String getIlluminantName() {
        return illuminant;
    }

    public String rawModel() {
        return model;
    }

    public RealmResults<OfflineProduct> getOwningCompositions() {
        return this.owningCompositions;
    }

    OfflineProduct getOwningComposition() {
        // Needs a managed object with at least one owning product: the backlink is null on
        // unmanaged instances, and first() throws on an empty result.
        return getOwningCompositions().first();
    }

    public String realmGet$name() {
        return name;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }
}
