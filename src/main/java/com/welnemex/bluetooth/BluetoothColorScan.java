/*
 * Holds one color reading taken over Bluetooth: the calibrated raw triple, the module's batch,
 * version and serial, and Lab results that other code stores in the protected fields.
 * getAdjustedLabColor, toColor, toHex and toMap read adjustedLab and adjustedLab10Degree, which
 * this class never assigns, so those fields must be set before these calls. The correction helpers
 * work as a chain. computeCorrectedXyz records the white point from reference row 18 and applies a
 * second-order channel correction, and reverseCorrect and chainMatrices fit a 3×3 matrix by least
 * squares. correctRawColor scales a reading by the same white point, repeats the channel
 * correction and applies a given matrix. getSampleCount, getIlluminantIndex and getZeroVector are
 * overridable hooks that return zero values here.
 */
package com.welnemex.bluetooth;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;
import com.welnemex.util.MatrixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class BluetoothColorScan implements ColorScan {
    protected final String batch;
    protected final String model;
    protected final String serial;
    /**
     * The constructor's array is stored as given, and the same array is returned by getRawColor
     * and put into toMap.
     */
    private final double[] rawColor;
    protected LabColor adjustedLab;
    protected LabColor adjustedLab10Degree;
    /**
     * Starts empty and is only read in this class: getBatchedLabColors filters it and toMap
     * exports every entry.
     */
    protected final LinkedList<BatchedLabColor> batchedLabColors;
    /**
     * All zeros until computeCorrectedXyz replaces it with reference row 18; correctRawColor
     * divides by it, so calling that first gives infinite or NaN channels.
     */
    @NonNull
    protected double[] whitePoint = new double[3];

    BluetoothColorScan(@NonNull double[] calibratedRawColorValues, @NonNull ChromaModuleInfo chromaModuleInfo) {
        this.rawColor = calibratedRawColorValues;
        this.batch    = chromaModuleInfo.getBatch();
        this.model    = chromaModuleInfo.getVersion();
        this.serial   = chromaModuleInfo.getSerial();
        this.batchedLabColors = new LinkedList<>();
    }

    @NonNull
    public String getBatch() {
        return batch;
    }

    @Nullable
    @Override
    public List<BatchedLabColor> getBatchedLabColors(@NonNull Illuminants illuminant, @NonNull Observer observer) {
        if (observer == Observer.TEN_DEGREE)  // no batched colors for the 10-degree observer
            return new ArrayList<>();

        // Keeps only entries whose illuminant and observer both equal the request; an empty store
        // gives an empty list, not null.
        return StreamSupport.stream(batchedLabColors)
                .filter(color -> matchesBatch(illuminant, observer, color))
                .collect(Collectors.toList());
    }

    private static boolean matchesBatch(@NonNull Illuminants illuminant, @NonNull Observer observer, BatchedLabColor color) {
        return Objects.equals(color.getIlluminant(), illuminant) &&
                Objects.equals(color.getObserverAngle(), observer);
    }

    @Override
    @NonNull
    public LabColor getAdjustedLabColor() {
        return this.adjustedLab;
    }

    @Override
    @NonNull
    public LabColor getAdjustedLabColor(@NonNull Illuminants illuminant, @NonNull Observer observer) {
        LabColor labColor;
        // TEN_DEGREE selects the 10-degree result and every other observer uses adjustedLab; the
        // chosen color is then converted by toLab to the requested illuminant.
        switch (observer) {
            case TEN_DEGREE:
                labColor = this.adjustedLab10Degree;
                break;

            default:
                labColor = this.adjustedLab;
        }

        return labColor.toLab(illuminant);
    }

    @Override
    @NonNull
    public String getModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        return this.rawColor;
    }

    @Nullable
    @Override
    public SpectralCurve getSpectralCurve() {
        // No spectral data is kept in this class, so callers must handle null.
        return null;
    }

    @ColorInt
    @Override
    public int toColor() {
        return this.adjustedLab.toColor();
    }

    @NonNull
    @Override
    public String toHex() {
        return this.adjustedLab.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("model", this.model);
        map.put("batch", this.batch);
        map.put("serial", this.serial);
        // Stores the rawColor array itself rather than a converted list.
        map.put("raw_color", this.rawColor);
        map.put("adjusted_lab_10_degree", this.adjustedLab10Degree.toMap());
        map.put("adjusted_lab", this.adjustedLab.toMap());

        List<Map<String, Object>> batchedLabColorList = new ArrayList<>();
        for (BatchedLabColor color : batchedLabColors) {
            Map<String, Object> batchedLabMap = new HashMap<>();
            batchedLabMap.put("batch", color.getBatch());
            // Each batched color is expressed under its own illuminant, not a requested one, and
            // is paired with its batch.
            batchedLabMap.put("lab", color.toLab(color.getIlluminant()).toMap());

            batchedLabColorList.add(batchedLabMap);
        }
        map.put("batched_labs", batchedLabColorList);
        return map;
    }

    @NonNull
    static double[][] chainMatrices(@NonNull double[][] correctedXyz, @NonNull double[][] expectedData) {
        // With C and E both 3×n, this builds C·Eᵀ and E·Eᵀ and multiplies the first by the
        // inverted second, giving the least-squares 3×3 matrix M for which M·E is closest to C;
        // invert's return value is ignored, so the product relies on act_expT holding the inverse
        // afterwards.
        double[][] expT = MatrixUtil.transpose(expectedData);
        double[][] cAct_expT = MatrixUtil.multiplyMatrices(correctedXyz, expT);
        double[][] act_expT = MatrixUtil.multiplyMatrices(expectedData, expT);
        MatrixUtil.invert(act_expT);
        return MatrixUtil.multiplyMatrices(cAct_expT, act_expT);
    }

    /**
     * Number of reference tiles; with 0, computeCorrectedXyz loops over nothing and returns empty
     * arrays.
     */
    protected int getSampleCount() {
        return 0;
    }

    @NonNull
    protected double[] correctRawColor(@NonNull double[] raw, @NonNull double[][] correctionMatrix) {
        double[] scaledRaw = new double[3];

        // Scales each channel so the white point reads 100; for example, raw 50 against a white of
        // 100 stays 50, and against a white of 200 becomes 25.
        scaledRaw[0] = raw[0] * 100.0 / this.whitePoint[0];
        scaledRaw[1] = raw[1] * 100.0 / this.whitePoint[1];
        scaledRaw[2] = raw[2] * 100.0 / this.whitePoint[2];

        // Same second-order correction as computeCorrectedXyz, so readings and references are
        // treated alike; with X = Y = 50, correctedX = 50 − 3.75 + 1.75 = 48, while Y passes
        // through unchanged.
        double correctedX = scaledRaw[0] - scaledRaw[0] * 0.0015 * scaledRaw[0] - scaledRaw[0] * -7.0E-4 * scaledRaw[1];
        double correctedZ = scaledRaw[2] - scaledRaw[2] * 0.0016 * scaledRaw[2] - scaledRaw[1] * -0.0012 * scaledRaw[0];

        final double[] corrected = new double[]{correctedX, scaledRaw[1], correctedZ};
        // correctionMatrix must be 3×3 to map the corrected triple.
        return MatrixUtil.multiplyMatrixVector(correctionMatrix, corrected);
    }

    @NonNull
    double[][] convertToCustomIlluminant(@NonNull double[][] xyz) {
        // Converts the rows from D50 using the illuminant index and zero-vector hooks, both of
        // which are fixed in this class.
        return XYZ.d50XYZ2CustomIlluminant(xyz, this.getIlluminantIndex(), this.getZeroVector());
    }

    @NonNull
    @SuppressWarnings("WeakerAccess")
    protected double[] adaptToReferenceWhite(double x, double y, double z, boolean isD65) {
        // Returns XYZ. The input is carried from the white given by getZeroVector to the
        // D50 or D65 reference white with the Bradford matrices. diag divides by each LMS
        // component of that white, so all three must be nonzero.
        double[] whiteRefVec = !isD65 ? new double[]{0.96422, 1.0, 0.82521} : new double[]{0.95047, 1.0, 1.08883};
        double[] zeroVec = this.getZeroVector();

        double[][] XYZTOLMS_TRANSFORM_MATRIX = new double[][]{{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        double[][] LMSTOXYZ_TRANSFORM_MATRIX = new double[][]{{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

        double[] lmsZero = MatrixUtil.multiplyMatrixVector(XYZTOLMS_TRANSFORM_MATRIX, zeroVec);
        double[] lmsWhiteRef = MatrixUtil.multiplyMatrixVector(XYZTOLMS_TRANSFORM_MATRIX, whiteRefVec);
        double[][] diag = new double[][]{{lmsWhiteRef[0] / lmsZero[0], 0, 0}, {0, lmsWhiteRef[1] / lmsZero[1], 0}, {0, 0, lmsWhiteRef[2] / lmsZero[2]}};

        // The combined matrix is LMS→XYZ · diag · XYZ→LMS, so the input is scaled per cone by the
        // ratio of the reference white to the source white before returning to XYZ.
        double[][] result = MatrixUtil.multiplyMatrices(LMSTOXYZ_TRANSFORM_MATRIX, diag);
        result = MatrixUtil.multiplyMatrices(result, XYZTOLMS_TRANSFORM_MATRIX);
        return MatrixUtil.multiplyMatrixVector(result, new double[]{x, y, z});
    }

    @NonNull
    @SuppressWarnings("SameReturnValue")
    protected double[] getZeroVector() {
        return new double[]{0, 0, 0};
    }

    @NonNull
    @SuppressWarnings("ManualArrayCopy")
    protected double[][] computeCorrectedXyz(double[][] referenceData, double[][] sensorData) {
        // All three sizes come from getSampleCount, so referenceData needs at least that many rows
        // plus a row 18 for the white point.
        int tiles = this.getSampleCount();

        double[][] adjustedReferenceData = new double[this.getSampleCount()][3];
        double[][] correctedXyz = new double[getSampleCount()][3];
        // Replaces the shared whitePoint that correctRawColor later reads, so this must run before
        // readings are corrected.
        this.whitePoint = new double[]{referenceData[18][0], referenceData[18][1], referenceData[18][2]};

        // Scale XYZ channels of the reference data relative to the white point
        for (int i = 0; i < tiles; i++) {
            adjustedReferenceData[i][0] = referenceData[i][0] * 100 / this.whitePoint[0];
            adjustedReferenceData[i][1] = referenceData[i][1] * 100 / this.whitePoint[1];
            adjustedReferenceData[i][2] = referenceData[i][2] * 100 / this.whitePoint[2];
        }

        // Apply the second-order channel correction
        for (int i = 0; i < getSampleCount(); i++) {
            double gammaX = adjustedReferenceData[i][0] - adjustedReferenceData[i][0] * 0.0015 * adjustedReferenceData[i][0] - adjustedReferenceData[i][0] * -7.0E-4 * adjustedReferenceData[i][1];
            double gammaZ = adjustedReferenceData[i][2] - adjustedReferenceData[i][2] * 0.0016 * adjustedReferenceData[i][2] - adjustedReferenceData[i][1] * -0.0012 * adjustedReferenceData[i][0];

            // Y is kept as scaled; only X and Z get the quadratic terms.
            correctedXyz[i] = new double[]{gammaX, adjustedReferenceData[i][1], gammaZ};
        }

        return correctedXyz;
    }

    protected int getIlluminantIndex() {
        return 0;
    }

    /**
     * Converts the raw n×3 rows to the custom illuminant, transposes both sets to 3×n and fits the
     * matrix that maps the reference values onto the converted raw values.
     */
    double[][] reverseCorrect(@NonNull double[][] reference, double[][] raw) {
        double[][] refT = MatrixUtil.transpose(reference);
        double[][] converted2Illuminant = this.convertToCustomIlluminant(raw);
        double[][] ref_transposed_converted_illuminant = MatrixUtil.transpose(converted2Illuminant);
        return chainMatrices(ref_transposed_converted_illuminant, refT);
    }

}
