package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * Carries one RSSI reading for a device, as the value was passed in.
 */
public class SignalStrengthReadEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }
}
