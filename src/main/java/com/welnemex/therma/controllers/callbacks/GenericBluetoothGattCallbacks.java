package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Shared handling for serial, battery, firmware, OTA and connection-confirm traffic. Subclasses
 * call the base method first and then handle their own UUIDs.
 */
public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {

    private static final String TAG = "com.welnemex.therma";

    /**
     * Maps a service UUID to its handler. The codes 0, 1 and 2 become getDeviceType() and reach
     * battery and confirm events. An unknown UUID throws IllegalArgumentException, and a null one
     * throws NullPointerException from the string switch.
     */
    public static final BluetoothGattCallback create(String bluetoothServiceUuid) {
        switch (bluetoothServiceUuid) {
            // ColorMuse service
            case "26db67ab-fc40-420a-b080-2ce709bfb7d0":
                return new ColorMuseGattCallback(BlueGeckoController.Devices.COLOR_MUSE);
            // Therma service
            case "0b2785a6-b86f-4ccd-8385-accb93fc6988":
                return new ThermaGattCallback(BlueGeckoController.Devices.THERMA_2);
            // Spectro service
            case "89504ca4-c879-446f-a10e-f6c2da131d41":
                return new SpectroGattCallback(BlueGeckoController.Devices.SPECTRO);
            default:
                throw new IllegalArgumentException("unkonwn device_type with service_uuid: " + bluetoothServiceUuid);
        }
    }


    protected final int deviceType;

    public GenericBluetoothGattCallbacks(int deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite uuid: " + descriptor.getCharacteristic().getUuid().toString());
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        String uuidString = characteristic.getUuid().toString();
        // The status is only logged here. Every read below posts its event even on failure.
        Log.d(TAG, String.format("onCharacteristicRead uuid: %s status: %d", uuidString, status));
        switch (uuidString) {
            // serial number
            case "06bee248-ac7e-439a-aa35-07a6a500750a":
                EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            // battery voltage
            case "4aecb80d-0f0a-45d4-a2da-4796f114b8d3":
                EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(), gatt.getDevice(), getDeviceType()));
                break;
            // battery charging indicator
            case "9e60ce27-9f77-40f8-a916-2c0b5f606a68":
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            // firmware version
            case "591eddc9-0ebe-4512-af25-b83ce44d24de":
                // Last case, so no break is needed.
                EventBus.getDefault().post(new FirmwareReadEvent(characteristic.getValue(), gatt.getDevice()));
        }
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        String characteristicUuid = characteristic.getUuid().toString();
        Log.d(TAG, "onCharacteristicChanged uuid: " + characteristicUuid + " device: " + gatt.getDevice().getAddress());
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        String characteristicUuid = characteristic.getUuid().toString();
        Log.d(TAG, "onCharacteristicWrite status: " + status + " device: " + gatt.getDevice().getName());

        // OTA config and OTA write characteristics
        if("984227f3-34fc-4045-a5d0-2c581f81a153".equals(characteristicUuid) || "f7bf3564-fb6d-4e53-88a4-5e37e0326063".equals(characteristicUuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(characteristicUuid, characteristic.getValue(), status, gatt.getDevice()));
        }
        // Only a successful write confirms the connection.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        switch (characteristicUuid) {
            case "3a796671-b41b-4b54-a929-00f880c8833b":
                EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(), deviceType));
                break;
        }
    }
}
