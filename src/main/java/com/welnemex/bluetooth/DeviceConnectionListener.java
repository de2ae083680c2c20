package com.welnemex.bluetooth;

import android.support.annotation.Keep;
import android.support.annotation.UiThread;

/**
 * A Listener Interface notified when a colorimeter changes its connection status
 * and when that colorimeter is ready to measure color.
 */
@Keep
public interface DeviceConnectionListener extends OnDeviceReadyListener {

    /**
     * Numeric values are compared directly elsewhere; ConnectionManager tests the raw state
     * against 6. Renumbering these breaks those checks.
     */
    abstract class States {
        /**
         * Abstract with a private constructor: a holder for constants that is never instantiated.
         */
        private States() {}
        public static final int DISCONNECTED = 1;

        /**
         * The state of a connected device. Device is ready for calibration and scan
         */
        public static final int DEVICE_READY = 6;

        public static final int DEVICE_DISCOVERY = 2;

        public static final int DEVICE_CONNECTION = 3;

        /**
         * The state of device after the core Bluetooth connection has been made. At this point,
         * the device is waiting for the connection to be confirmed.
         */
        public static final int AWAITING_CONFIRMATION = 4;

        /**
         * The stage during which we fetch the device calibration.
         * The device is connected during this step but is not ready for scans.
         */
        public static final int FETCHING_CALIBRATION = 5;
    }

    /**
     * Called when there is a change in DeviceConnection status.
     *
     * This code is invoked on the UI thread.
     *
     * @param previousState The state the connection leaves.
     * @param state The integer state that describes the state of the connection device, for
     *              example DEVICE_READY when previousState is FETCHING_CALIBRATION.
     * @param device The implementation-specific data about the state change.
     */
    @UiThread
    void onStateChange(int previousState, int state, Object device);
}
