/*
 * Handles GATT events for the Therma device kind on top of the base class, which always runs
 * first. Reads and notifications of the temperature and probe characteristics become reading
 * events, and a previous-reading read is routed by a type byte to one of the two. Successful
 * writes to the OLED and scale characteristics echo the written value back as status events.
 * Button notifications carry a mode byte that picks which reading a press belongs to and whether a
 * reading comes with it.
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
import com.welnemex.therma.events.bluetooth.OledStatusEvent;
import com.welnemex.therma.events.bluetooth.TemperatureProbeReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureReadingEvent;
import com.welnemex.therma.events.bluetooth.TemperatureScaleReadingEvent;

import org.greenrobot.eventbus.EventBus;

public class ThermaGattCallback extends GenericBluetoothGattCallbacks {

    /**
     * Package-private, so it is built by the base class factory with the THERMA_2 device type.
     */
    ThermaGattCallback(int deviceType) {
        super(deviceType);
    }

    @Override
    public void onDescriptorWrite(@NonNull BlueGeckoController blueGeckoController, @NonNull BluetoothGatt bluetoothGatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(blueGeckoController, bluetoothGatt, descriptor, status);
        // Only the probe characteristic's descriptor write posts the connection-state event, and
        // it does so for any status, including failures.
        switch (descriptor.getCharacteristic().getUuid().toString()) {
            // probe temperature characteristic
            case Characteristics.TEMPERATURE_PROBE:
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
            case Characteristics.TEMPERATURE:
                // Every read passes false; true appears only with button modes 0x01 and 0x03.
                EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            // probe temperature
            case Characteristics.TEMPERATURE_PROBE:
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                break;
            // temperature scale
            case Characteristics.TEMPERATURE_SCALE:
                EventBus.getDefault().post(new TemperatureScaleReadingEvent(characteristic.getValue()));
                break;
            case Characteristics.PREVIOUS_READING:
                // Byte 4 picks the event type, so the value needs at least five bytes or the index
                // throws. Any value other than the two below posts nothing.
                byte readingType = characteristic.getValue()[4];
                switch (readingType) {
                    case 0x49:
                        // The whole value, type byte included, is handed to the event.
                        EventBus.getDefault().post(new TemperatureReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                    case 0x50:
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(characteristic.getValue(), gatt.getDevice(), false));
                        break;
                }
                break;
            // OLED status
            case Characteristics.OLED_CONTROL:
                // A byte 0 equal to 1 means on, and any other value, for example 0 or 2, reports
                // off. An empty value throws.
                boolean isOn = characteristic.getValue()[0] == 1;
                EventBus.getDefault().post(new OledStatusEvent(isOn));
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Failed writes post nothing, so the OLED and scale events only report values the device
        // accepted.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        String characteristicUuid = characteristic.getUuid().toString();
        switch (characteristicUuid) {
            case Characteristics.OLED_CONTROL:
                // Reports the value held by the written characteristic as the new OLED state.
                boolean isOn = characteristic.getValue()[0] == 1;
                EventBus.getDefault().post(new OledStatusEvent(isOn));
                break;
            case Characteristics.TEMPERATURE_SCALE:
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
            case Characteristics.TEMPERATURE:
                EventBus.getDefault().post(new TemperatureReadingEvent(rawValue, gatt.getDevice(), false));
                break;
            case Characteristics.TEMPERATURE_PROBE:
                EventBus.getDefault().post(new TemperatureProbeReadingEvent(rawValue, gatt.getDevice(), false));
                break;
            // button characteristic
            case Characteristics.BUTTON_THERMA: {
                // Byte 4 is the mode, so the value needs at least five bytes. Modes 0x00 and 0x02
                // only report a press, for temperature or for the probe. Modes 0x01 and 0x03 also
                // post a reading flagged true. Any other mode posts nothing.
                int buttonMode = rawValue[4];
                switch (buttonMode) {
                    case 0x00:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE));
                        break;
                    case 0x01:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE));
                        EventBus.getDefault().post(new TemperatureReadingEvent(rawValue, gatt.getDevice(), true));
                        break;
                    case 0x02:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        break;
                    case 0x03:
                        EventBus.getDefault().post(new ButtonPressedEvent(gatt.getDevice(), Characteristics.TEMPERATURE_PROBE));
                        EventBus.getDefault().post(new TemperatureProbeReadingEvent(rawValue, gatt.getDevice(), true));
                }
            }
            // Ends the BUTTON_THERMA case; the braces scope buttonMode to that case.
            break;
        }
    }
}
