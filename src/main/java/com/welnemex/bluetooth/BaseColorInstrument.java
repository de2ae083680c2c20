/*
 * Shared base for the colorimeter instruments: a static factory picks the concrete subclass for a
 * device type, and each new instance starts a keep-alive cycle and subscribes to the default
 * EventBus. Bluetooth reads are requested through BluetoothLeService and their results come back
 * as bus events. Each handler ignores events for other devices and passes the result to the
 * listener stored by the matching request. Battery and charging listeners are one-shot and cleared
 * after use, while the button and disconnect listeners stay until replaced. A disconnect event
 * unregisters the instance from the bus, so later events for the device no longer reach it.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.web.FirmwareReadEvent;
import com.welnemex.util.VariableUtil;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This abstract class performs generic tasks common to both colorimeters.
 * This class should not be exposed to any code outside of the scope of this package.
 */
abstract class BaseColorInstrument implements ColorInstrument {

    protected final BluetoothLeService service;
    @NonNull private final BluetoothDevice device;
    @Nullable private KeepAliveHandler keepAliveHandler;
    /**
     * Battery and charging listeners hold only the latest request; a second request made before
     * the event arrives replaces the first listener.
     */
    private OnBatteryLevelCaptureListener batteryListener;
    private OnButtonPressListener buttonListener;
    private OnChargingIndicationListener chargingListener;
    private OnDisconnectListener disconnectListener;
    /**
     * Last firmware event for this device; until one arrives it is null and getFirmwareText falls
     * back to "XX.XX".
     */
    private FirmwareReadEvent firmwareEvent;

    BaseColorInstrument(@NonNull BluetoothDevice bluetoothDevice, @NonNull BluetoothLeService service) {
        this.device = bluetoothDevice;
        this.service = service;
        // Keep-alive is scheduled before bus registration, so every new instance starts a cycle
        // whose first ping comes 90 seconds after construction.
        setKeepAlive(true);
        EventBus.getDefault().register(this);
    }

    /**
     * Quickly create the specified color instrument.
     * @param device the Android bluetooth device
     * @param service the Bluetooth Service instance
     * @param deviceType the variable device type
     * @return the ColorInstrument subclass corresponding to the provided color instrument
     */
    public static BaseColorInstrument create(BluetoothDevice device, @NonNull BluetoothLeService service, int deviceType) {
        // SPECTRO maps to SecondGenInstrument and COLOR_MUSE to BluetoothDeviceInstrument; any
        // other value throws IllegalArgumentException.
        switch (deviceType) {
            case BlueGeckoController.Devices.SPECTRO:
                return new SecondGenInstrument(device, service);
            case BlueGeckoController.Devices.COLOR_MUSE:
                return new BluetoothDeviceInstrument(device, service);
            default:
                throw new IllegalArgumentException("invalid variable device type");
        }
    }

    protected abstract int calculateBatteryLevel(double voltage);

