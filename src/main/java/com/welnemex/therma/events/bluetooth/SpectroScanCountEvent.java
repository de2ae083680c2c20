/*
 * Wraps the count bytes once and decodes either count on demand.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * SPECTRO_SCAN_COUNTS read, or the stored calibration data it prefixes (CalibrationUtil). Layout:
 * the lifetime count in bytes 0-3 and the count at the last calibration in bytes 4-7, unsigned
 * 32-bit big-endian; anything after byte 7 is not read.
 */
public class SpectroScanCountEvent {
    @Nullable
    private final BluetoothDevice bluetoothDevice;
    private final ByteBuffer value;

    public SpectroScanCountEvent(@Nullable BluetoothDevice bluetoothDevice, byte[] value) {
        this.bluetoothDevice = bluetoothDevice;
        this.value = ByteBuffer.wrap(value);
    }

    public long getLifetimeScanCount() {
        // The mask keeps the value unsigned: bytes FF FF FF FF give 4294967295, not -1.
        return value.getInt(0) & 0xFFFFFFFFL;
    }

    public long getLastCalibratedScanCount() {
        return value.getInt(4) & 0xFFFFFFFFL;
    }
}
