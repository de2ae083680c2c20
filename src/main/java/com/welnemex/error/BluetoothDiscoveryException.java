/*
 * Discovery failure with a fixed code; the scanner's error 2 gives the message "bluetooth scan
 * failed: 2".
 */
package com.welnemex.error;

/**
 * A Bluetooth scan failed; the message carries the scanner's error code.
 */
public class BluetoothDiscoveryException extends VariableException {
    public BluetoothDiscoveryException(int scanErrorCode) {
        super(BLUETOOTH_SCAN_FAILED, "bluetooth scan failed: " + scanErrorCode);
    }
}
