package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * DeviceConnectionListener extends this with state changes. Ready means scans and calibration may
 * start.
 */
@Keep
public interface OnDeviceReadyListener {

    /**
     * Invoked when a device is ready for scans.
     *
     * @param colorInstrument the color instrument that provided this callback
     */
    @UiThread
    void onDeviceReady(@NonNull ColorInstrument colorInstrument);
}
