/*
 * Keeps a spectro module's calibration byte array in step with the device and reads it back.
 * storeScanCounts runs first: it creates the array with neutral defaults or refreshes its
 * scan-count prefix, and reports whether a new calibration exists. storeCalibration then runs the
 * models listed under ann_order over the device's sense values, writes the sense values and the
 * white-spectrum correction factors into the same array, and persists the module through Realm.
 * The remaining helpers read info.json fields or decode the 32 stored factors from byte 136.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.SpectralCurve;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;
import com.welnemex.util.colormap.ProductColorMapper;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CalibrationUtil {

  /**
   * A missing key yields defaultValue, but a present JSON null or non-numeric value goes to
   * getAsDouble and throws instead.
   */
  public static double optDouble(JsonObject jsonObject, String fieldName, double defaultValue) {
    if (!jsonObject.has(fieldName)) return defaultValue;
    return jsonObject.get(fieldName).getAsDouble();
  }

  @Nullable
  static SpectralCurve parseVerificationCurve(JsonObject jsonObject, String fieldName) {
    // Returns null when either verification_tile_data or the named array is absent, which
    // SpectroInfoFetcher treats as a legacy module.
    if (!jsonObject.has("verification_tile_data")) return null;
    final JsonObject verificationTileData = jsonObject.getAsJsonObject("verification_tile_data");
    if (!verificationTileData.has(fieldName)) return null;
    final JsonArray whiteSpectrumJson = verificationTileData.getAsJsonArray(fieldName);
    return new SpectralCurve(ProductColorMapper.toDoubleArray(whiteSpectrumJson), 400, 10);
  }

  @NonNull
  static List<SpectroModel.NodeSpec> parseAnnModels(JsonObject jsonObject) {
    final List<SpectroModel.NodeSpec> specs = new ArrayList<>();
    final JsonArray annOrder = jsonObject.getAsJsonArray("ann_order");
    final JsonObject annStructure = jsonObject.getAsJsonObject("ann_structure");
    // Specs keep ann_order order, and each name becomes a file of that name plus .pb, so "x" gives
    // "x.pb", paired with its ann_structure entry of the same name.
    for (int i=0; i < annOrder.size(); i++) {
      final String item = annOrder.get(i).getAsString();
      final String modelFile = String.format("%s.pb", item);
      specs.add(new SpectroModel.NodeSpec(modelFile, annStructure.getAsJsonObject(item)));
    }
    return specs;
  }

  static void storeCalibration(final ChromaModuleInfo moduleInfo, JsonObject jsonObject, float[] calibrationSenseValues) {
    // Sense values are written from byte 8, so 32 values need at least 32*4+8 = 136 bytes; a
    // shorter array is left untouched and nothing is persisted.
    if(moduleInfo.calibrationData().length < calibrationSenseValues.length * 4 + 8) {
      Log.e("Variable-SDK", "cannot store spectro calibration. mismatched array lengths");
      return;
    }

    // copy sense values to input
    final float[] input = new float[calibrationSenseValues.length];
    System.arraycopy(calibrationSenseValues, 0, input, 0, input.length);

    // run the model
    final Context context = Variable.instance().getConfiguration().getApplicationContext();
    final List<SpectroModel.NodeSpec> annModels = CalibrationUtil.parseAnnModels(jsonObject);
    final float[] result = SpectroModel.runModel(context, moduleInfo.getModelFiles(), annModels, input, null, SecondGenInstrument.modelOptions);

    // serialize sense values
    final ByteBuffer senseValueBuffer = ByteBuffer.allocate(calibrationSenseValues.length * Float.BYTES);
    for (int i=0; i < calibrationSenseValues.length; i++) senseValueBuffer.putFloat(calibrationSenseValues[i]);

    // correction factors: white spectrum divided by model output
    final ByteBuffer correctionFactorBuffer = ByteBuffer.allocate(result.length * Float.BYTES);
    final float[] whiteSpectrum = CalibrationUtil.parseWhiteSpectrum(jsonObject, "white_spectrum");
    for (int i=0; i < whiteSpectrum.length; i++) {
      // Each factor is the white spectrum over the model output, so 0.9 / 0.75 gives 1.2; result
      // must be at least as long as whiteSpectrum.
      correctionFactorBuffer.putFloat(whiteSpectrum[i] / result[i]);
    }

    // Both copies replace bytes in place inside the module's own array, so the Realm write below
    // persists them together with the module.
    System.arraycopy(senseValueBuffer.array(), 0, moduleInfo.calibrationData(), 8, senseValueBuffer.capacity());
    System.arraycopy(correctionFactorBuffer.array(), 0, moduleInfo.calibrationData(), 136, correctionFactorBuffer.capacity());

    // try-with-resources closes the Realm instance after the transaction has finished.
    try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
      realm.executeTransaction(r -> {
        upsertCalibration(moduleInfo, r);
      });
    }
  }

  static boolean storeScanCounts(final ChromaModuleInfo moduleInfo, SpectroScanCountEvent scanCountEvent, byte[] scanCountData) {
    final int senseArrayInitialSize = 256; // 32 sense values and 32 correction factors, 4 bytes each
    boolean changedScanCount = true;
    if (moduleInfo.calibrationData() == null || moduleInfo.calibrationData().length == 0) {
      // With no stored array, a change is reported only if the device has ever been calibrated,
      // that is, its last calibrated scan count is non-zero.
      changedScanCount = scanCountEvent.getLastCalibratedScanCount() != 0;
      // The new array holds the scan-count bytes followed by 256 bytes of defaults; the factors of
      // 1 stay in place until storeCalibration replaces them.
      moduleInfo.setCalibrationData(new byte[senseArrayInitialSize + scanCountData.length]);
      ByteBuffer buffer = ByteBuffer.wrap(moduleInfo.calibrationData());
      for (byte spectroScanCountValue : scanCountData) buffer.put(spectroScanCountValue);
      // place sense values
      for (int i=0; i < 32; i++) buffer.putFloat(0.8f);
      // place correction multipliers after the sense values
      for (int i=0; i < 32; i++) buffer.putFloat(1f);
    } else {
      final SpectroScanCountEvent storedScanCount = new SpectroScanCountEvent(null, moduleInfo.calibrationData());
      // Re-reads the stored prefix as an event for comparison: a stored count of 3 against a
      // device count of 5 reports a change, while equal counts report none.
      changedScanCount = storedScanCount.getLastCalibratedScanCount() < scanCountEvent.getLastCalibratedScanCount();
      // Only the scan-count prefix is overwritten; the stored sense values and factors stay until
      // storeCalibration runs.
      System.arraycopy(scanCountData, 0, moduleInfo.calibrationData(), 0, scanCountData.length);
    }

    try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfig())) {
      realm.executeTransaction(r -> {
        upsertScanCounts(moduleInfo, r);
      });
    }

    return changedScanCount;
  }

  private static void upsertScanCounts(final ChromaModuleInfo moduleInfo, Realm realm) {
    realm.insertOrUpdate(moduleInfo);
  }

  private static void upsertCalibration(final ChromaModuleInfo moduleInfo, Realm realm) {
    realm.insertOrUpdate(moduleInfo);
  }

  @Nullable
  public static float[] parseCorrectionFactor(JsonObject jsonObject, ChromaModuleInfo moduleInfo) {
    // Only the key's presence matters here; the factors come from the module's stored bytes, not
    // from the JSON.
    if (!jsonObject.has("verification_tile_data") || moduleInfo.calibrationData() == null) {
        Log.w("Variable-SDK", "Unable to parseCorrectionFactor logical condition failed");
        return null;
    }
    final float[] correctionFactor = new float[32];
    // wrap with offset 136 and length 128 throws IndexOutOfBoundsException when the array is
    // shorter than 264 bytes.
    final ByteBuffer buffer = ByteBuffer.wrap(moduleInfo.calibrationData(), 136, correctionFactor.length * Float.BYTES);
    buffer.asFloatBuffer().get(correctionFactor);
    return correctionFactor;
  }

  @Nullable
  static float[] readCorrectionFactors(final ChromaModuleInfo moduleInfo) {
    if (moduleInfo.calibrationData() == null) return null;
    final float[] correctionFactors = new float[32];
    // Reads the 32 floats at byte 136, where storeCalibration writes the correction factors.
    final ByteBuffer buffer = ByteBuffer.wrap(moduleInfo.calibrationData(), 136, correctionFactors.length * Float.BYTES);
    buffer.asFloatBuffer().get(correctionFactors);
    return correctionFactors;
  }

  @Nullable
  static float[] parseWhiteSpectrum(JsonObject jsonObject, String fieldName) {
    // Follows the same null rules as parseVerificationCurve, but returns the raw float values
    // without a curve wrapper.
    if (!jsonObject.has("verification_tile_data")) return null;
    final JsonObject verificationTileData = jsonObject.getAsJsonObject("verification_tile_data");
    if (!verificationTileData.has(fieldName)) return null;
    final JsonArray whiteSpectrumJson = verificationTileData.getAsJsonArray(fieldName);
    return ProductColorMapper.toFloatArray(whiteSpectrumJson);
  }

  @NonNull
  static JsonObject parseInfoJson(ChromaModuleInfo moduleInfo) {
    final Gson gson = new GsonBuilder().create();
    final InputStreamReader infoJsonReader = new InputStreamReader(new ByteArrayInputStream(moduleInfo.getInfoJson()));
    return gson.fromJson(infoJsonReader, JsonObject.class);
  }

}
