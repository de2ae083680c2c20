/*
 * Turns a raw calibration characteristic value into an array of floats, one per big-endian 16-bit
 * word, and pairs it with the device the value came from.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrationSenseValueEvent {
    private final BluetoothDevice bluetoothDevice;
    private float[] senseValues;

    public CalibrationSenseValueEvent(BluetoothDevice bluetoothDevice, byte[] rawValue) {
        this.bluetoothDevice = bluetoothDevice;
        // A failed first read leaves the characteristic without a value: it reads as empty.
        if (rawValue == null) rawValue = new byte[0];
        ByteBuffer dataBuff = ByteBuffer.wrap(rawValue, 0, rawValue.length).order(ByteOrder.BIG_ENDIAN);
        // Each value takes two bytes, and an odd trailing byte is ignored, so 5 bytes give 2
        // values.
        senseValues = new float[rawValue.length / 2];
        for (int i = 0; i < senseValues.length; ++i) {
            //sense value scaled from 0.2 to 1.2
            senseValues[i] = 0.2f + (float) dataBuff.getChar() / (float) Character.MAX_VALUE;
        }
    }

    @NonNull
    public float[] getSenseValues() {
        return senseValues;
    }

    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
