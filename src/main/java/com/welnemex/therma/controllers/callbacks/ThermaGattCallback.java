package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Handler for type 1. Adds temperature, probe, scale, OLED and button handling.
 */
public class ThermaGattCallback extends GenericBluetoothGattCallbacks {

    ThermaGattCallback(int deviceType) {
        super(deviceType);
    }

    @Override
    public void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(blueGeckoController, bluetoothGatt, descriptor, status);
        // Subscribing to the probe characteristic ends setup. State 6 is posted with the raw
        // status even when the write failed.
        switch (descriptor.getCharacteristic().getUuid().toString()) {
            // probe temperature characteristic
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new ConnectionStateChangedEvent(bluetoothGatt.getDevice(), 6, status, blueGeckoController));
                break;
        }
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String characteristicUuid = characteristic.getUuid().toString();
        switch (characteristicUuid) {
            // temperature
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                // Reads post with false. Only the button notification below posts with true.
                EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            // probe temperature
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            // temperature scale
            case "9e744af0-747a-4539-b65f-e6b9aae53394":
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(characteristic.getValue()));
                break;
            // Byte 4 selects the event: 0x49 gives a temperature reading and 0x50 a probe reading.
            // Other values post nothing. A value shorter than 5 bytes throws
            // ArrayIndexOutOfBoundsException.
            case "7f8fbd65-f026-404f-a786-895b630edfb1":
                byte rawValue = characteristic.getValue()[4];
                switch (rawValue) {
                    case 0x49:
                        EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                    case 0x50:
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                }
                break;
            // OLED status
            case "d48193b1-911e-4b27-90d4-395b28244fdf":
                // Only exactly 1 counts as connected. An empty value throws.
                boolean isConnected = characteristic.getValue()[0] == (byte)1;
                EventBus.getDefault().post(new OledStatusEvent(isConnected));
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The base class has already posted OTA and confirm events before this return.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        String characteristicUuid = characteristic.getUuid().toString();
        switch (characteristicUuid) {
            case "d48193b1-911e-4b27-90d4-395b28244fdf":
                // The value held on the characteristic after the write is reported, so listeners
                // see the OLED state that was just written.
                boolean isConnected = characteristic.getValue()[0] == (byte)1;
                EventBus.getDefault().post(new OledStatusEvent(isConnected));
                break;
            case "9e744af0-747a-4539-b65f-e6b9aae53394":
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(characteristic.getValue()));
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] rawValue = characteristic.getValue();
        switch (characteristicUuid) {
            // Notifications post the same events as reads, with the same false flag.
            case "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7":
                EventBus.getDefault().post(new TemperatureReadingEvent(rawValue, gatt.getDevice(), false));
                break;
            case "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6":
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(rawValue, gatt.getDevice(), false));
                break;
            // button characteristic
            case "48b34b0a-081f-46e7-b973-979908e0f681": {
                // Byte 4 selects the mode: 0 and 1 point to the temperature characteristic, 2 and
                // 3 to the probe. Other values post nothing, and fewer than 5 bytes throws.
                int switchedToScale = rawValue[4];
                switch (switchedToScale) {
                    case 0x00:
                        // The event carries the temperature characteristic UUID, not the button's,
                        // so listeners can tell which reading was chosen.
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                        break;
                    case 0x01:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "dffa1ad2-4c57-4bb7-b015-c3a388d98cc7"));
                        // Odd modes also post a reading with flag true, built from the button
                        // payload rather than a temperature value.
                        EventBus.getDefault().post(new TemperatureReadingEvent(rawValue, gatt.getDevice(), true));
                        break;
                    case 0x02:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        break;
                    case 0x03:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), "c5164e64-d7e3-4caf-96ff-2cdfdedba6b6"));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(rawValue, gatt.getDevice(), true));
                }
            }
            // This break belongs to the outer switch and ends the button case.
            break;
        }
    }
}
