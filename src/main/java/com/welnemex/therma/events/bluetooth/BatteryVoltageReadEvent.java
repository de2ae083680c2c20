/*
 * Carries the raw voltage bytes and decodes the float each time it is asked.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * BATTERY read. Layout: the voltage in volts as a 32-bit float, big-endian like the other values
 * (CalibrationSenseValueEvent), in bytes 0-3.
 */
public class BatteryVoltageReadEvent {
    private final byte[] value;
    private final BluetoothDevice device;
    private final int deviceType;

    public BatteryVoltageReadEvent(byte[] value, BluetoothDevice device, int deviceType) {
        this.value = value;
        this.device = device;
        this.deviceType = deviceType;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public double getVoltage() {
        // Bytes 40 70 00 00 give 3.75; an array shorter than 4 bytes throws
        // IndexOutOfBoundsException.
        return ByteBuffer.wrap(value).getFloat(0);
    }
}
