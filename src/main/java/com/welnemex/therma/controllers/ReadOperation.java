/*
 * Read request for one characteristic of a device. The UUID string is kept as given and parsed on
 * each getCharacteristicUUID call, so a malformed value throws only then.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.util.UUID;

class ReadOperation extends Operation {

    private final String characteristicUUID;

    ReadOperation(@NonNull BluetoothDevice device, @NonNull String characteristicUUID) {
        super(device);
        this.characteristicUUID = characteristicUUID;
    }

    @NonNull
    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }
}
