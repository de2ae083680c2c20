/*
 * Base error type for this package, holding a numeric code and a message. The int constants are
 * codes passed to constructors. The VariableException constants are ready-made instances with both
 * a code and a message. Callers tell failures apart by getCode.
 */
package com.welnemex.error;

import android.support.annotation.NonNull;

public class VariableException extends Exception {
  public static final int BLUETOOTH_SCAN_FAILED = 9016;
  public static final int CALIBRATION_FAILURE = 9009;
  public static final int MISSING_CALIBRATION = 9012;
  public static final int ALIGNMENT_DOWNLOAD_FAILED = 9011;
  public static final int DOWNLOAD_CALIBRATION_FAILED = 9014;
  public static final int DEVICE_NOT_CONNECTED = 9900;
  public static final int INITIALIZATION_FAILED = 9002;
  public static final int NETWORK_FAILURE = 9004;
  /**
   * These instances are created once, when the class loads, and the same object is shared by every
   * use.
   */
  public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9021, "Green Tile Verification Error");
  public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9022, "Blue Tile Verification Error");

  public static final VariableException BLUETOOTH_ADAPTER_MISSING =
      new VariableException(8998, "bluetooth-adapter-missing");
  public static final VariableException BLUETOOTH_DISABLED =
      new VariableException(9005, "bluetooth-disabled");

  private final int code;
  private final String message;

  public VariableException(int code) {
    // The code-only constructor stores an empty message, so getMessage never returns null for it.
    super("", null);
    this.message = "";
    this.code = code;
  }

  public VariableException(int code, @NonNull String message) {
    super(message, null);
    this.message = message;
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Returns the stored field rather than the superclass message. For both constructors the two
   * hold the same text.
   */
  public String getMessage() {
    return this.message;
  }
}
