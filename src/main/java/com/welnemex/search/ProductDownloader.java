/*
 * Downloads a product archive in the background and unpacks it into the local filter database and
 * product Realm files, then records the server's update time and notifies the listeners. start
 * launches a "Download Manager" thread that runs the download on the CompletableFuture common pool
 * and waits for it. Progress and errors reach the listeners through ThreadMarshaller.dispatch,
 * while completion is reported from the fetchUpdatedAt callback. cancel and isRunning share a lock
 * with the creation of the zip task, so a cancel that arrives before the task exists is still
 * passed on to it.
 */
package com.welnemex.search;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.filter.FilterDatabase;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

class ProductDownloader implements CancelableTask {
    @Nullable private final ProductManager.DownloadListener downloadListener;
    @Nullable private final OnErrorListener errorListener;
    private Configuration configuration;
    private ZipFileDownloadTask downloadTask;
    private boolean cancelled = false;

    ProductDownloader(@NonNull Configuration configuration,
                             @Nullable ProductManager.DownloadListener downloadListener,
                             @Nullable OnErrorListener errorListener) {
        this.configuration = configuration;
        this.downloadListener = downloadListener;
        this.errorListener = errorListener;
    }

    /**
     * Pairs the ".db" and ".realm" suffixes with the files for the configuration's filter database
     * and product Realm.
     */
    private static List<ZipFileNode> buildZipNodes(@NonNull Configuration configuration,
                                                   @NonNull ProgressListener ignored) {
        List<ZipFileNode> nodes = new ArrayList<>();
        nodes.add(new ZipFileNode(".db", FilterDatabase.getDatabaseFile(configuration)));
        nodes.add(new ZipFileNode(".realm", RealmManager.getRealmFile(configuration)));
        return nodes;
    }
    private void reportProgress(int progress) {
        if (downloadListener != null) {
            downloadListener.onProgress(progress);
        }
    }
    private static void reportFailure(@Nullable OnErrorListener errorListener) {
        if (errorListener != null) {
            errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE,
                    "failed downloading products"));
        }
    }

    /**
     * downloadFailed is true after a failed download. In that case the last download time is not
     * stored and onComplete receives false.
     */
    @WorkerThread private void downloadProducts(final boolean downloadFailed) {
        // Runs after both success and failure, so once fetchUpdatedAt calls back, onComplete
        // follows every download attempt; the product Realm is verified first.
        RealmManager.verifyProductRealm(configuration, true);
        SearchApi.fetchUpdatedAt(configuration.getSessionToken(), configuration.getSubscriptionID(), updatedAt -> {
            if (!downloadFailed) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext());
                // The key is prefixed with the package id, so each package keeps its own last
                // download time; it is written before onComplete, so the listener can read it.
                prefs.edit().putLong(configuration.getPackageId() + "last_product_download", updatedAt.getTime()).apply();
            }
            if (downloadListener != null) {
                System.gc();
                downloadListener.onComplete(!downloadFailed);
            }
        });
    }
    @NonNull @WorkerThread private Runnable downloadRunnable() {
        return this::runDownload;
    }
    private static Runnable failureRunnable(@Nullable final OnErrorListener errorListener) {
        return () -> reportFailure(errorListener);
    }
    private void reportProgressAsync(int progress) {
        // Each progress value is posted separately through ThreadMarshaller rather than delivered
        // on the download thread.
        ThreadMarshaller.dispatch(() -> reportProgress(progress));
    }
    private void runDownload() {
        try {
            synchronized (this) {
                // Creating the task and checking cancelled inside one lock pairs with the
                // synchronized cancel: a cancel before this block sets the flag and is forwarded
                // here, while one after it finds downloadTask and cancels it directly.
                downloadTask = new ZipFileDownloadTask(configuration.getApplicationContext(),
                        SearchApi.downloadProductDb(configuration),
                        buildZipNodes(configuration, downloadListener),
                        this::reportProgressAsync);
                if (cancelled) {
                    downloadTask.cancel();
                }
            }
            // download runs outside the lock, so cancel and isRunning are not blocked for the
            // length of the transfer.
            downloadTask.download();

            downloadProducts(false);
        } catch (IOException e) {
            Log.e("Variable-SDK", "network request failed", e);

            // The error is dispatched before downloadProducts(true), and onComplete(false) still
            // follows it; only IOException is caught here.
            ThreadMarshaller.dispatch(failureRunnable(errorListener));

            downloadProducts(true);
        }
    }
    private void runDownloadAndWait() {
        // join blocks the Download Manager thread until the download finishes, and any uncaught
        // exception from runDownload is rethrown from join wrapped in CompletionException.
        CompletableFuture.runAsync(downloadRunnable()).join();
    }
    @NonNull @WorkerThread private Runnable waitRunnable() {
        return this::runDownloadAndWait;
    }
    @SuppressLint("WrongThread")
    @AnyThread CancelableTask start() {
        // Returns at once; the caller keeps this object to cancel the download or poll its state.
        new Thread(waitRunnable(), "Download Manager").start();
        return this;
    }
    @Override public synchronized void cancel() {
        // Before the zip task exists, cancel sets the flag that isRunning reports and that
        // runDownload hands on to the zip task once it exists.
        if (downloadTask == null) {
            cancelled = true;
            return;
        }
        downloadTask.cancel();
    }

    @Override
    public synchronized boolean isRunning() {
        // Before the zip task exists, this reports running unless cancel was already called;
        // afterwards it defers to the task.
        if (downloadTask == null) {
            return !cancelled;
        }
        return downloadTask.isRunning();
    }
}
