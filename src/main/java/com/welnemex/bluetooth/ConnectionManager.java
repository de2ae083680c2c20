package com.welnemex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.VariableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This class is responsible for managing Variable Bluetooth connections.
 * It is responsible for scanning for devices, connecting to devices, and
 * caching the currently connected Bluetooth device
 */
public class ConnectionManager extends Service {

    /**
     * Binding without this extra makes onBind throw. Its value becomes the shared ModelPackageApi
     * auth token.
     */
    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";

    /**
     * Must be set before connect, discoverBluetoothDevices or onEvent run, because each uses it
     * without a null check.
     */
    BluetoothLeService bluetoothLeService;
    /**
     * Reset to null when getConnectedPeripheral finds the link down or when auto-connect fails.
     */
    ColorInstrument connectedInstrument;

    private CancelableTask connectionTask;
    private final IBinder binder = new LocalBinder();

    private final ServiceConnection serviceConnection = new BluetoothServiceConnection(this);

    /**
     * Drops the link before reporting, so a failed attempt does not leave the device connected.
     */
    private void disconnectAndNotify(@NonNull BluetoothDevice device, @NonNull OnErrorListener listener, VariableException e) {
        bluetoothLeService.disconnectDevice(device);
        listener.onError(e);
    }

    /**
     * Runs on the main looper once the scan window ends. Stopping the scan first keeps new results
     * from being appended while the list is reordered by signal strength and handed to the
     * listener.
     */
    private void finishScan(final ScanCallback callback,
                            List<BluetoothDevice> devices,
                            @NonNull final OnDiscoveryListener listener) {
        Log.d("Variable-SDK", "scan finished");
        bluetoothLeService.stopLeScan(callback);
        bluetoothLeService.sortBySignalStrength(devices);
        listener.onDiscoveryComplete(devices);
    }

    private void onAutoConnectError(VariableException e) {
        connectedInstrument = null;
        Log.w("Variable-SDK", "failed to auto connect: ", e);
    }

    /**
     * Attempt to connect to the supplied Bluetooth device. If this connection operation is performed
     * while another is in progress, the existing connection operation will be canceled.
     * @param device the Bluetooth device to connect to
     * @param listener a non-null instance of a listener interface to be notified when the device is
     *                 connected
     * @param errorListener notified if the connection fails
     */
    public void connect(@NonNull BluetoothDevice device,
                        @NonNull DeviceConnectionListener listener,
                        @NonNull OnErrorListener errorListener) {
        // Only one connection attempt runs at a time. The older task is canceled, not waited on.
        if (connectionTask != null) {
            connectionTask.cancel();
        }
        // On failure the device is disconnected before errorListener receives the exception.
        connectionTask = new ConnectDeviceTask(listener,
                e -> disconnectAndNotify(device, errorListener, e),
                this, device).start();
    }

    /**
     * Start a Bluetooth Scan. The Discovery Listener will be notified 4 seconds later with
     * the results of the Bluetooth Scan.
     * @param listener listener to notify on the UI thread when the scan is finished
     * @param errorListener an error listener in case device discovery fails
     */
    public ScanCallback discoverBluetoothDevices(@NonNull OnDiscoveryListener listener,
                                                 @NonNull OnErrorListener errorListener) {
       // Default window: 4 s, which is 4000 ms.
       return discoverBluetoothDevices(listener, errorListener, TimeUnit.SECONDS.toMillis(4));
    }

    /**
     * Start a Bluetooth Scan and return the results of the Bluetooth Scan after the given time.
     *
     * @param listener listener to notify on the UI thread when the scan is finished
     * @param errorListener an error listener in case device discovery fails
     * @param milliseconds amount of time to wait after Bluetooth Scan is started
     */
    public ScanCallback discoverBluetoothDevices(@NonNull OnDiscoveryListener listener,
                                                 @NonNull OnErrorListener errorListener,
                                                 long milliseconds) {
        final List<BluetoothDevice> devices = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        ScanCallback callback = new BluetoothScanCallback(this, devices, handler, errorListener);
        bluetoothLeService.startLeScan(null, callback);
        // The list is shared with the scan callback. Whatever it holds after the given
        // milliseconds is reported, even if it is empty.
        handler.postDelayed(() -> finishScan(callback, devices, listener), milliseconds);
        // The delayed finishScan is queued either way. Returning the callback lets the caller tell
        // this scan apart from others.
        return callback;
    }

    /**
     * Obtain a reference to this managers BluetoothLEService
     * @return the bound Bluetooth service
     */
    public BluetoothLeService getBluetoothLEService() {
        return bluetoothLeService;
    }

    /**
     * Obtain a reference to the currently connected color
     * instrument. If no devices are connected, or there has been an issue
     * during the connection process, the returned value will be null.
     *
     * @return null or a reference to a connected Bluetooth device
     */
    @Nullable
    public ColorInstrument getConnectedPeripheral() {
        // Checks the live link on every call. A stale instrument is dropped, so later calls also
        // return null.
        if (connectedInstrument != null && !connectedInstrument.isConnected()) {
            connectedInstrument = null;
            return null; // we think we're connected, but we're not
        }
        return connectedInstrument;
    }

    /**
     * Attempt to stop connection attempt if device connection is in progress.
     * This cancels the current connection task. If there is no connection attempt in progress,
     * this method has no effect
     */
    public void multiConnectStop() {
        if (connectionTask != null) {
            connectionTask.cancel();
            connectionTask = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Without the key, bindService's caller gets a RuntimeException from this service.
        if (!intent.hasExtra(EXTRA_API_KEY)) {
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        }
        // Stored in a static field, so the key from the latest binding applies to every user.
        ModelPackageApi.Constants.authToken = intent.getStringExtra(EXTRA_API_KEY);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration comes before binding so no ConnectionStateChangedEvent is missed. onDestroy
        // undoes both, after stopping a pending connection attempt.
        EventBus.getDefault().register(this);
        Intent intent = new Intent(this, BluetoothLeService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        multiConnectStop();
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(this);
    }

    // Sets up a device that became ready while no connection task is running.
    @Subscribe
    public void onEvent(ConnectionStateChangedEvent connectionStateChangedEvent) {
        // While a connection task runs it sets up its own device. Skipping here avoids building a
        // second instrument for the same device.
        if (connectionTask != null && connectionTask.isRunning()) {
            return;
        }
        if (connectionStateChangedEvent.getConnectionState() != DeviceConnectionListener.States.DEVICE_READY) {
            return;
        }
        // create throws IllegalArgumentException for any device type other than 0 or 2.
        connectedInstrument = BaseColorInstrument.create(connectionStateChangedEvent.getBluetoothDevice(),
                bluetoothLeService, connectionStateChangedEvent.getDeviceType());
        ((BaseColorInstrument) connectedInstrument).connect(
                VariableUtil.parseString(connectionStateChangedEvent.getBluetoothDevice()),
                new DeviceConnectionAdapter(this), this::onAutoConnectError);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return bluetoothLeService;
        }
        public ConnectionManager getManager() {
            return ConnectionManager.this;
        }
    }
}
