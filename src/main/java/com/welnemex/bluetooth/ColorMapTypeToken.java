/*
 * Gson type token for a HashMap from Integer keys to NeuralNetworkCorrector values;
 * AnnBatchCalibration uses it to read its uANN entries.
 */
package com.welnemex.bluetooth;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class ColorMapTypeToken extends TypeToken<HashMap<Integer, NeuralNetworkCorrector>> {
    final ColorCalibrationModel.AnnBatchCalibration calibration;

    ColorMapTypeToken(ColorCalibrationModel.AnnBatchCalibration calibration) {
        this.calibration = calibration;
    }
}
