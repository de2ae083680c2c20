package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * An interface notified when a battery level capture has succeeded.
 * This interface is notified on the UI thread
 */
@Keep
public interface OnBatteryLevelCaptureListener {

    /**
     * Called on a battery capture success.
     *
     * @param colorInstrument the color instrument that generated this callback
     * @param level The level of the battery charge
     * @param voltage The voltage of the battery charge.
     */
    @UiThread
    void onBatteryLevel(@NonNull ColorInstrument colorInstrument, int level, double voltage);
}
