/*
 * Connection error for a device whose Bluetooth services could not be discovered, reported under
 * code 9010.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

public class ServiceDiscoveryException extends ConnectionException {
  public ServiceDiscoveryException(@NonNull BluetoothDevice device) {
    super(device, 9010);
  }
}
