package com.welnemex.color;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.CalibrationLoader;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.search.ColorSearchTerm;

import java.util.Map;

@Keep
public interface ColorScan extends ColorSearchTerm, Colorable {
    /** 
     * Creates a ColorScan from JSON.
     * 
     * @param colorString A JSON Object that was serialized as a string.
     * 
     * @return ColorScan that was generated from passed JSON.
     * */
    public static ColorScan create(
        String colorString
    ) {
        // Text that is not a JSON object makes this throw.
        JsonObject obj = new Gson().fromJson(colorString, JsonObject.class);
        // Only a "model" of "11.0", in any letter case, selects SpectroScan. A missing key or any
        // other value gives ColorScanData.
        if (
            obj.has("model")
            && obj.get("model").getAsString().equalsIgnoreCase("11.0")
        ) {
            return new SpectroScan(obj);
        } else {
            return new ColorScanData(obj);
        }
    }

    /**
     * Calculates the adjusted lab values of ColorScan.
     * 
     * @param observer Observer Angle to use for calculations.
     * @param illuminant Illuminant to use for calculations.
     * 
     * @return The LAB values of the color scan.
     * */
    @NonNull
    public LabColor getAdjustedLabColor(
        Illuminants illuminant,
        Observer observer
    );

    /**
     * Create calibrated LAB values from a ColorScan.
     *
     * @param serial Serial number of the Colorimeter that scanned ColorScan.
     * @param rawColor Raw Data points from the scan taken by the Colorimeter.
     * @param colorScanListener A listener used to get the calculated ColorScan.
     * @param onErrorListener A lister used to get any errors caused during the operation.
     * */
    public static void calculate(
        @NonNull String serial,
        @Nullable String model,
        @NonNull double[] rawColor,
        @NonNull CalibrationLoader.ColorScanListener colorScanListener,
        @NonNull OnErrorListener onErrorListener
    ) {
        // The result and any error arrive through the listeners rather than a return value.
        // Callers must not expect the scan to be ready when this returns.
        CalibrationLoader.calibrate(
            serial,
            model,
            rawColor,
            colorScanListener,
            onErrorListener
        );
    }

    @NonNull
    public String getModel();
    public double[] getRawColor();

    /**
     * Gets a Map with all the properties of ColorScan.
     *
     * @return Map with all the properties of this ColorScan.
     * */
    public Map<String, Object> toMap();

    /**
     * Callers must handle a null return.
     */
    @Nullable
    public SpectralCurve getSpectralCurve();
}
