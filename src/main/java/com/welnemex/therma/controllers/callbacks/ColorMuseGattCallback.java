/*
 * Handles GATT events for the ColorMuse device kind on top of the shared base class. Each override
 * calls the base first, so logging and the common serial, battery and firmware events are posted
 * before the ColorMuse-specific one. Results leave only as EventBus posts: a scan read becomes a
 * ScanEvent, a button notification becomes a ButtonPressedEvent, and the button descriptor write
 * becomes a connection-state event.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;

import org.greenrobot.eventbus.EventBus;

public class ColorMuseGattCallback extends GenericBluetoothGattCallbacks {

    /**
     * Package-private, so instances come from the base class factory, which passes the ColorMuse
     * device type.
     */
    ColorMuseGattCallback(int deviceType) {
        super(deviceType);
    }

    @Override
    public void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(blueGeckoController, bluetoothGatt, descriptor, status);
        switch (descriptor.getCharacteristic().getUuid().toString()) {
            // button press characteristic
            case Characteristics.BUTTON:
                // Posted for any status, including failures, so subscribers have to check the
                // status carried in the event.
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), 6, status, blueGeckoController));
                break;
        }
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        switch (characteristic.getUuid().toString()) {
            // scan response characteristic
            case Characteristics.COLOR_SCAN:
                // Posted for any read status, and the raw bytes are not parsed here.
                EventBus.getDefault().post(new ScanEvent(characteristic.getValue(), gatt.getDevice()));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUuid = characteristic.getUuid().toString();
        switch (characteristicUuid) {
            // button press characteristic
            case Characteristics.BUTTON:
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), characteristicUuid));
                break;
        }
    }
}
