/*
 * Callback contract the GATT layer drives for one connected device. Descriptor writes,
 * characteristic reads, notifications and characteristic writes are routed to an implementation,
 * and getDeviceType reports which device kind that implementation was built for.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.welnemex.therma.controllers.BlueGeckoController;

public interface BluetoothGattCallback {
    /**
     * Unlike the other methods, it also receives the controller, so implementations can pass it
     * along in the events they post.
     */
    void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicRead(@NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status);

    int getDeviceType();
}
