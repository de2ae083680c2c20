/*
 * Wraps BluetoothDevice.connectGatt for the given context. It chooses the transport by API level.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Build;

/**
 * Opens a GATT client, over LE where the API lets the transport be chosen (23+), so a dual-mode
 * device is not reached over BR/EDR.
 */
public class BleConnectionCompat {

    private final Context context;

    public BleConnectionCompat(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
        }
        // Below API 23 the stack chooses the transport itself.
        return device.connectGatt(context, autoConnect, callback);
    }
}
