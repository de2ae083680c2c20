/*
 * Callback that receives one error type. Handlers receive T and don't need to cast.
 */
package com.welnemex.error;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

@Keep
public interface OnErrorListener<T extends VariableException> {
  @UiThread
  void onError(@NonNull T error);
}
