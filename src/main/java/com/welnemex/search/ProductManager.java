/*
 * Tracks when the product catalog last changed on the server and decides whether a local download
 * is due. The constructor asks SearchApi for the server's update time and saves it in default
 * shared preferences under the package id plus last_product_update. isDownloadRequired compares
 * that value with a last_product_download time read from the same preferences, and download hands
 * the actual work to ProductDownloader.
 */
package com.welnemex.search;

import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welnemex.Configuration;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ProductManager {
    private final Configuration configuration;

    public ProductManager(@NonNull Configuration configuration) {
        this.configuration = configuration;

        SearchApi.fetchUpdatedAt(
                configuration.getSessionToken(),
                configuration.getSubscriptionID(),
                this::saveLastUpdateTime);
    }

    private void saveLastUpdateTime(Date date) {
        PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                .edit()
                .putLong(configuration.getPackageId() + "last_product_update", date.getTime())
                .apply();
    }

    @AnyThread
    public CancelableTask download(@Nullable DownloadListener progressListener,
                                   @Nullable OnErrorListener errorListener) {

        return new ProductDownloader(configuration, progressListener, errorListener).start();
    }

    public boolean isDownloadRequired() {
        Long lastUpdate = PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                                           .getLong(configuration.getPackageId() + "last_product_update", -1L);

        Long lastDownload = PreferenceManager.getDefaultSharedPreferences(configuration.getApplicationContext())
                                             .getLong(configuration.getPackageId() + "last_product_download", -1L);

        // A download counts as stale only when it is more than one second older than the update.
        // With download 10000 and update 11500, the difference is -1500 < -1000, so this is true;
        // with update 10500 it is -500, so false. If no update time is stored, lastUpdate is -1
        // and any saved download time passes, while a missing download time (-1) always requires a
        // download.
        final boolean updateGreaterThanDownload = lastDownload-lastUpdate < -1*TimeUnit.SECONDS.toMillis(1L);
        return lastDownload == -1 || updateGreaterThanDownload;
    }

    @Keep public interface DownloadListener extends ProgressListener {
        @Override
        void onProgress(int percent);
        void onComplete(boolean progressMade);
    }
}
