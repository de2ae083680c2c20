package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * BaseColorInstrument calls this on state 0 for its own device address, then stops receiving
 * events.
 */
@Keep
public interface OnDisconnectListener {

    /**
     * Called on the UI thread when the remote device being listened for disconnects.
     * @param device the device that disconnected
     */
    @UiThread
    void onDisconnect(@NonNull BluetoothDevice device);
}
