/*
 * Empty DeviceConnectionListener implementation: both callbacks do nothing, so state changes and
 * ready instruments delivered to it are ignored.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

class DeviceConnectionAdapter implements DeviceConnectionListener {
    final ConnectionManager connectionManager;

    DeviceConnectionAdapter(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onStateChange(int previousState, int newState, Object source) {
    }

    @Override
    public void onDeviceReady(@NonNull ColorInstrument colorInstrument) {
    }
}
