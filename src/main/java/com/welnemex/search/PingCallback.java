/*
 * Reports the outcome of a status request to two listeners. A successful HTTP response signals the
 * download listener with a null payload, while a transport failure or any unsuccessful status
 * sends the same network-failure error to the error listener.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.OnDownloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class PingCallback implements Callback<JsonObject> {
    final OnDownloadListener downloadListener;
    final OnErrorListener errorListener;

    PingCallback(OnDownloadListener downloadListener, OnErrorListener errorListener) {
        this.downloadListener = downloadListener;
        this.errorListener = errorListener;
    }

    @Override
    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
        // The throwable is not passed on, so every transport problem reaches the listener as the
        // same generic failure.
        errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
    }

    @Override
    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        if (response.isSuccessful()) {
            this.downloadListener.onDownloadSuccess(null);
        } else {
            errorListener.onError(new NetworkException(VariableException.NETWORK_FAILURE, "failed to ping server"));
        }
    }
}
