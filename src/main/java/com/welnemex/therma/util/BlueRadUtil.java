/*
 * Static helpers over BluetoothGatt. find resolves service and characteristic for each one.
 * getValue, read and writeData act on that characteristic, setCharacteristicIndication enables
 * updates, and refreshDeviceCache clears cached services. A true result means only that the stack
 * accepted the request; the outcome arrives later through the BluetoothGattCallback.
 */
package com.welnemex.therma.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * GATT helpers. Each looks the characteristic up under the given service and returns false (or
 * null) when the GATT, the service or the characteristic is missing, so no request was issued.
 */
public final class BlueRadUtil {

    /** Client characteristic configuration descriptor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BlueRadUtil() {
    }

    /** The value last read, written or notified on the characteristic. */
    @Nullable
    public static byte[] getValue(@Nullable BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        // Reads the characteristic's cached value and issues no GATT request.
        return c == null ? null : c.getValue();
    }

    public static boolean read(@Nullable BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        // find returned non-null, so gatt is non-null here.
        return c != null && gatt.readCharacteristic(c);
    }

    public static boolean writeData(@Nullable BluetoothGatt gatt, UUID service, UUID characteristic, byte[] data) {
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        if (c == null) return false;
        // The value is set on the shared characteristic object before the write; a concurrent
        // write to the same characteristic would overwrite it.
        c.setValue(data);
        return gatt.writeCharacteristic(c);
    }

    /**
     * Enables updates locally and writes the CCCD (indication 02 00, notification 01 00); the
     * descriptor write's callback is what completes the request.
     */
    public static boolean setCharacteristicIndication(@Nullable BluetoothGatt gatt, UUID service, UUID characteristic, boolean isIndicate) {
        BluetoothGattCharacteristic c = find(gatt, service, characteristic);
        if (c == null || !gatt.setCharacteristicNotification(c, true)) return false;
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        // Notifications stay enabled locally even when the descriptor is missing and false is
        // returned.
        if (cccd == null) return false;
        cccd.setValue(isIndicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(cccd);
    }

    /** Drops the stack's cached services of this device through the hidden BluetoothGatt.refresh(). */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            // A null result fails the unboxing cast, and the catch below turns that into false as
            // well.
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            Log.e("com.welnemex.therma", "refreshDeviceCache failed", e);
            return false;
        }
    }

    @Nullable
    private static BluetoothGattCharacteristic find(@Nullable BluetoothGatt gatt, UUID service, UUID characteristic) {
        // A null gatt, missing service or missing characteristic all yield null.
        if (gatt == null) return null;
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }
}
