/*
 * Drives one Bluetooth color module. Connecting loads its calibration record by serial and then
 * reports the device ready. Scans are requested by reading the COLOR_SCAN characteristic, and
 * results arrive as ScanEvents in onScanEvent, which answers and clears the one-shot listener
 * stored by requestCalibration or requestColorScan. setCalibrationScans turns one scan into three
 * per-channel factors held in calibration. onScanEvent applies these factors with the stored
 * secondary sense, and isCalibrated and requestColorScan depend on them being set. Module records
 * are read again from Realm on each use.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

class BluetoothDeviceInstrument extends BaseColorInstrument {
    private OnColorCaptureListener calibrationListener;
    private double[] calibration;

    BluetoothDeviceInstrument(@NonNull BluetoothDevice peripheral, @NonNull BluetoothLeService service) {
        super(peripheral, service);
    }

    @Override
    protected int calculateBatteryLevel(double voltage) {
        // Linear between 3.5 V and 4.0 V: 3.75 V gives floor(100 × 0.25 / 0.5) = 50, at or above
        // 4.0 V gives 100, and below 3.5 V gives 0.
        if (voltage >= 4.0)
            return 100;
        return voltage < 3.5 ? 0 : (int) Math.floor(100 * ((voltage - 3.5) / .5d));
    }

    @AnyThread
    @Override
    public ColorInstrument connect(@NonNull String serial, @NonNull DeviceConnectionListener listener, @NonNull OnErrorListener onErrorListener) {
        // Returns at once; the device is reported ready only after the calibration load for this
        // serial succeeds, and failures go to onErrorListener.
        CalibrationLoader.loadCalibrationAsync(serial, (module) -> notifyConnectedAsync(listener, module), onErrorListener);
        return this;
    }

    private void notifyConnectedAsync(@NonNull DeviceConnectionListener listener, ChromaModuleInfo module) {
        // The loaded module is not used here; the ready notification is passed to ThreadMarshaller
        // instead of running inside the loader callback.
        ThreadMarshaller.dispatch(() -> notifyConnected(listener));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectionStateChanged(ConnectionStateChangedEvent event) {
        // Adds the MAIN-thread subscription on this class and defers to the base handling.
        super.onConnectionStateChanged(event);
    }

    private void notifyConnected(@NonNull DeviceConnectionListener listener) {
        // Reports the move from fetching calibration to ready before handing over the instrument.
        listener.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.DEVICE_READY, null);
        listener.onDeviceReady(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanEvent(ScanEvent event) {
        double[] rawColor;
        Log.d("Variable-SDK", "Got ScanEvent");
        ChromaModuleInfo module = this.getDeviceRecord();

        // Calibrate inbound raw value with the old calibration
        if (this.calibration == null) {
            rawColor = new double[]{event.getX(), event.getY(), event.getZ()};
        } else {
            // Multiplies by the per-channel factor, subtracts the secondary sense and clamps at
            // zero; for example, x 1000 with factor 0.5 and sense 20 gives 480.
            rawColor = new double[]{Math.max(event.getX() * this.calibration[0] - module.getSecondarySense().get(0), 0),
                    Math.max(event.getY() * this.calibration[1] - module.getSecondarySense().get(1), 0),
                    Math.max(event.getZ() * this.calibration[2] - module.getSecondarySense().get(2), 0)};
        }

        // Without a pending request, the computed value is discarded.
        if (this.calibrationListener != null) {
            // Only version 4.0 modules can produce a color reading from the scan
            boolean status = true;
            String version = module.getVersion();
            switch (version.hashCode()) {
                case 51446:
                    if (version.equals("4.0")) {
                        status = false;
                    }
                    break;
            }
            // status ends false only when the version equals "4.0", and only then is a 2-degree
            // calibration reading built from rawColor; every other version gets null.
            if (!status) {
                calibrationListener.onColorCapture(this, new ColorCalibrationModel.AnnBatchCalibration(rawColor, Observer.TWO_DEGREE, module));
            } else {
                System.out.print("Cannot create Color Reading from scan over bluetooth");
                calibrationListener.onColorCapture(this, null);
            }
            // Cleared so that each request is answered by a single scan event.
            this.calibrationListener = null;
        }
    }

    @Override
    @NonNull
    public String getModel() {
        return this.getDeviceRecord().getModel();
    }

    private ChromaModuleInfo getDeviceRecord() {
        // Opens a fresh Realm on every call, so repeated calls repeat the query.
        Realm realm = Realm.getInstance(RealmManager.getDefaultConfig());
        try {
            ChromaModuleInfo module = realm.where(ChromaModuleInfo.class).equalTo("serial", this.getSerial()).findFirst();
            if (module == null)
                return null;

            module.migrateIfNeeded();
            // Returns a detached copy so the module stays readable after the Realm closes; a
            // serial with no record gives null.
            return realm.copyFromRealm(module);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public boolean isCalibrated() {
        return this.calibration != null;
    }

    @UiThread
    @Override
    public void requestCalibration(@NonNull OnColorCaptureListener listener, @NonNull OnErrorListener onErrorListener) {
        this.calibration = null; // Invalidate existing calibration to get raw values
        this.calibrationListener = listener;
        // The reading comes back through onScanEvent, which now skips the calibration factors.
        this.service.readCharacteristic(this.getPeripheral(), Characteristics.COLOR_SCAN);
    }

    @UiThread
    @Override
    public void requestColorScan(@NonNull OnColorCaptureListener listener, OnErrorListener onErrorListener) {
        // Without factors the scan is refused with error 9008; when no error listener is given,
        // the request is dropped silently.
        if (calibration == null) {
            if (onErrorListener != null) {
                Log.e("Variable-SDK", "requestColorScan must be called after calibration");
                if (onErrorListener != null) {
                    onErrorListener.onError(new VariableException(9008, "Device not calibrated"));
                }
            }
            return;
        }

        this.calibrationListener = listener;
        this.service.readCharacteristic(this.getPeripheral(), Characteristics.COLOR_SCAN);
    }

    @Override
    public <T extends ColorScan> void setCalibrationScans(Collection<T> scans, @NonNull OnCalibrationResultListener listener, @NonNull OnErrorListener<VariableException> onErrorListener) {
        // Exactly one scan is accepted; any other count throws instead of reporting through
        // onErrorListener.
        if (scans.size() != 1)
            throw new RuntimeException("scans mismatch for setCalibrationScans.");

        T scan = scans.iterator().next();
        // Cloned so that undoing the calibration does not change the scan's own array.
        double[] rawColor = scan.getRawColor().clone();
        double[] rawColorCalibrated = new double[rawColor.length];

        if (this.calibration != null) {
            // undo the current calibration on a copy of the raw value: onScanEvent multiplied by
            // the factor and subtracted the secondary sense
            rawColor[0] = (rawColor[0] + this.getDeviceRecord().getSecondarySense().get(0)) / this.calibration[0];
            rawColor[1] = (rawColor[1] + this.getDeviceRecord().getSecondarySense().get(1)) / this.calibration[1];
            rawColor[2] = (rawColor[2] + this.getDeviceRecord().getSecondarySense().get(2)) / this.calibration[2];
        }

        RealmList<Double> primarySense = this.getDeviceRecord().getPrimarySense();
        for (int i = 0; i < rawColor.length; i++) {
            // factor = primary sense / raw; for example, 800 / 1000 = 0.8 is accepted, while 800 /
            // 100 = 8 fails the 0.1 to 2 range check, which clears any calibration and reports
            // false.
            rawColorCalibrated[i] = primarySense.get(i) / rawColor[i];

            if (rawColorCalibrated[i] < 0.1 || rawColorCalibrated[i] > 2) {
                this.calibration = null;
                if (listener != null)
                    listener.onCalibrationResult(this, false);
                return;
            }
        }

        // Stored only after all channels pass, so onScanEvent never sees a partial set.
        this.calibration = rawColorCalibrated;
        listener.onCalibrationResult(this, true);
    }
}
