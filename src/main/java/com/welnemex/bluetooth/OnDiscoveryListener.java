package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Gets the list gathered during the scan window, reordered by signal strength. The list may be
 * empty.
 */
@Keep
public interface OnDiscoveryListener {

    /**
     * Invoked when device discovery has finished.
     * @param devices the discovered devices
     */
    void onDiscoveryComplete(@NonNull List<BluetoothDevice> devices);
}
