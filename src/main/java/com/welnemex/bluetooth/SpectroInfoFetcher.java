/*
 * Runs as a connection-pipeline stage that brings a spectro module's stored calibration up to
 * date. It rethrows an earlier failure and skips modules whose info.json lacks a white spectrum or
 * whose firmware lacks the scan-count characteristic. Otherwise it polls the scan counts, records
 * them on the instrument and through CalibrationUtil.storeScanCounts, and reads and stores the
 * device's calibration sense values only when a change is reported. The same ChromaModuleInfo is
 * returned, updated in place.
 */
package com.welnemex.bluetooth;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService.Characteristics;
import com.welnemex.therma.controllers.callbacks.CalibrationSenseValueEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import java8.util.function.BiFunction;

class SpectroInfoFetcher implements BiFunction<ChromaModuleInfo, Throwable, ChromaModuleInfo> {

  final SecondGenInstrument device;

  SpectroInfoFetcher(SecondGenInstrument device) {
    this.device = device;
  }

  @Override
  public ChromaModuleInfo apply(ChromaModuleInfo chromaModuleInfo, Throwable error) {
    if (error != null) {
      // Wrapping the earlier cause keeps it two levels deep once the future wraps this throw,
      // which is where the result handlers look for it.
      throw new RuntimeException(error.getCause().getCause());
    }
    SecondGenInstrument.log("-> fetching info.json from file");
    final JsonObject jsonObject = CalibrationUtil.parseInfoJson(chromaModuleInfo);
    final SpectralCurve whiteSpectrum = CalibrationUtil.parseVerificationCurve(jsonObject, "white_spectrum");
    if (whiteSpectrum == null) {
      Log.w("Variable-SDK", "legacy spectro. remote content");
      // Legacy modules pass through unchanged and keep whatever calibration data they already
      // hold.
      return chromaModuleInfo;
    }
    SecondGenInstrument.log("--> checking for SPECTRO_SCAN_COUNTS characteristic uuid");
    BlueGeckoController blueGeckoController = device.service.getBleDevice(device.getPeripheral());
    final boolean isNewFirmware = blueGeckoController.has(Characteristics.SPECTRO_SCAN_COUNTS);
    if (!isNewFirmware) {
      Log.w("Variable-SDK", "legacy spectro. firmware");
      return chromaModuleInfo;
    }
    SecondGenInstrument.log("---> fetching SPECTRO_SCAN_COUNTS");
    final long startGetTime = System.currentTimeMillis();
    byte[] result = null;
    // retry until the device answers, while it stays connected
    while (result == null && blueGeckoController.isConnected()) {
      result = blueGeckoController.get(Characteristics.SPECTRO_SCAN_COUNTS, 5000);
      if (result == null) SystemClock.sleep(1000);
    }
    // A device that dropped the link before answering fails the connection.
    if (result == null) throw new RuntimeException(new VariableException(VariableException.DEVICE_NOT_CONNECTED));
    final SpectroScanCountEvent scanCountEvent = new SpectroScanCountEvent(device.getPeripheral(), result);
    SecondGenInstrument.log("result: " + (System.currentTimeMillis() - startGetTime) + " data: " + result);

    // The lifetime and last-calibrated counts are set on the instrument whether or not
    // recalibration follows.
    device.scanCount = new ScanCount(scanCountEvent.getLifetimeScanCount(), scanCountEvent.getLastCalibratedScanCount());

    final boolean needsCalibrationFetch = CalibrationUtil.storeScanCounts(chromaModuleInfo, scanCountEvent, result);
    SecondGenInstrument.log("----> requires CalibrationSenseValuesFetch: " + needsCalibrationFetch);
    if (needsCalibrationFetch) {
      SecondGenInstrument.log("-----> fetching calibration sense values from device");
      // A higher last-calibrated count, or a first store for an already calibrated device,
      // triggers this read of the sense values with an 8000 ms timeout.
      result = blueGeckoController.get(Characteristics.CALIBRATION_CORRECTION_FACTOR, 8000);
      final CalibrationSenseValueEvent calibrationSenseValue = new CalibrationSenseValueEvent(device.getPeripheral(), result);
      SecondGenInstrument.log("------> storing calibration sense values");
      CalibrationUtil.storeCalibration(chromaModuleInfo, jsonObject, calibrationSenseValue.getSenseValues());
    }
    SecondGenInstrument.log("-------> COMPLETE");
    return chromaModuleInfo;
  }

}
