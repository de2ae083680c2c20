/*
 * Serves as the last callback of a calibration step. It takes either the calibration-adapted flag
 * or a failure and passes the outcome through ThreadMarshaller.dispatch to exactly one of its two
 * listeners.
 */
package com.welnemex.bluetooth;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.ThreadMarshaller;

import java8.util.function.BiFunction;

class CalibrationResultHandler implements BiFunction<Boolean, Throwable, Void> {

  final SecondGenInstrument device;
  final OnErrorListener errorListener;
  final OnCalibrationResultListener calibrationListener;

  CalibrationResultHandler(SecondGenInstrument device, OnErrorListener errorListener, OnCalibrationResultListener calibrationListener) {
    this.device = device;
    this.errorListener = errorListener;
    this.calibrationListener = calibrationListener;
  }

  private void notifyResult(Throwable error, OnErrorListener errorListener, OnCalibrationResultListener calibrationListener, Boolean calibrationAdapted) {
    if (error != null) {
      // Expects the VariableException two causes deep, because pipeline stages such as
      // SpectroInfoFetcher rethrow it wrapped in a RuntimeException.
      errorListener.onError((VariableException) error.getCause().getCause());
    } else {
      calibrationListener.onCalibrationResult(device, calibrationAdapted);
    }
  }

  @Override
  public Void apply(Boolean calibrationAdapted, Throwable error) {
    ThreadMarshaller.dispatch(() -> notifyResult(error, errorListener, calibrationListener, calibrationAdapted));
    // Returns null because the stage built on this handler carries no value; the listeners are its
    // only output.
    return null;
  }

}
