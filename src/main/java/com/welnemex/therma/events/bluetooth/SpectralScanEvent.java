/*
 * Keeps the raw packet and decodes its header and floats on each call.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * A SPECTRAL_SCAN indication, one packet of a spectral scan: byte 0 is the packet's index, byte 1
 * the scan's packet count, then big-endian 32-bit floats, the scan's values in wavelength order.
 */
public class SpectralScanEvent {
    private final String characteristicUuid;
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public SpectralScanEvent(String characteristicUuid, byte[] value, BluetoothDevice bluetoothDevice) {
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getPacketIndex() {
        // Masked to 0–255, so a header byte of 0x80 is index 128, not -128.
        return value[0] & 0xFF;
    }

    public int getPacketCount() {
        return value[1] & 0xFF;
    }

    public float[] getValues() {
        // The float view starts after the two header bytes; 42 bytes give 10 values, and a
        // trailing partial float is dropped.
        FloatBuffer floats = ByteBuffer.wrap(value, 2, value.length - 2).asFloatBuffer();
        float[] values = new float[floats.remaining()];
        floats.get(values);
        return values;
    }
}
