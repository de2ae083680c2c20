/*
 * Network error that pairs a numeric code with an optional message. Without a message, getMessage
 * returns an empty string.
 */
package com.welnemex.error;

import android.support.annotation.NonNull;

public class NetworkException extends VariableException {
  public NetworkException(int code) {
    super(code);
  }

  public NetworkException(int code, @NonNull String message) {
    super(code, message);
  }
}
