/*
 * Handles GATT events for the Spectro device kind on top of the base class, which always runs
 * first. Reads of the scan-count and calibration characteristics become events, and the
 * calibration bytes are decoded by CalibrationSenseValueEvent. Notifications carry spectral scans,
 * error codes and button presses. A successful write to the button descriptor raises the
 * connection priority and posts the connection-state event, while a failed descriptor write posts
 * nothing here.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import org.greenrobot.eventbus.EventBus;

public class SpectroGattCallback extends GenericBluetoothGattCallbacks {

    SpectroGattCallback(int deviceType) {
        super(deviceType);
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String characteristicUuid = characteristic.getUuid().toString();
        // Fetched once and shared by both cases; the calibration event treats a null value as
        // empty.
        byte[] rawValue = characteristic.getValue();
        switch (characteristicUuid) {
            // scan count
            case Characteristics.SPECTRO_SCAN_COUNTS:
                // Posted for any read status, as the base class events are.
                EventBus.getDefault().post(new SpectroScanCountEvent(gatt.getDevice(), rawValue));
                break;
            // calibration sense values
            case Characteristics.CALIBRATION_CORRECTION_FACTOR:
                EventBus.getDefault().post(new CalibrationSenseValueEvent(gatt.getDevice(), rawValue));
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        // Only delegates, so OTA and connection-confirm handling is the same as in the base class.
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(blueGeckoController, bluetoothGatt, descriptor, status);
        // Unlike the ColorMuse and Therma callbacks, a failed descriptor write posts no
        // connection-state event here.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
        switch (characteristicUuid) {
            // A successful descriptor write for this characteristic is accepted with no further
            // action.
            case Characteristics.CALIBRATION_CORRECTION_FACTOR:
                break;
            // button press characteristic
            case Characteristics.BUTTON:
                // Requested before the event is posted, so handlers of the event run with the
                // high-priority connection already asked for.
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), 6, status, blueGeckoController));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] rawValue = characteristic.getValue();
        switch (characteristicUuid) {
            case Characteristics.SPECTRAL_SCAN:
                // The raw notification bytes go out unparsed, together with the UUID.
                EventBus.getDefault().post(new SpectralScanEvent(characteristicUuid, rawValue, gatt.getDevice()));
                break;
            case Characteristics.ERROR_NOTIFICATION:
                EventBus.getDefault().post(new BluetoothErrorCodeEvent(gatt.getDevice(), rawValue));
                break;
            case Characteristics.BUTTON:
                EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), characteristicUuid));
                break;
        }
    }
}
