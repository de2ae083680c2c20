/*
 * Connection request that holds an application Context alongside the device kept by Operation; the
 * context is fixed at construction and returned unchanged.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

public class ConnectionOperation extends Operation {
    @NonNull
    private final Context appContext;

    ConnectionOperation(@NonNull BluetoothDevice device, @NonNull Context appContext) {
        super(device);
        this.appContext = appContext;
    }

    @NonNull
    public Context getAppContext() {
        return appContext;
    }
}
