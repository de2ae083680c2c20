/*
 * Receives the bound BluetoothLeService and stores it on the shared ConnectionManager, where
 * BluetoothScanCallback reads it.
 */
package com.welnemex.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welnemex.therma.controllers.BluetoothLeService;

class BluetoothServiceConnection implements ServiceConnection {
    final ConnectionManager connectionManager;

    BluetoothServiceConnection(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        // The cast holds only for a BluetoothLeService.LocalBinder; any other binder type throws
        // ClassCastException here.
        this.connectionManager.bluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
    }

    /**
     * A disconnect leaves the stored service reference unchanged.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
