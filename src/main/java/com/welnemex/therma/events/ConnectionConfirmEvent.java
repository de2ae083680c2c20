/*
 * Records which device confirmed and its device type.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The device accepted the connection-confirm write.
 */
public class ConnectionConfirmEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int deviceType;

    public ConnectionConfirmEvent(BluetoothDevice bluetoothDevice, int deviceType) {
        this.bluetoothDevice = bluetoothDevice;
        this.deviceType = deviceType;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns the type given to the constructor, unchanged.
     */
    public int getVariableDeviceType() {
        return deviceType;
    }
}
