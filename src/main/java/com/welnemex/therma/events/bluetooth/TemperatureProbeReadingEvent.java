/*
 * Carries one probe reading and decodes its temperature on demand.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A Therma TEMPERATURE_PROBE notification or read, PREVIOUS_READING with type 'P',
 * or the button's payload with mode 3. Layout (shared by all of these, ThermaGattCallback reads
 * byte 4): bytes 0-3 the temperature in the device's scale as a 32-bit float, big-endian; byte 4
 * the type or button mode.
 */
public class TemperatureProbeReadingEvent {
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;
    private final boolean fromButton;

    public TemperatureProbeReadingEvent(byte[] value, BluetoothDevice bluetoothDevice, boolean fromButton) {
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
        this.fromButton = fromButton;
    }

    public float getTemperature() {
        // Bytes 42 28 00 00 give 42.0; byte 4 and fromButton are not read here.
        return ByteBuffer.wrap(value).getFloat(0);
    }
}
