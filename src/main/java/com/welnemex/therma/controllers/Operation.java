/*
 * Base for per-device requests: each subclass fixes its target BluetoothDevice at construction,
 * and the field is final, so it never changes.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

abstract class Operation {

    private final BluetoothDevice bluetoothDevice;

    Operation(@NonNull BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @NonNull
    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
