/*
 * Keeps the version bytes and formats them on request.
 */
package com.welnemex.therma.events.web;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Locale;

/**
 * FIRMWARE_VERSION read. Layout: byte 0 major, byte 1 minor, shown as "XX.XX".
 */
public class FirmwareReadEvent {
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public FirmwareReadEvent(byte[] value, BluetoothDevice bluetoothDevice) {
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getFirmwareText(Context context) {
        // Each byte is read unsigned and padded to two digits: {1, 5} gives "01.05"; Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%02d.%02d", value[0] & 0xFF, value[1] & 0xFF);
    }
}
