/*
 * Holds the scale bytes.
 */
package com.welnemex.therma.events.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * TEMPERATURE_SCALE read or write. Layout: ASCII text, "C" or "F", as
 * BluetoothLeService.writeCharacteristic(device, uuid, String) sends it.
 */
public class TemperatureScaleReadingEvent {
    private final byte[] value;

    public TemperatureScaleReadingEvent(byte[] value) {
        this.value = value;
    }

    public String getScale() {
        // Decodes the whole array, so {0x43} gives "C".
        return new String(value, StandardCharsets.US_ASCII);
    }
}
