/*
 * Reports a connection-state change with its GATT status.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A device's connection state: BluetoothProfile's 0 (disconnected) and 2 (connected), 6 once its
 * notifications are set up, -1 when discovery failed. The device type is its controller's.
 */
public class ConnectionStateChangedEvent {
    private final BluetoothDevice bluetoothDevice;
    private final int connectionState;
    private final int gattStatus;
    private final BlueGeckoController controller;

    public ConnectionStateChangedEvent(BluetoothDevice bluetoothDevice, int connectionState, int gattStatus, BlueGeckoController controller) {
        this.bluetoothDevice = bluetoothDevice;
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        this.controller = controller;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public int getDeviceType() {
        // Asks the controller on every call rather than storing the type, so the result follows
        // the controller, and a null controller throws NullPointerException.
        return controller.getDeviceType();
    }
}
