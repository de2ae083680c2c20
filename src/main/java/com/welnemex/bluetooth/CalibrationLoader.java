/*
 * Finds a color module's calibration record by serial, either from the local Realm or by download,
 * and keeps the module's batch alignment stored next to it. loadCalibration is the blocking path:
 * it compares a stored record's age with the server headers, downloads the model package when
 * needed, rebuilds the record from its info.json and saves it; loadCalibrationFuture runs it off
 * the caller's thread. loadCalibrationAsync is the callback path: a stored record is answered at
 * once while its alignment refreshes, and an unknown serial is fetched, stored, then its alignment
 * fetched and stored before success is reported. Every Realm instance opened here is closed in the
 * method that opened it.
 */
package com.welnemex.bluetooth;

import android.content.Context;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.RealmManager;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.DownloadErrors;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import java8.util.concurrent.CompletableFuture;

import okhttp3.Headers;

public class CalibrationLoader {
    /**
     * Receives the finished scan; calibrate invokes it through ThreadMarshaller.dispatch.
     */
    public interface ColorScanListener {

        void onColorScanned(@NonNull ColorScan colorScan);
    }

    /**
     * Loads the module's calibration as loadCalibrationAsync does and answers on the main thread
     * with the scan the instrument builds from these raw values, or with the error. Only "4.0"
     * modules make a scan, as in BluetoothDeviceInstrument.onScanEvent.
     */
    public static void calibrate(@NonNull String shortSerial, @Nullable String device,
                                 @NonNull final double[] CIELab, @NonNull final ColorScanListener colorScanListener,
                                 @NonNull OnErrorListener errorListener) {
        // Errors from the download path reach errorListener straight from loadCalibrationAsync,
        // without ThreadMarshaller; only the version error and the scan are dispatched here.
        loadCalibrationAsync(shortSerial, module -> {
            // For a stored module this callback runs before the Realm that found the record
            // closes, so the check and the scan read it while it is still readable.
            if (!"4.0".equals(module.getVersion())) {
                ThreadMarshaller.dispatch(() -> errorListener.onError(new CalibrationException(shortSerial)));
                return;
            }
            // The scan is built on whichever thread delivered the module; only the listener call
            // is marshalled.
            ColorScan scan = new ColorCalibrationModel.AnnBatchCalibration(CIELab, Observer.TWO_DEGREE, module);
            ThreadMarshaller.dispatch(() -> colorScanListener.onColorScanned(scan));
        }, errorListener);
    }

