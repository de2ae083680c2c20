/*
 * Names the device and the characteristic whose notification signalled the press; the UUID has no
 * getter here.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A button press; the UUID names the button (for the Therma, the reading it selected).
 */
public class ButtonPressedEvent {
    private final BluetoothDevice bluetoothDevice;
    private final String characteristicUuid;

    public ButtonPressedEvent(BluetoothDevice bluetoothDevice, String characteristicUuid) {
        this.bluetoothDevice = bluetoothDevice;
        this.characteristicUuid = characteristicUuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
