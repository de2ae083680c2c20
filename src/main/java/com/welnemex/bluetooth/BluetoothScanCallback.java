/*
 * Collects Bluetooth LE scan results into a list shared with the caller and reports a failed scan
 * as a BluetoothDiscoveryException carrying the platform error code. Each result is first checked
 * by the bound service held on the ConnectionManager, so connectionManager.bluetoothLeService must
 * already be set (BluetoothServiceConnection sets it on bind) before results arrive.
 */
package com.welnemex.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;

import java.util.List;

class BluetoothScanCallback extends ScanCallback {
    final ConnectionManager connectionManager;
    /**
     * Raw list supplied by the constructor's caller; accepted devices are appended to it directly,
     * so the caller sees it grow while the scan runs.
     */
    final List devices;
    final Handler handler;
    final OnErrorListener errorListener;

    BluetoothScanCallback(ConnectionManager connectionManager, List devices, Handler handler, OnErrorListener errorListener) {
        this.connectionManager = connectionManager;
        this.devices = devices;
        this.handler = handler;
        this.errorListener = errorListener;
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        // Passing null removes every pending callback and message on this handler, not only ones
        // tied to the scan.
        this.handler.removeCallbacksAndMessages(null);
        this.errorListener.onError(new BluetoothDiscoveryException(errorCode));
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // The contains check stops a device reported again during the scan from being listed
        // twice.
        if (this.connectionManager.bluetoothLeService.newBluetoothDevice(result) && !this.devices.contains(result.getDevice())) {
            this.devices.add(result.getDevice());
        }

    }
}
