package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A SPECTRAL_SCAN indication, unparsed.
 */
public class SpectralScanEvent {
    private final String characteristicUuid;
    private final byte[] value;
    private final BluetoothDevice bluetoothDevice;

    public SpectralScanEvent(String characteristicUuid, byte[] value, BluetoothDevice bluetoothDevice) {
        this.characteristicUuid = characteristicUuid;
        this.value = value;
        this.bluetoothDevice = bluetoothDevice;
    }
}
