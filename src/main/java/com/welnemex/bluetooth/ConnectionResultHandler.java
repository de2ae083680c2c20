/*
 * Completes the connection pipeline. A failure's VariableException goes to the error listener; on
 * success the listener moves from FETCHING_CALIBRATION to DEVICE_READY and receives the ready
 * instrument, all through ThreadMarshaller.dispatch.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ThreadMarshaller;

import java8.util.function.BiFunction;

class ConnectionResultHandler implements BiFunction<ChromaModuleInfo, Throwable, Object> {

  final SecondGenInstrument device;
  final OnErrorListener errorListener;
  final DeviceConnectionListener connectionListener;

  ConnectionResultHandler(SecondGenInstrument device, OnErrorListener errorListener, DeviceConnectionListener connectionListener) {
    this.device = device;
    this.errorListener = errorListener;
    this.connectionListener = connectionListener;
  }

  private void notifyResult(Throwable error, @NonNull OnErrorListener errorListener, @NonNull DeviceConnectionListener connectionListener) {
    if (error != null) {
      // Unwraps the VariableException two causes deep, because stages such as SpectroInfoFetcher
      // rethrow it wrapped in a RuntimeException.
      errorListener.onError((VariableException) error.getCause().getCause());
      return;
    }
    SecondGenInstrument.log("--------> FINISHED CONNECTION SUCCESS");
    // The state change is sent before onDeviceReady, so listeners see DEVICE_READY first.
    connectionListener.onStateChange(DeviceConnectionListener.States.FETCHING_CALIBRATION, DeviceConnectionListener.States.DEVICE_READY, null);
    connectionListener.onDeviceReady(device);
  }

  @Override
  public Object apply(ChromaModuleInfo chromaModuleInfo, Throwable error) {
    ThreadMarshaller.dispatch(() -> notifyResult(error, errorListener, connectionListener));
    return null;
  }

}
