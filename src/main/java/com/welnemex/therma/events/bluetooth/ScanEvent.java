/*
 * Wraps the scan bytes once and decodes each channel on demand.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * COLOR_SCAN read. Layout: the raw x, y and z counts as unsigned 16-bit big-endian values in bytes
 * 0-5, as CalibrationSenseValueEvent reads its values.
 */
public class ScanEvent {
    private final ByteBuffer value;
    private final BluetoothDevice bluetoothDevice;

    public ScanEvent(byte[] value, BluetoothDevice bluetoothDevice) {
        this.value = ByteBuffer.wrap(value);
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getX() {
        // getChar reads 16 bits unsigned, so FF FF gives 65535 rather than -1; absolute indexes
        // leave the buffer's position unchanged.
        return value.getChar(0);
    }

    public int getY() {
        return value.getChar(2);
    }

    public int getZ() {
        return value.getChar(4);
    }
}
