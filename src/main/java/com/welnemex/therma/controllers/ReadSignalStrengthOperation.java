/*
 * Operation subclass with no data beyond its device; only its type marks the request.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

class ReadSignalStrengthOperation extends Operation {
    ReadSignalStrengthOperation(@NonNull BluetoothDevice device) {
        super(device);
    }
}
