/*
 * Shared base for the per-device GATT callbacks, plus the factory that picks one from a service
 * UUID. Subclasses call these methods first, so every event is logged and the common
 * characteristics (serial, battery voltage and charging, firmware version) become EventBus events
 * for any device kind. Writes to the OTA characteristics are reported for any status, while the
 * connection-confirm write is reported only on success. The device type given at construction is
 * carried into the battery and connection-confirm events.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.BluetoothLeService.GattServices;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.SerialReadEvent;
import com.welnemex.therma.events.ota.OtaCharacteristicWriteEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class GenericBluetoothGattCallbacks implements BluetoothGattCallback {

    private static final String TAG = "com.welnemex.therma";

    /**
     * Maps a GATT service UUID string to a new callback. The switch compares strings with equals,
     * so the UUID must match the constant's exact text and case, and a null argument throws a
     * NullPointerException.
     */
    public static final BluetoothGattCallback create(String bluetoothServiceUuid) {
        switch (bluetoothServiceUuid) {
            // ColorMuse service
            case GattServices.COLOR_MUSE:
                return new ColorMuseGattCallback(BlueGeckoController.Devices.COLOR_MUSE);
            // Therma service
            case GattServices.THERMA:
                return new ThermaGattCallback(BlueGeckoController.Devices.THERMA_2);
            // Spectro service
            case GattServices.SPECTRO:
                return new SpectroGattCallback(BlueGeckoController.Devices.SPECTRO);
            default:
                // Any other UUID is rejected, so no callback is built without a known device type.
                throw new IllegalArgumentException("unkonwn device_type with service_uuid: " + bluetoothServiceUuid);
        }
    }


    /**
     * Fixed for each instance; it is read through getDeviceType and passed with the battery and
     * connection-confirm events.
     */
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
        Log.d(TAG, String.format("onCharacteristicRead uuid: %s status: %d", uuidString, status));
        // Runs for every read status. Only the log line records the status, so the posted events
        // carry whatever bytes the characteristic holds.
        switch (uuidString) {
            // serial number
            case Characteristics.SERIAL:
                EventBus.getDefault().post(new SerialReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            // battery voltage
            case Characteristics.BATTERY:
                EventBus.getDefault().post(new BatteryVoltageReadEvent(characteristic.getValue(), gatt.getDevice(), getDeviceType()));
                break;
            // battery charging indicator
            case Characteristics.STATUS_CHARGING:
                EventBus.getDefault().post(new BatteryChargingIndicatorReadEvent(characteristic.getValue(), gatt.getDevice()));
                break;
            // firmware version
            case Characteristics.FIRMWARE_VERSION:
                // This is the last case, so it needs no break. Unmatched UUIDs post nothing here
                // and are left to subclasses.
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
        if(Characteristics.OTA_DATA.equals(characteristicUuid) || Characteristics.OTA_CONTROL.equals(characteristicUuid)) {
            EventBus.getDefault().post(new OtaCharacteristicWriteEvent(characteristicUuid, characteristic.getValue(), status, gatt.getDevice()));
        }
        // The cases below need a successful write, so a failed connection-confirm write posts
        // nothing.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        switch (characteristicUuid) {
            case Characteristics.CONNECTION_CONFIRM:
                EventBus.getDefault().post(new ConnectionConfirmEvent(gatt.getDevice(), deviceType));
                break;
        }
    }
}
