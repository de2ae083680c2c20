/*
 * Carries an error notification's device and raw bytes; no getters are given here.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * An error code a Spectro notified, unparsed.
 */
public class BluetoothErrorCodeEvent {
    private final BluetoothDevice bluetoothDevice;
    private final byte[] value;

    public BluetoothErrorCodeEvent(BluetoothDevice bluetoothDevice, byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        this.value = value;
    }
}
