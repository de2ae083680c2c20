/*
 * Builds and keeps, as a Realm object keyed by serial, what the app stores about one colorimeter
 * module, taken from the protobuf device record the server returns. The constructor picks the
 * highest-priority calibration and the batch's top adjustment method, stores both as serialized
 * protobuf bytes, and derives red, green and blue sense triples from the calibration's JSON trials
 * according to the module's version. The parse methods later turn the stored bytes back into a
 * color transform, a reference color set or a sense matrix, re-parsing the protobuf on each call.
 * migrateIfNeeded recomputes and rewrites the sense values of older records that hold negative
 * ones.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welnemex.RealmManager;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.DeviceBatchException;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@RealmClass(name = "__ChromaModuleInfo")
public class ChromaModuleInfo extends RealmObject {

    /**
     * Realm primary key, so insertOrUpdate in writeToRealm replaces any stored record with the
     * same serial.
     */
    @PrimaryKey
    String serial;

    String version;

    String batch;

    /**
     * Red, green and blue sense of the last calibration trial for the versions that read one;
     * zeros for 1.0 through 1.3 (see loadSenseValues).
     */
    private RealmList<Double> secondarySense;

    /**
     * Red, green and blue sense of the second-to-last calibration trial, or zeros for version 1.0.
     */
    private RealmList<Double> primarySense;

    /**
     * Set to the current time only by writeToRealm here; the constructor leaves it at 0, which is
     * below the migration cutoff.
     */
    long timestamp;

    /**
     * Serialized ChromaCalibration protobuf, re-parsed by writeToRealm, parseCalColorSetReference
     * and parseSenseMatrix.
     */
    private byte[] calibrationData;

    /**
     * Serialized AdjustmentMethod protobuf chosen in the constructor and read back by
     * parseAdjustmentMethod.
     */
    byte[] adjustmentMethodData;

    byte[] deviceData;

    String model;

    byte[] info;

    long lastUpdatedAt;

    public ChromaModuleInfo() {
        // Empty constructor for Realm
    }

    /**
     * Throws CalibrationException when the device has no calibrations. Throws DeviceBatchException
     * when the chosen calibration has no batch, its batch number is below 1, or its batch has no
     * adjustment method with a texture type and a priority above 0.
     */
    ChromaModuleInfo(InternalChromaDeviceMessage.ChromaDevice chromaDevice)
            throws DeviceBatchException, CalibrationException {
        super();
        // Set before loadSenseValues runs, because that method switches on version().
        setVersion(chromaDevice.getChromaModel());
        // getModel() reads this field, so a colorimeter's model is its chroma model.
        setModel(chromaDevice.getChromaModel());
        setSerial(chromaDevice.getSerial());

        LinkedList<InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration> chromaCalibrations =
                new LinkedList<>(chromaDevice.getCalibrationsList());

        InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration chromaCalibration = null;
        // Sorting ascending by priority puts the highest last, and Collections.sort is stable, so
        // among tied top priorities the one latest in the server's list wins: priorities [2, 5, 5]
        // select the third entry.
        if (chromaDevice.getCalibrationsCount() > 1) {
            Collections.sort(chromaCalibrations,
                    (o1, o2) -> compareCalibrations(o1, o2));
            chromaCalibration = chromaCalibrations.getLast();

        } else if (chromaCalibrations.size() == 1) {
            chromaCalibration = chromaCalibrations.getLast();
        }
        // Still null only when the device lists no calibrations.
        if (chromaCalibration == null)
            throw new CalibrationException(chromaDevice.getSerial());


        if (chromaCalibration.getBatch() == null
                || chromaCalibration.getBatch().getBatchNumber() < 1) {
            throw new DeviceBatchException(chromaDevice.getSerial());
        }

        // Determine adjustment mode from package.
        int maxPriority = 0;
        InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod bestGuess = null;
        for (InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod : chromaCalibration.getBatch().getAdjustmentMethodsList()) {
            // A method qualifies only with a non-empty texture type, and the strict > means its
            // priority must exceed 0 and a tie keeps the earlier method: priorities [3, 7, 7]
            // select the second one.
            if ((adjustmentMethod.getPhysicalTextureType() != null && adjustmentMethod.getPhysicalTextureType().length() > 0)
                    && adjustmentMethod.getPriority() > maxPriority) {
                maxPriority = adjustmentMethod.getPriority();
                bestGuess = adjustmentMethod;
            }
        }
        if (bestGuess == null)
            throw new DeviceBatchException(chromaDevice.getSerial());
        setAdjustmentMethodData(bestGuess.toByteArray());


        setBatch(String.valueOf(chromaCalibration.getBatch().getBatchNumber()));

        Gson gson = new Gson();
        // Parsed only to feed loadSenseValues; the calibration is kept whole as protobuf bytes
        // just below.
        JsonArray chromaDataArray = gson.fromJson(chromaCalibration.getDataJson(), JsonArray.class);

        setCalibrationData(chromaCalibration.toByteArray());

        loadSenseValues(chromaDataArray);
    }

    private static int compareCalibrations(@NonNull InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration a,
                                           @NonNull InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration b) {
        return Integer.compare(a.getPriority(), b.getPriority());
    }

    /**
     * Fills both sense triples from the calibration's trial array, whose entries carry redSense,
     * greenSense and blueSense. With five trials and version 2.0, primary comes from index 3 and
     * secondary from index 4; versions 1.1 to 1.3 take primary from index 3 and zeros for
     * secondary; 1.0 reads nothing and uses zeros for both. Any unlisted version takes the 2.0
     * path.
     */
    private void loadSenseValues(JsonArray chromaDataArray) {
        switch (version()) {
            case "1.0":
                setSecondarySense(new RealmList<>(0.0, 0.0, 0.0));
                setPrimarySense(new RealmList<>(0.0, 0.0, 0.0));
                break;
            default:
            case "2.0":
            case "2.1":
            case "3.0":
            case "3.01.00":
            case "4.0":
                // Index size - 2 needs at least two trials; Gson's JsonArray.get throws
                // IndexOutOfBoundsException on fewer.
                JsonObject trialObject = chromaDataArray.get(chromaDataArray.size() -1 - 1).getAsJsonObject();
                setPrimarySense(new RealmList<>(
                        (double) trialObject.get("redSense").getAsLong(),
                        (double) trialObject.get("greenSense").getAsLong(),
                        (double) trialObject.get("blueSense").getAsLong()));
                trialObject = chromaDataArray.get(chromaDataArray.size() - 1).getAsJsonObject();
                setSecondarySense(new RealmList<>(
                        (double) trialObject.get("redSense").getAsLong(),
                        (double) trialObject.get("greenSense").getAsLong(),
                        (double) trialObject.get("blueSense").getAsLong()));
                break;
            case "1.1":
            case "1.2":
            case "1.3":
                trialObject = chromaDataArray.get(chromaDataArray.size() - 1 - 1).getAsJsonObject();
                setPrimarySense(new RealmList<>(
                        (double) trialObject.get("redSense").getAsLong(),
                        (double) trialObject.get("greenSense").getAsLong(),
                        (double) trialObject.get("blueSense").getAsLong()));
                // Use zeros for secondary
                setSecondarySense(new RealmList<>(0.0, 0.0, 0.0));
                break;
        }
    }

    /**
     * Recomputes sense values from the stored calibration bytes, stamps the current time and
     * upserts this object inside the caller's transaction. The new timestamp is past the migration
     * cutoff, so migrateIfNeeded will not redo the record. InvalidProtocolBufferException is an
     * IOException, so a parse failure lands in the empty catch and nothing is written.
     */
    private void writeToRealm(Realm realm) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(calibrationData());

            Gson gson = new Gson();
            JsonArray chromaDataArray = gson.fromJson(calibration.getDataJson(), JsonArray.class);
            loadSenseValues(chromaDataArray);
            setTimestamp(System.currentTimeMillis());
            realm.insertOrUpdate(this);
        } catch (IOException ignored) {
        }
    }

    /**
     * Checks primary values, then secondary, and returns at the first one below zero; exactly 0.0
     * does not count.
     */
    private boolean hasNegativeSense() {
        for (Double primarySenseValue : primarySense()) {
            if (primarySenseValue < 0.0) return true;
        }

        for (Double secondarySenseValue : secondarySense()) {
            if (secondarySenseValue < 0.0) return true;
        }
        return false;
    }

    /**
     * Rewrites the record only when it is both older than the cutoff and holding a negative sense
     * value. It opens its own Realm with the default configuration, and try-with-resources closes
     * it after the transaction commits.
     */
    void migrateIfNeeded() {
        // Date counts years from 1900: the cutoff is 6 November 2019.
        if (timestamp() < new Date(2019 - 1900, 10, 6).getTime()
                && hasNegativeSense()) {
            try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
                realm.executeTransaction(t -> ChromaModuleInfo.this.writeToRealm(t));
            }
        }
    }

    @SuppressWarnings("unused")
    public String getBatch() {
        return batch();
    }

    public String batch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    @NonNull
    @SuppressWarnings("unused")
    public RealmList<Double> getSecondarySense() {
        return secondarySense();
    }

    public RealmList<Double> secondarySense() {
        return secondarySense;
    }

    public void setSecondarySense(RealmList<Double> sense) {
        this.secondarySense = sense;
    }

    @NonNull
    public RealmList<Double> getPrimarySense() {
        return primarySense();
    }

    public RealmList<Double> primarySense() {
        return primarySense;
    }

    public void setPrimarySense(RealmList<Double> sense) {
        this.primarySense = sense;
    }

    @SuppressWarnings("unused")
    public String getVersion() {
        return version();
    }

    public String version() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSerial() {
        return serial();
    }

    public String serial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the raw bytes set by setInfo; nothing here parses them.
     */
    public byte[] getInfoJson() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }

    /** The model package is stored under the serial it was downloaded for. */
    public String getModelFiles() {
        return serial;
    }

    public long getUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setUpdatedAt(long lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }

    public byte[] deviceData() {
        return deviceData;
    }

    public void setDeviceData(byte[] deviceData) {
        this.deviceData = deviceData;
    }

    /**
     * A JSON object is read in the neural-network format. A JSON array, or JSON from which Gson
     * yields null, is read as an array of nearest-neighbor samples. Returns null only when the
     * protobuf bytes fail to parse.
     */
    @Nullable
    ColorTransform parseAdjustmentMethod() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod adjustmentMethod =
                    InternalChromaDeviceMessage.ChromaDevice.AdjustmentMethod.parseFrom(adjustmentMethodData());
            Gson gson = new Gson();
            JsonElement data = gson.fromJson(adjustmentMethod.getAdjustmentMethodData(), JsonElement.class);
            // Arrays skip the object mapping, since Gson cannot bind a JSON array to
            // NeuralNetworkCorrector and would throw.
            ColorTransform transform = data != null && data.isJsonArray() ? null : gson.fromJson(data, NeuralNetworkCorrector.class);
            if (transform != null) return transform;

            // Re-parses the original string rather than data; reached for arrays and for null
            // data.
            NearestNeighborCorrector.LabSample[] labSamples =
                    gson.fromJson(adjustmentMethod.getAdjustmentMethodData(),
                            NearestNeighborCorrector.LabSample[].class);
            List<NearestNeighborCorrector.LabSample> labSampleList = new ArrayList<>();
            Collections.addAll(labSampleList, labSamples);
            return new NearestNeighborCorrector(labSampleList);

        } catch (InvalidProtocolBufferException e) {
            // A parse failure is only logged, and the method falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    public byte[] adjustmentMethodData() {
        return adjustmentMethodData;
    }

    public void setAdjustmentMethodData(byte[] protoAdjustmentMethod) {
        this.adjustmentMethodData = protoAdjustmentMethod;
    }

    public byte[] calibrationData() {
        return calibrationData;
    }

    public void setCalibrationData(byte[] proto) {
        calibrationData = proto;
    }

    public long timestamp() {
        return timestamp;
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    @NonNull
    double[][] parseCalColorSetReference() {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(calibrationData());

            // Registered for double[][] so the top-level fromJson call below goes through the
            // adapter instead of Gson's default array handling.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new XyzD50Deserializer())
                    .create();

            return gson.fromJson(calibration.getCalColorSetReferenceDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }

    }

    @NonNull
    double[][] parseSenseMatrix(int trialCount) {
        try {
            InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration calibration =
                    InternalChromaDeviceMessage.ChromaDevice.ChromaCalibration.parseFrom(calibrationData());

            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(double[][].class, new SenseArrayDeserializer(trialCount))
                    .create();

            return gson.fromJson(calibration.getDataJson(), double[][].class);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @NonNull
    public String toString() {
        return String.format(Locale.getDefault(), "serial=%s batch=%s model=%s", getSerial(), getBatch(), getVersion());
    }

    /**
     * Turns a JSON array of trial objects into a trialCount-by-3 matrix. With trialCount 4, a
     * six-entry array yields its first four trials and a two-entry array leaves rows 2 and 3 as
     * zeros. Values pass through getAsLong before being stored as doubles.
     */
    private static class SenseArrayDeserializer implements JsonDeserializer<double[][]> {

        private final int trialCount;

        private SenseArrayDeserializer(int trialCount) {
            this.trialCount = trialCount;
        }

        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonArray jsonArray = json.getAsJsonArray();
            double[][] out = new double[trialCount][3];
            int i = 0;
            for (JsonElement jsonElement : jsonArray) {
                if (i == trialCount) {
                    break;
                }
                out[i][0] = jsonElement.getAsJsonObject().get("redSense").getAsLong();
                out[i][1] = jsonElement.getAsJsonObject().get("greenSense").getAsLong();
                out[i][2] = jsonElement.getAsJsonObject().get("blueSense").getAsLong();
                i++;
            }
            return out;
        }
    }

    /**
     * Reads the xyz_d50 array of a JSON object into one row per set. Each row has three slots: a
     * shorter set leaves trailing zeros, a longer one throws ArrayIndexOutOfBoundsException.
     */
    private static class XyzD50Deserializer implements JsonDeserializer<double[][]> {

        @Override
        public double[][] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonArray xyzArray = json.getAsJsonObject().getAsJsonArray("xyz_d50");
            double[][] out = new double[xyzArray.size()][3];
            for (int i = 0; i < xyzArray.size(); i++) {
                JsonArray setArray = xyzArray.get(i).getAsJsonArray();
                for (int j = 0; j < setArray.size(); j++) {
                    out[i][j] = setArray.get(j).getAsDouble();
                }
            }
            return out;
        }
    }
}
