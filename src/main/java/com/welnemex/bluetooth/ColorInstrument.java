package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.Collection;

/**
 * Represents a Variable colorimeter.
 * This interface is largely concerned with performing and obtaining
 * color scans and their results.
 *
 * Instances of this class should be considered weakly-bound to their corresponding
 * connected Android BluetoothDevice and should be recreated if the underlying
 * BluetoothDevice changes.
 */
@Keep
public interface ColorInstrument {

    /**
     * Get the bluetooth serial number of this device.
     * @return the serial number of this device
     */
    @NonNull
    String getSerial();

    /**
     * Get the Android bluetooth device representation of this color instrument.
     *
     * Instances of this class should be considered weakly-bound to the resulting
     * connected Android BluetoothDevice and should be recreated if the underlying
     * BluetoothDevice changes.
     * @return the Android bluetooth device instance
     */
    @NonNull
    BluetoothDevice getPeripheral();

    /**
     * Get the firmware version of this colorimeter in the form XX.XX
     * @param context the android context
     * @return the firmware version text, defaults to XX.XX if unavailable.
     */
    @NonNull
    String getFirmwareText(@NonNull Context context);

    /**
     * Get the model of this instrument.
     * @return the model text
     */
    @NonNull
    String getModel();

    /**
     * Request this color instrument perform a calibration scan.
     *
     * @param onColorCaptureListener the non-null listener to invoke when results are available.
     * @param onErrorListener the listener to invoke if errors occur
     */
    @AnyThread
    void requestCalibration(@NonNull OnColorCaptureListener onColorCaptureListener,
                                   @Nullable OnErrorListener onErrorListener);


    /**
     * Get this color instrument's calibration state
     * @return the calibration state
     */
    @AnyThread
    boolean isCalibrated();

    /**
     * Set a list of spectrum scans that can be used to calibrate this colorimeter.
     *
     * @param scans the list of spectrum scan that are used to calibrate this colorimeter
     * @param callback the listener to notify that calibration finished
     * @param listener the error listener to notify if there is an error
     */
    <T extends ColorScan> void setCalibrationScans(Collection<T> scans,
                                                   OnCalibrationResultListener callback,
                                                   OnErrorListener<VariableException> listener);

    /**
     * Run a scan of the object in front of the colorimeter.
     * @param listener the color scan listener to notify when the scan finished
     * @param errorListener the error listener in case there is an error
     */
    @UiThread
    void requestColorScan(@NonNull OnColorCaptureListener listener, @Nullable OnErrorListener errorListener);

    /**
     * Set this color instrument's keep alive property.
     * If true, this instrument will regularly send "keep-alive" packets to its active
     * Bluetooth connection.
     * @param keepAlive true to keep the current connection alive.
     *                  false, disable keep-alive.
     */
    void setKeepAlive(boolean keepAlive);

    /**
     * Set the active button press listener
     * Whenever the button is pressed on the color instrument and this
     * listener is set, it will be invoked.
     *
     * @param onButtonPressListener the button press listener or null to disable
     */
    @AnyThread
    void setButtonPressListener(OnButtonPressListener onButtonPressListener);

    /**
     * Attempt to disconnect this color instrument
     */
    @AnyThread
    void disconnect();

    /**
     * Returns true if this color instrument is believed to be connected.
     *
     * @return True if this device is believed to be connected.
     */
    @AnyThread
    boolean isConnected();

    /**
     * Attempt to obtain the scan count information from the colorimeter
     */
    @AnyThread
    @Nullable
    ScanCount getScanCounts();

    /**
     * Obtain the current battery level from this colorimeter.
     *
     * @param onBatteryLevelCaptureListener represents the result of obtaining the battery
     *                                      result.
     */
    @AnyThread
    void requestBattery(OnBatteryLevelCaptureListener onBatteryLevelCaptureListener);

    /**
     * Request that this device read the battery charging indication if possible.
     * @param indicationListener the listener to invoke on success
     */
    @AnyThread
    void requestChargingIndication(OnChargingIndicationListener indicationListener);

    /**
     * Set a listener on this color instrument that indicates when this
     * underlying instrument is disconnected. It will be notified on the UI thread.
     *
     * @param disconnectListener the color instrument disconnect callback
     */
    @AnyThread
    void setDisconnectListener(OnDisconnectListener disconnectListener);

    /**
     * Returns true unless the supplied ColorInstrument reports the model "11.0".
     *
     * @param colorInstrument the color instrument
     * @return false for model "11.0", true otherwise
     */
    static boolean isColorMuse(ColorInstrument colorInstrument) {
        // A null instrument throws NullPointerException here. getModel is declared @NonNull, so
        // equals is called on the model text rather than on the literal.
        String model = colorInstrument.getModel();
        // Exact, case-sensitive match: only the text "11.0" yields false. Any other model text,
        // including "11", "11.00" or an empty string, yields true. A new model value is therefore
        // treated like every model other than "11.0" until this check changes.
        return !model.equals("11.0");
    }
}