    /**
     * Blocking: keeps the stored record when the server's Last-Modified is not later than its
     * updatedAt, both in epoch milliseconds, and otherwise downloads and rebuilds it. Example:
     * updatedAt 1000 with Last-Modified 900 returns the stored copy; Last-Modified 1500 triggers a
     * download. With no stored record it always downloads.
     */
    @WorkerThread
    static ChromaModuleInfo loadCalibration(@NonNull Context context, @NonNull String serialNumber, @Nullable ProgressListener progressListener) throws VariableException {
        ChromaModuleInfo chromaModuleInfo = null;
        // Starts true so that a missing record, or any exception in the check below, leads to a
        // download.
        boolean needToUpdate = true;
        try {
            Realm realm = Realm.getInstance(RealmManager.getDefaultConfig());
            try {
                chromaModuleInfo = realm.where(ChromaModuleInfo.class).equalTo("serial", serialNumber).findFirst();
                if (chromaModuleInfo != null) {
                    // Copied out so the record can still be read and changed after the finally
                    // block closes this Realm.
                    chromaModuleInfo = realm.copyFromRealm(chromaModuleInfo);
                    Headers headers = ModelPackageApi.fetchPackageHeaders(serialNumber);
                    // without headers the stored calibration is kept
                    if (headers == null || headers.getDate("Last-Modified").getTime() <= chromaModuleInfo.getUpdatedAt()) {
                        needToUpdate = false;
                    }
                }
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        } catch (Exception e) {
            // Failures in the lookup or header check, such as a response without a Last-Modified
            // date, are only printed; the outcome then rests on needToUpdate.
            e.printStackTrace();
        }

        if (!needToUpdate) {
            return chromaModuleInfo;
        }

        try {
            // Progress values go through notifyProgress, which ignores a null listener.
            SpectroModel.downloadModel(context, serialNumber, progress -> notifyProgress(progressListener, progress));
        } catch (IOException e) {
            // The specific exceptions are raised only when nothing was stored; with a stored
            // record, or any other download failure, the generic code -1 error is thrown and the
            // stored copy is not returned.
            if (chromaModuleInfo == null) {
                if (DownloadErrors.NOT_FOUND.equals(e)) {
                    throw new CalibrationException(serialNumber);
                } else if (DownloadErrors.NO_RESPONSE.equals(e) || DownloadErrors.UNSUCCESSFUL.equals(e)) {
                    throw new NetworkException(VariableException.DOWNLOAD_CALIBRATION_FAILED, "failed to fetch calibration");
                }
            }

            throw new VariableException(-1, "Unknown Error");
        }

        JsonObject info = null;
        // A missing or unreadable info.json in this serial's model directory becomes
        // NetworkException 9004.
        File modelDirectory = SpectroModel.getModelDirectory(context, serialNumber);
        File infoPath = new File(modelDirectory, "info.json");
        try (FileReader fileReader = new FileReader(infoPath)) {
            info = new JsonParser().parse(fileReader).getAsJsonObject();
        } catch (IOException e) {
            throw new NetworkException(9004, "failure to parse json info");
        }

        // An existing record is updated in place, so fields not set below keep their stored
        // values.
        if (chromaModuleInfo == null) {
            chromaModuleInfo = new ChromaModuleInfo();
        }
        chromaModuleInfo.setInfo((info.toString()).getBytes());
        chromaModuleInfo.setSerial(serialNumber);
        // Local time of this download in milliseconds; the next call compares it with
        // Last-Modified.
        chromaModuleInfo.setUpdatedAt(new Date().getTime());
        // batch and model are set only when present, so an older stored value survives if
        // info.json omits the key.
        if (info.has("batch")) {
            chromaModuleInfo.setBatch(info.get("batch").getAsString());
        }
        if (info.has("model")) {
            chromaModuleInfo.setModel(info.get("model").getAsString());
        }
        Realm realm = Realm.getInstance(RealmManager.getDefaultConfig());

        try {
            // The lambda needs an effectively final copy, since chromaModuleInfo is reassigned
            // above.
            final ChromaModuleInfo finalChromaModuleInfo = chromaModuleInfo;
            realm.executeTransaction(r -> insertCalibration(finalChromaModuleInfo, r));
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return chromaModuleInfo;
    }

    /**
     * Runs loadCalibration as an async supplier; a VariableException reaches the future wrapped in
     * a RuntimeException, so callers must unwrap causes to find it.
     */
    @AnyThread
    public static CompletableFuture<ChromaModuleInfo> loadCalibrationFuture(@NonNull Context context,
                                                                            @NonNull String serialNumber,
                                                                            @Nullable ProgressListener progressListener) {
        return CompletableFuture.supplyAsync(
                () -> loadCalibrationOrThrow(context, serialNumber, progressListener));
    }

    /**
     * Callback form keyed by the short serial. A stored record is answered synchronously on the
     * calling thread; otherwise the answer comes from ModelPackageApi callbacks after the module
     * and its alignment are stored.
     */
    @AnyThread
    public static void loadCalibrationAsync(@NonNull String shortSerial,
                                            @NonNull OnDownloadListener<ChromaModuleInfo> listener,
                                            @NonNull OnErrorListener<VariableException> errorListener) {
        RealmConfiguration realmConfiguration = RealmManager.getDefaultConfig();
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            ChromaModuleInfo chromaModuleInfo
                    = realm.where(ChromaModuleInfo.class)
                        .equalTo("serial", shortSerial)
                        .findFirst();

            if (chromaModuleInfo != null) {
                // The alignment refresh is stored when it succeeds, its failure is ignored through
                // the null error listener, and success is reported without waiting for it.
                ModelPackageApi.downloadAlignment(chromaModuleInfo.getBatch(), (unification) -> {
                    storeBatch(realmConfiguration, unification);
                }, null);
                // Called inside the try-with-resources, so the listener gets a live Realm object
                // that is readable only until the return closes this Realm.
                listener.onDownloadSuccess(chromaModuleInfo);
                return;
            }
        }

        // Module download errors go straight to errorListener; a success continues in
        // storeCalibrationAndFetchBatch.
        ModelPackageApi.downloadChromaModule(shortSerial, moduleInfo
                        -> storeCalibrationAndFetchBatch(realmConfiguration, listener, errorListener, moduleInfo),
                errorListener);
    }

    /**
     * Used when the alignment download fails: success is still reported if an alignment for this
     * batch was stored earlier, and the network error is passed on only when none exists. The
     * found object is only tested against null, which needs no open Realm.
     */
    private static void resolveBatchAfterError(RealmConfiguration realmConfiguration, String batch,
                                               @NonNull OnErrorListener errorListener,
                                               @NonNull OnDownloadListener listener,
                                               ChromaModuleInfo chromaModuleInfo,
                                               NetworkException error) {
        AlignmentUnification unification;
        try (Realm realm = Realm.getInstance(realmConfiguration)) {
            unification = realm.where(AlignmentUnification.class)
                    .equalTo("key", batch)
                    .findFirst();
        }
        if (unification == null) {
            errorListener.onError(error);
            return;
        }
        listener.onDownloadSuccess(chromaModuleInfo);
    }

    /**
     * The module is written before its alignment is fetched, so it stays stored even when the
     * alignment download fails.
     */
    private static void storeCalibrationAndFetchBatch(RealmConfiguration realmConfiguration,
                                                      @NonNull OnDownloadListener listener,
                                                      @NonNull OnErrorListener errorListener,
                                                      ChromaModuleInfo chromaModuleInfo) {
        String batch;
        try (Realm realm = Realm.getInstance((realmConfiguration))) {
            batch = chromaModuleInfo.getBatch();
            realm.executeTransaction(r -> insertCalibrationInTransaction(chromaModuleInfo, r));
        }

        ModelPackageApi.downloadAlignment(chromaModuleInfo.getBatch(), (unification) -> {
            finishBatchDownload(realmConfiguration, listener, chromaModuleInfo, unification);
        }, (e) -> {
            resolveBatchAfterError(realmConfiguration, batch,
                    errorListener, listener, chromaModuleInfo, e);
        });
    }

    /**
     * Stores the alignment before reporting success, so a listener that builds an
     * AnnBatchCalibration finds it when querying by batch.
     */
    private static void finishBatchDownload(RealmConfiguration realmConfiguration,
                                            @NonNull OnDownloadListener listener,
                                            ChromaModuleInfo chromaModuleInfo,
                                            AlignmentUnification unification) {
        try(Realm realm = Realm.getInstance(realmConfiguration)) {
            realm.executeTransaction(r -> insertBatchInTransaction(unification, r));
        }
        listener.onDownloadSuccess(chromaModuleInfo);
    }

    /**
     * Stores an alignment without reporting anything; used for the background refresh of an
     * already stored module.
     */
    private static void storeBatch(RealmConfiguration realmConfiguration,
                                   AlignmentUnification unification) {
        try(Realm realm = Realm.getInstance(realmConfiguration)) {
            realm.executeTransaction(r -> insertBatch(unification, r));
        }
    }

    /**
     * Same write as insertCalibration; insertOrUpdate replaces any stored record with the same
     * primary key.
     */
    private static void insertCalibrationInTransaction(ChromaModuleInfo chromaModuleInfo, Realm realm) {
        realm.insertOrUpdate(chromaModuleInfo);
    }

    private static void insertBatchInTransaction(AlignmentUnification unification, Realm realm) {
        realm.insertOrUpdate(unification);
    }

    private static void notifyProgress(@Nullable ProgressListener progressListener, int progress) {
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Wraps the checked VariableException because the supplier given to supplyAsync cannot throw
     * checked exceptions.
     */
    private static ChromaModuleInfo loadCalibrationOrThrow(@NonNull Context context,
                                                           @NonNull String serialNumber,
                                                           @Nullable ProgressListener progressListener) {
        try {
            return loadCalibration(context, serialNumber, progressListener);
        } catch (VariableException e) {
            throw new RuntimeException(e);
        }
    }

    private static void insertCalibration(ChromaModuleInfo chromaModuleInfo, Realm realm) {
        realm.insertOrUpdate(chromaModuleInfo);
    }

    private static void insertBatch(AlignmentUnification alignmentUnification, Realm realm) {
        realm.insertOrUpdate(alignmentUnification);
    }
}
