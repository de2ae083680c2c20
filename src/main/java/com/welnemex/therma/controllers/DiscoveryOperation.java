/*
 * Operation subclass with no data beyond its device; only its type sets it apart.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

class DiscoveryOperation extends Operation {
    DiscoveryOperation(@NonNull BluetoothDevice device) {
        super(device);
    }
}
