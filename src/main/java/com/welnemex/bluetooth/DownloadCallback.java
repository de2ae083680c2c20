/*
 * Handles the Retrofit reply to an alignment download for one batch and stores the JSON body as an
 * AlignmentUnification keyed by that batch. When an error listener is set, each failure is
 * reported with ALIGNMENT_DOWNLOAD_FAILED, and only the message differs.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * errorListener may be null and is checked before each use. downloadListener must be non-null.
 */
final class DownloadCallback implements Callback<JsonObject> {
    final OnErrorListener errorListener;
    final OnDownloadListener downloadListener;
    /**
     * Becomes the primary key of the AlignmentUnification, so every download for the same batch
     * yields a record with the same key.
     */
    final String batch;

    DownloadCallback(OnErrorListener errorListener, OnDownloadListener downloadListener, String batch) {
        this.errorListener = errorListener;
        this.downloadListener = downloadListener;
        this.batch = batch;
    }

    @Override
    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
        // A transport failure reports nothing when no error listener was given.
        if (errorListener != null) {
            errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "network failure"));
        }
    }

    @Override
    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        // isSuccessful accepts any 2xx status, so a 2xx reply without a body continues to the null
        // check below.
        if (!response.isSuccessful()) {
            if (errorListener != null) {
                errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "non 200 response"));
            }
            return;
        }
        JsonObject jsonObject = response.body();
        if (jsonObject == null) {
            if (errorListener != null) {
                errorListener.onError(new NetworkException(VariableException.ALIGNMENT_DOWNLOAD_FAILED, "unexpected response body"));
            }
            return;
        }
        // The body is known non-null here. batch becomes the record's primary key.
        downloadListener.onDownloadSuccess(new AlignmentUnification(batch, response.body()));
    }
}
