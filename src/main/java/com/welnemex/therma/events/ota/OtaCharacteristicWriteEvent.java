/*
 * Carries the written characteristic's UUID, value, GATT status and device; no getters are given
 * here.
 */
package com.welnemex.therma.events.ota;

import android.bluetooth.BluetoothDevice;

/**
 * A write to OTA_CONTROL or OTA_DATA was answered.
 */
public class OtaCharacteristicWriteEvent {
    private final String characteristicUuid;
    private final byte[] value;
    private final int status;
    private final BluetoothDevice bluetoothDevice;

    public OtaCharacteristicWriteEvent(String characteristicUuid, byte[] value, int status, BluetoothDevice bluetoothDevice) {
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.status = status;
        this.bluetoothDevice = bluetoothDevice;
    }
}
