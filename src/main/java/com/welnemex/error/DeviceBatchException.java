/*
 * Error that carries a device serial number under the fixed code 9013. Its message is empty
 * because it is built with the code-only superclass constructor.
 */
package com.welnemex.error;

import android.support.annotation.NonNull;

public class DeviceBatchException extends VariableException {
  private final String serial;

  public DeviceBatchException(@NonNull String serial) {
    super(9013);
    this.serial = serial;
  }

  @NonNull public String getSerial() {
    return serial;
  }
}
