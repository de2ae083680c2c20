/*
 * Carries the device and its serial bytes; no getters are given here.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * SERIAL read, unparsed.
 */
public class SerialReadEvent {
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public SerialReadEvent(byte[] value, BluetoothDevice bluetoothDevice) {
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }
}
