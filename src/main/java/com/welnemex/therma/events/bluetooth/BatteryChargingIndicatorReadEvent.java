/*
 * Carries the raw charging-status bytes and decodes the two flag bits on demand.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * STATUS_CHARGING read. Layout: byte 0 holds flags, bit 0 charging, bit 1 charging complete.
 */
public class BatteryChargingIndicatorReadEvent {
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public BatteryChargingIndicatorReadEvent(byte[] value, BluetoothDevice bluetoothDevice) {
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isCharging() {
        // A byte of 0x03 makes both getters true; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return (value[0] & 0x01) != 0;
    }

    public boolean isChargingComplete() {
        return (value[0] & 0x02) != 0;
    }
}
