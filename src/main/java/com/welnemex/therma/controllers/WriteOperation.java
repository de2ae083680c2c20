/*
 * Write request that pairs a characteristic UUID string with the bytes to send; the string is
 * parsed on each getCharacteristicUUID call, so a malformed value throws only then.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import java.util.UUID;

class WriteOperation extends Operation{
    @NonNull
    private final String characteristicUUID;
    @NonNull
    private final byte[] bytes;

    WriteOperation(@NonNull BluetoothDevice device, @NonNull String characteristicUUID, @NonNull byte[] bytes) {
        super(device);
        this.bytes = bytes;
        this.characteristicUUID = characteristicUUID;
    }
    @NonNull
    public UUID getCharacteristicUUID() {
        return UUID.fromString(characteristicUUID);
    }

    /**
     * Returns the same array given to the constructor, not a copy, so later changes by the caller
     * show through.
     */
    @NonNull
    public byte[] getBytes() {
        return bytes;
    }
}
