/*
 * Turns a raw instrument reading into calibrated Lab colors, with one scan class per calibration
 * scheme. Each constructor builds a correction matrix from the module's parsed reference set and
 * sense matrix, applies it to the reading, passes the result through adaptToReferenceWhite and
 * converts it to Lab. It then fills the inherited adjustedLab and adjustedLab10Degree, and appends
 * to batchedLabColors the unadjusted color, converted to D50 and labelled with the scan's batch.
 * The schemes differ in how the matrix is built, in their zero vector and sample counts, and, for
 * AnnBatchCalibration, in per-batch neural-network corrections read from the stored alignment.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.Lab;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;
import com.welnemex.util.MatrixUtil;

import io.realm.Realm;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Device specific color calibrations.
 */
abstract class ColorCalibrationModel {
    /**
     * The private constructor leaves only the nested classes to instantiate.
     */
    private ColorCalibrationModel() {}

        /** 24-patch calibration evaluated for the two degree observer. */
    public final static class Patch24DirectCalibration extends BluetoothColorScan {

        /**
         * Reference colors go through convertToCustomIlluminant, are trimmed with
         * MatrixUtil.submatrix using getSampleCount() (24) and 3, combined with the 24-sample
         * sense matrix in computeCorrectedXyz, and both results are transposed into chainMatrices.
         * The reading is corrected with that matrix, adapted with the flag true and read as D65
         * XYZ. Unlike Patch24Calibration, the main adjusted Lab always uses the two-degree
         * observer.
         */
        public Patch24DirectCalibration(@NonNull double[] rawColor,
                                        @NonNull ChromaModuleInfo moduleInfo) {
            super(rawColor, moduleInfo);

            double[][] rawCalColorSetReference = moduleInfo.parseCalColorSetReference();
            double[][] toXYZ = convertToCustomIlluminant(rawCalColorSetReference);

            double[][] refMatrix = MatrixUtil.submatrix(toXYZ, this.getSampleCount(), 3);
            double[][] senseMatrix = moduleInfo.parseSenseMatrix(24);
            double[][] combinedCorrectionMatrix = computeCorrectedXyz(senseMatrix, refMatrix);
            double[][] refTransposed = MatrixUtil.transpose(refMatrix);
            double[][] senseTransposed = MatrixUtil.transpose(combinedCorrectionMatrix);
            double[][] totalCorrection = chainMatrices(refTransposed, senseTransposed);

            double[] correctedRawColor = correctRawColor(rawColor, totalCorrection);
            double[] xyz = adaptToReferenceWhite(correctedRawColor[0], correctedRawColor[1],
                correctedRawColor[2], true);
            Lab lab = new XYZ(xyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            final ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
            adjustedLab = adjustment.adaptLab(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            batchedLabColors.add(new JsonBatchedLabColor(batch, lab.toLab(Illuminants.D50)));
        }

        @NonNull
        @Override
        protected double[] getZeroVector() {
            // Fixed for this class; Patch24Calibration switches between this vector and one with a
            // lower third value depending on the batch.
            return new double[] {0.98, 1.0, 0.93};
        }

        @Override
        protected int getSampleCount() {
            return 24;
        }

        @Override
        protected int getIlluminantIndex() {
            // Equal to the sample count here; only Patch51Calibration gives the two different
            // values.
            return 24;
        }
    }


    /** 24-patch calibration adapted to the requested observer. */
    public static class Patch24Calibration extends BluetoothColorScan {

        /**
         * Same pipeline as Patch24DirectCalibration; the only differences are that the observer
         * argument drives adjustedLab and that the zero vector depends on the batch.
         */
        public Patch24Calibration(@NonNull double[] rawColor, @NonNull Observer observer,
                                  @NonNull ChromaModuleInfo moduleInfo) {
            super(rawColor, moduleInfo);

            double[][] rawCalColorSetReference = moduleInfo.parseCalColorSetReference();
            double[][] toXYZ = convertToCustomIlluminant(rawCalColorSetReference);

            double[][] refMatrix = MatrixUtil.submatrix(toXYZ, this.getSampleCount(), 3);
            double[][] senseMatrix = moduleInfo.parseSenseMatrix(24);
            double[][] combinedCorrectionMatrix = computeCorrectedXyz(senseMatrix, refMatrix);
            double[][] refTransposed = MatrixUtil.transpose(refMatrix);
            double[][] senseTransposed = MatrixUtil.transpose(combinedCorrectionMatrix);
            double[][] totalCorrection = chainMatrices(refTransposed, senseTransposed);

            double[] correctedRawColor = correctRawColor(rawColor, totalCorrection);
            double[] xyz = adaptToReferenceWhite(correctedRawColor[0], correctedRawColor[1],
                    correctedRawColor[2], true);
            Lab lab = new XYZ(xyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            final ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
            adjustedLab = adjustment.adaptLab(lab, observer).toLab(Illuminants.D50);
            adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            batchedLabColors.add(new JsonBatchedLabColor(batch, lab.toLab(Illuminants.D50)));
        }

        @NonNull
        @Override
        protected double[] getZeroVector() {
            // Batches "20" and "21" get 0.93 as third value, every other batch 0.88; for example
            // "22" gives {0.98, 1.0, 0.88}. batch must be non-null for these equals calls.
            if (batch.equals("21") || batch.equals("20")) {
                return new double[] {0.98, 1.0, 0.93};
            }
            return new double[] {0.98, 1.0, 0.88};
        }

        @Override
        protected int getSampleCount() {
            return 24;
        }

        @Override
        protected int getIlluminantIndex() {
            return 24;
        }
    }


    public final static class Patch96Calibration extends BluetoothColorScan {
        /**
         * The parsed reference set goes straight into reverseCorrect with the 96-sample sense
         * matrix, with no illuminant conversion, trimming or chaining. The constructor is
         * protected, so only this package can create the class.
         */
        protected Patch96Calibration(@NonNull double[] rawColor,
                                     @NonNull ChromaModuleInfo moduleInfo) {
            super(rawColor, moduleInfo);
            // Despite its name this holds the parsed reference set, not a computed correction.
            final double[][] combinedCorrectionMatrix = moduleInfo.parseCalColorSetReference();
            double[] correctedRawColor = correctRawColor(rawColor,
                    reverseCorrect(moduleInfo.parseSenseMatrix(getSampleCount()), combinedCorrectionMatrix));
            final double[] xyz = adaptToReferenceWhite(correctedRawColor[0], correctedRawColor[1], correctedRawColor[2], true);
            final Lab lab = new XYZ(xyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            final ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
            adjustedLab = adjustment.adaptLab(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            batchedLabColors.add(new JsonBatchedLabColor(batch, lab.toLab(Illuminants.D50)));
        }

        @NonNull
        @Override
        protected double[] correctRawColor(@NonNull double[] rawColor, @NonNull double[][] correctionMatrix) {
            // Replaces the inherited correction with MatrixUtil.multiplyMatrixVector, matrix
            // first; the constructor's correctRawColor call reaches this override.
            return MatrixUtil.multiplyMatrixVector(correctionMatrix, rawColor);
        }

        @NonNull
        @Override
        protected double[] getZeroVector() {
            return new double[] {0.96, 1.0, 0.92};
        }

        @Override
        protected int getSampleCount() {
            return 96;
        }

        @Override
        protected int getIlluminantIndex() {
            return 96;
        }
    }


    /**
     * 51-patch calibration, evaluated against the D50 illuminant.
     */
    public final static class Patch51Calibration extends BluetoothColorScan {
        /**
         * Unlike the 24-patch classes, computeCorrectedXyz sees every converted reference row, and
         * only afterwards are both matrices trimmed to getIlluminantIndex() rows (24) with all
         * their columns. The sense matrix is parsed for 51 samples.
         */
        public Patch51Calibration(@NonNull double[] rawColor,
                                  @NonNull ChromaModuleInfo moduleInfo) {
            super(rawColor, moduleInfo);

            double[][] rawCalColorSetReference = moduleInfo.parseCalColorSetReference();
            double[][] toXYZ = convertToCustomIlluminant(rawCalColorSetReference);

            double[][] refMatrix = toXYZ;
            double[][] senseMatrix = moduleInfo.parseSenseMatrix(this.getSampleCount());
            double[][] combinedCorrectionMatrix = computeCorrectedXyz(senseMatrix, refMatrix);
            double[][] refTransposed = MatrixUtil.transpose(MatrixUtil.submatrix(refMatrix, getIlluminantIndex(), refMatrix[0].length));
            double[][] senseTransposed = MatrixUtil.transpose(MatrixUtil.submatrix(combinedCorrectionMatrix, getIlluminantIndex(), combinedCorrectionMatrix[0].length));
            double[][] totalCorrection = chainMatrices(refTransposed, senseTransposed);

            double[] correctedRawColor = correctRawColor(rawColor, totalCorrection);
            // Passes false and reads the result as D50 XYZ, where every other class here passes
            // true and uses D65.
            double[] xyz = adaptToReferenceWhite(correctedRawColor[0], correctedRawColor[1],
                    correctedRawColor[2], false);
            Lab lab = new XYZ(xyz, Illuminants.D50, Observer.TWO_DEGREE).toLab();
            final ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
            adjustedLab = adjustment.adaptLab(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);

            batchedLabColors.add(new JsonBatchedLabColor(batch, lab.toLab(Illuminants.D50)));
        }

        @NonNull
        @Override
        protected double[] getZeroVector() {
            return new double[] {0.988754, 1.0, 0.7768643664821};
        }

        @Override
        protected int getSampleCount() {
            return 51;
        }

        @Override
        protected int getIlluminantIndex() {
            // 24, not 51: this is the row count given to both trims in the constructor.
            return 24;
        }
    }

    /**
     * Neural network corrections loaded for the module's batch.
     *
     */
    public static class AnnBatchCalibration extends BluetoothColorScan {
        /**
         * Row count of the parsed reference set; it serves as both sample count and illuminant
         * index, so these vary with each module's data.
         */
        private final int rowCount;

        /**
         * Builds the matrix as Patch96Calibration does, from reverseCorrect on the sense matrix
         * and raw reference, then lets loadAnnCorrections set the adjusted values and the batch
         * list before the unadjusted color is appended last.
         */
        public AnnBatchCalibration(@NonNull double[] rawColor, @NonNull Observer observer,
                                   @NonNull ChromaModuleInfo moduleInfo) {
            super(rawColor, moduleInfo);

            final double[][] rawCalColorSetReference = moduleInfo.parseCalColorSetReference();
            // Assigned before the next line, which reads it through getSampleCount.
            rowCount = rawCalColorSetReference.length;

            final double[][] senseMatrix = moduleInfo.parseSenseMatrix(this.getSampleCount());
            double[][] combinedCorrectionMatrix = reverseCorrect(senseMatrix, rawCalColorSetReference);
            double[] correctedRawColor = correctRawColor(rawColor, combinedCorrectionMatrix);
            double[] xyz = adaptToReferenceWhite(correctedRawColor[0], correctedRawColor[1],
                    correctedRawColor[2], true);
            Lab lab = new XYZ(xyz, Illuminants.D65, Observer.TWO_DEGREE).toLab();

            loadAnnCorrections(moduleInfo, lab, observer);
            batchedLabColors.add(new JsonBatchedLabColor(batch, lab.toLab(Illuminants.D50)));
        }

        /**
         * Reads the alignment stored for the module's batch. Its uANN part gives one corrected
         * color per integer key, and its aANN part, applied to key 95's corrected color, gives the
         * adjusted values.
         */
        private void loadAnnCorrections(@NonNull ChromaModuleInfo moduleInfo,
                                        Lab lab, @NonNull Observer observer) {
            Gson gson = new Gson();
            Lab lab95Correction = null;
            final JsonObject unificationRoot;
            final String[] priorities;
            try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
                // The stored alignment for the module's batch. Its JSON and priorities are read
                // before the Realm closes, because managed objects are unusable afterwards.
                final AlignmentUnification alignmentUnification = realm.where(AlignmentUnification.class)
                        .equalTo("key", moduleInfo.getBatch())
                        .findFirst();
                // Without one, only the module's own adjustment method applies.
                if (alignmentUnification == null) {
                    ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
                    adjustedLab = adjustment.adaptLab(lab, observer).toLab(Illuminants.D50);
                    adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                    return;
                }
                unificationRoot = alignmentUnification.getJson();
                priorities = alignmentUnification.getPriorities();
            }

            // Gathered here first so the priority order can be applied when they move into
            // batchedLabColors.
            final List<BatchedLabColor> batchCorrections = new LinkedList<>();

            // Entries are looked up by this scan's batch: a batch without one gets no uANN
            // corrections.
            if (unificationRoot.has("uANN") && unificationRoot.getAsJsonObject("uANN").has(batch)) {
                JsonObject uAnns = unificationRoot.getAsJsonObject("uANN");
                // Map keys are integers, and each key becomes the batch label of its corrected
                // color.
                JsonElement uAnnJson = uAnns.get(batch);
                // The type token carries the full HashMap type for Gson, which converts the JSON
                // object's string keys to Integer.
                Map<Integer, NeuralNetworkCorrector> uAnnCorrectors =
                        gson.fromJson(uAnnJson, new ColorMapTypeToken(this).getType());

                // HashMap iteration order is unspecified, so batchCorrections has no set order
                // until the priorities below reorder it.
                for (Map.Entry<Integer, NeuralNetworkCorrector> uAnnCorrector
                        : uAnnCorrectors.entrySet()) {
                    // Each uANN correction uses the two-degree observer, whatever observer was
                    // passed in.
                    final Lab corrected = uAnnCorrector.getValue().adaptLab(lab, Observer.TWO_DEGREE);
                    batchCorrections.add(new JsonBatchedLabColor(uAnnCorrector.getKey().toString(),
                            corrected.toLab(Illuminants.D50)));

                    // Integer equals against the boxed 95 compares values, so the JSON key "95"
                    // matches here.
                    if (uAnnCorrector.getKey().equals(95)) {
                        lab95Correction = corrected;
                    }
                }
            }

            // Order batch corrections by the stored priorities
            for (String priority: priorities) {
                // A priority listed twice appends its correction twice, and a correction named in
                // no priority waits for the pass below. Example: priorities [95, 12] with keys 12,
                // 40 and 95 give 95, then 12.
                for (BatchedLabColor batchedLabColor: batchCorrections) {
                    if (priority.equals(batchedLabColor.getBatch())) {
                        batchedLabColors.addLast(batchedLabColor);
                    }
                }
            }
            // Runs only when the counts differ; it appends, in map order, each correction whose
            // label is not yet listed, so in the example 40 follows 12.
            if (batchedLabColors.size() != batchCorrections.size()) {
                for (BatchedLabColor batchedLabColor: batchCorrections) {
                    boolean contains = false;
                    for (BatchedLabColor requiredBatch: batchedLabColors) {
                        if (requiredBatch.getBatch().equals(batchedLabColor.getBatch())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        batchedLabColors.addLast(batchedLabColor);
                    }
                }
            }

            // Without an aANN object neither adjusted value is assigned in this method.
            if(unificationRoot.has("aANN")) {
                JsonObject aANN = unificationRoot.getAsJsonObject("aANN");
                // Only the aANN entry under "95" is read, pairing with the uANN key 95 saved
                // above.
                NeuralNetworkCorrector aAnnCorrector = gson.fromJson(aANN.get("95"), NeuralNetworkCorrector.class);
                // With no key-95 uANN correction, the module's own adjustment method is used, as
                // when no alignment is stored.
                if (lab95Correction == null) {
                    ColorTransform adjustment = moduleInfo.parseAdjustmentMethod();
                    adjustedLab = adjustment.adaptLab(lab, observer).toLab(Illuminants.D50);
                    adjustedLab10Degree = adjustment.adaptLab(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                } else {
                    adjustedLab = aAnnCorrector.adaptLab(lab95Correction, observer).toLab(Illuminants.D50);
                    adjustedLab10Degree = aAnnCorrector.adaptLab(lab95Correction, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                }
            }
        }

        @NonNull
        @Override
        protected double[] correctRawColor(@NonNull double[] rawColor, @NonNull double[][] correctionMatrix) {
            // Same direct multiplication as in Patch96Calibration; the constructor's
            // correctRawColor call reaches this override.
            return MatrixUtil.multiplyMatrixVector(correctionMatrix, rawColor);
        }

        @NonNull
        @Override
        protected double[] getZeroVector() {
            return new double[] {0.974, 1.0, 1.082};
        }

        @Override
        protected int getSampleCount() {
            // Returns 0 until the constructor assigns rowCount, including during the super
            // constructor call.
            return rowCount;
        }

        @Override
        protected int getIlluminantIndex() {
            return rowCount;
        }
    }
}
