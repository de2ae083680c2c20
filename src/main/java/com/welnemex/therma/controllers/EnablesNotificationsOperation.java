/*
 * Request that pairs a device with a characteristic UUID string and an isIndicate flag. The string
 * is parsed on each getCharacteristicUUID call, so a malformed value throws
 * IllegalArgumentException then, not at construction.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.util.UUID;

public class EnablesNotificationsOperation extends Operation {
    @NonNull
    private final String characteristicUUID;
    @NonNull
    private final boolean isIndicate;

    EnablesNotificationsOperation(@NonNull BluetoothDevice device, @NonNull String characteristicUUID, @NonNull boolean isIndicate) {
        super(device);
        this.characteristicUUID = characteristicUUID;
        this.isIndicate = isIndicate;
    }
    /**
     * Two-argument form sets isIndicate to true.
     */
    EnablesNotificationsOperation(@NonNull BluetoothDevice device, @NonNull String characteristicUUID) {
        super(device);
        this.characteristicUUID = characteristicUUID;
        this.isIndicate = true;
    }

    @NonNull
    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    @NonNull
    public boolean isIndicate() {
        return isIndicate;
    }
}
