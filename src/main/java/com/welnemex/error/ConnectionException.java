/*
 * Shared base for errors tied to one Bluetooth device. Subclasses supply their own code and pass
 * the device up.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

public abstract class ConnectionException extends VariableException {
  @NonNull
  private final BluetoothDevice device;

  /**
   * This constructor is package-private, so only subclasses in this package can create these
   * errors.
   */
  ConnectionException(@NonNull BluetoothDevice device, int code) {
    super(code);
    this.device = device;
  }

  @NonNull
  public BluetoothDevice getDevice() {
    return device;
  }
}
