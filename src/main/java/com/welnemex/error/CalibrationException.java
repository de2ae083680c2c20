/*
 * Error raised when a device has no calibration. It carries the device's serial number and the
 * code MISSING_CALIBRATION, for handlers that need to know which unit failed.
 */
package com.welnemex.error;

import android.support.annotation.NonNull;

public class CalibrationException extends VariableException {
  private final String serial;

  public CalibrationException(@NonNull String serial) {
    super(MISSING_CALIBRATION);
    this.serial = serial;
  }

  @NonNull public String getSerial() {
    return serial;
  }
}
