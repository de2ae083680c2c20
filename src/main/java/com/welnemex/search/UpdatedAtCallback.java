/*
 * Turns the products_updated_at field of a status response into a Date for the download listener.
 * A transport error, an unsuccessful status or an empty body ends without calling the listener;
 * the transport error is only logged.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.util.Iso8601DateFormat;
import com.welnemex.util.OnDownloadListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class UpdatedAtCallback implements Callback<JsonObject> {
    final OnDownloadListener downloadListener;

    UpdatedAtCallback(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
        Log.e("Variable-SDK", "onFailure ", t);
    }

    @Override
    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
        Log.d("Variable-SDK", "onResponse " + response.code());
        if (!response.isSuccessful()) {
            return;
        }
        JsonObject resp = response.body();
        if (resp == null) {
            return;
        }
        // Any exception here is swallowed, including a missing field failing at getAsString or a
        // date that will not parse. The listener is therefore called only when parsing succeeds.
        try {
            String updatedAt = resp.get("products_updated_at").getAsString();
            downloadListener.onDownloadSuccess(new Iso8601DateFormat().parse(updatedAt));
        } catch (Exception ignored) {
        }
    }
}
