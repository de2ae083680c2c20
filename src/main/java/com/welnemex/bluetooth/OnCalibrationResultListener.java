package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

/**
 * Reports whether calibration from setCalibrationScans succeeded. Invoked on the UI thread.
 */
@Keep
public interface OnCalibrationResultListener {
    /**
     * Callback for the color instrument calibration result.
     * @param instrument the color instrument
     * @param hasSucceeded true if calibration was a success
     */
    @UiThread
    void onCalibrationResult(ColorInstrument instrument, @Nullable boolean hasSucceeded);
}