    @AnyThread
    abstract ColorInstrument connect(@NonNull String serial, @NonNull DeviceConnectionListener listener, @NonNull OnErrorListener errorListener);

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChargingIndicatorRead(BatteryChargingIndicatorReadEvent event) {
        if (!event.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        if (chargingListener != null) {
            chargingListener.onChargeIndication(this,
                    event.isChargingComplete(), event.isCharging());
            // Cleared so the listener fires once per requestChargingIndication call, even if
            // further charging events arrive.
            chargingListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBatteryVoltageRead(BatteryVoltageReadEvent batteryVoltageReadEvent) {
        if (!batteryVoltageReadEvent.getDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        if (batteryListener != null) {
            double voltage = batteryVoltageReadEvent.getVoltage();
            // The subclass converts the voltage to a level, and the listener receives both the
            // level and the raw voltage.
            batteryListener.onBatteryLevel(this, calculateBatteryLevel(voltage), voltage);
            batteryListener = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onButtonPressed(@NonNull ButtonPressedEvent buttonPressedEvent) {
        // Compares the device objects themselves rather than their addresses, unlike the other
        // handlers.
        if (!buttonPressedEvent.getBluetoothDevice().equals(device)) {
            Log.d("Variable-SDK", "ignoring button press from different colorimeter");
            return;
        }
        // Not cleared after use, so every button press reaches the current listener until it is
        // replaced or set to null.
        if (buttonListener != null) {
            buttonListener.onButtonPress(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateChanged(ConnectionStateChangedEvent stateChangedEvent) {
        if (!stateChangedEvent.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        if (stateChangedEvent.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            if (disconnectListener != null) {
                disconnectListener.onDisconnect(device);
            }
            // After a disconnect this instance receives no further bus events, including those
            // from a later reconnection of the same device.
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * No thread mode is given, so EventBus delivers this on the posting thread rather than the
     * main thread.
     */
    @Subscribe
    public void onFirmwareRead(FirmwareReadEvent firmwareReadEvent) {
        if (!firmwareReadEvent.getBluetoothDevice().getAddress().equals(device.getAddress())) {
            return;
        }
        firmwareEvent = firmwareReadEvent;
    }

    @Override
    public void disconnect() {
        service.disconnectDevice(getPeripheral());
    }

    @NonNull
    @Override
    public String getFirmwareText(Context context) {
        if (firmwareEvent == null) {
            return "XX.XX";
        }
        return firmwareEvent.getFirmwareText(context);
    }

    @NonNull
    @Override
    public BluetoothDevice getPeripheral() {
        return Objects.requireNonNull(device);
    }

    @Nullable
    @AnyThread
    @Override
    public ScanCount getScanCounts() {
        // This class reports no scan counts, so callers must handle null.
        return null;
    }

    @NonNull
    @Override
    public String getSerial() {
        return VariableUtil.parseString(device);
    }

    @Override
    public boolean isConnected() {
        return service.isDeviceConnected(device);
    }

    @Override
    public void requestBattery(OnBatteryLevelCaptureListener onBatteryLevelCaptureListener) {
        this.batteryListener = onBatteryLevelCaptureListener;
        // The reply arrives as a BatteryVoltageReadEvent, which onBatteryVoltageRead handles.
        service.readCharacteristic(device, Characteristics.BATTERY);
    }

    @Override
    public abstract void requestCalibration(@NonNull OnColorCaptureListener onColorCaptureListener, @Nullable OnErrorListener onErrorListener);

    @Override
    public void requestChargingIndication(OnChargingIndicationListener chargingIndicationListener) {
        this.chargingListener = chargingIndicationListener;
        // The reply arrives as a BatteryChargingIndicatorReadEvent, which onChargingIndicatorRead
        // handles.
        service.readCharacteristic(device, Characteristics.STATUS_CHARGING);
    }

    @UiThread
    @Override
    public abstract void requestColorScan(@NonNull OnColorCaptureListener listener, @Nullable OnErrorListener onErrorListener);

    @Override
    public void setButtonPressListener(OnButtonPressListener onButtonPressListener) {
        this.buttonListener = onButtonPressListener;
    }

    @Override
    public void setDisconnectListener(OnDisconnectListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    @Override
    public void setKeepAlive(boolean enableOrDisable) {
        if (enableOrDisable) {
            // Only one handler exists at a time, so enabling twice does not start a second cycle.
            if (keepAliveHandler == null) {
                keepAliveHandler = new KeepAliveHandler(Looper.getMainLooper());
                // Message what is 1, arg1 carries the 90000 ms interval that each run reuses, and
                // obj carries the service; the device travels in the data bundle under
                // EXTRA_DEVICE.
                Message message = Message.obtain(keepAliveHandler,
                        1, (int) TimeUnit.SECONDS.toMillis(90), -1, service);
                message.setData(new Bundle());
                message.getData().putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                keepAliveHandler.sendMessageDelayed(message, message.arg1);
            }
        } else if (keepAliveHandler != null) {
            // Removing what 1 drops the pending ping, and clearing the reference lets a later
            // enable start a fresh cycle.
            keepAliveHandler.removeMessages(1);
            keepAliveHandler = null;
        }
    }


    /**
     * A simple handler used to keep a colorimeter connection active.
     *
     * While the device stays connected, it sends a connection confirmation and
     * requests the RSSI, then reschedules itself with the delay stored in the message
     * (90 seconds).
     */
    private static class KeepAliveHandler extends Handler {

        public KeepAliveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothDevice bluetoothDevice = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice == null) {
                Log.e("Variable-SDK", "ignoring keep alive. no bluetooth device");
                return;
            }
            BluetoothLeService service = (BluetoothLeService) msg.obj;
            // Once a run finds the device disconnected it stops rescheduling, but keepAliveHandler
            // stays set, so setKeepAlive(true) does nothing until setKeepAlive(false) clears it.
            if (service.isDeviceConnected(bluetoothDevice)) {
                BlueGeckoController bleDevice = service.getBleDevice(bluetoothDevice);
                if (bleDevice != null) {
                    bleDevice.sendConnectionConfirm();
                    bleDevice.requestRSSI();
                }
                // A copy is sent because Handler recycles the delivered message after
                // handleMessage returns. The copy keeps the same what, arg1, obj and data, so the
                // cycle repeats every arg1 milliseconds.
                sendMessageDelayed(Message.obtain(msg), msg.arg1);
            }
        }
    }
}
