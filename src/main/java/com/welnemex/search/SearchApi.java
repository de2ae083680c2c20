/*
 * Declares the Retrofit endpoints of a search service along with three static helpers, each of
 * which builds a fresh Retrofit instance per call. The authenticated endpoints send the session
 * token and subscription id as headers, and most of them send a JSON body of filters. ping and
 * fetchUpdatedAt enqueue their call asynchronously and hand the result to a callback.
 * downloadProductDb returns an unstarted call, which the caller must execute or enqueue itself.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.Configuration;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.OnDownloadListener;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

interface SearchApi {
    @POST("v2/search2")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> searchText(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID, @Body @NonNull Map<String, Object> filters);

    @POST("v2/products")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonArray> fetchProducts(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID, @Body @NonNull HashMap<String, Object> filters);

    @POST("v2/product")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> fetchProduct(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID, @Body @NonNull HashMap<String, String> filters);

    @POST("v2/filters3")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> filtersWithSelected(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID, @Body Map<String, Object> filters);

    @POST("v2/filters3/inspirations")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> filtersInspiration(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID, @Body Map<String, Object> filters);

    @POST("v2/count")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> countProducts(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID);

    /**
     * Only the GET endpoints here send no body, so their Content-Type header describes nothing
     * sent.
     */
    @GET("v2/download2_status")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> getDownloadStatus(@Header("Session-Token") String sessionToken, @Header("CAS_SUB_ID") @NonNull long subscriptionID);

    /**
     * Carries no token or subscription header, so it can be called before any session exists; ping
     * relies on it.
     */
    @GET("v2/status")
    Call<JsonObject> getStatus();

    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("file") String fileUrl);

    /**
     * Uses 60-second connect, read and write timeouts. The final empty path segment gives the base
     * URL a trailing slash, which Retrofit requires of any base URL that has a path.
     */
    static void ping(@NonNull OnDownloadListener<Void> downloadListener, @NonNull OnErrorListener<NetworkException> errorListener) {
        Retrofit retro = new Retrofit.Builder()
                .baseUrl(new HttpUrl.Builder().scheme("https").host("api.example").addPathSegment("ss").addPathSegment("").build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retro.create(SearchApi.class).getStatus()
                .enqueue(new PingCallback(downloadListener, errorListener));
    }

    /**
     * Same base URL as ping, but with 10-second timeouts. UpdatedAtCallback only logs or drops
     * failures, so the listener hears back only when a date is parsed.
     */
    static void fetchUpdatedAt(@NonNull String sessionToken, long subscriptionId, @NonNull OnDownloadListener<Date> listener) {
        Retrofit retro = new Retrofit.Builder()
                .baseUrl(new HttpUrl.Builder().scheme("https").host("api.example").addPathSegment("ss").addPathSegment("").build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retro.create(SearchApi.class).getDownloadStatus(sessionToken, subscriptionId)
                .enqueue(new UpdatedAtCallback(listener));
    }

    /**
     * The connect timeout is ten minutes while read and write stay at 60 seconds. The file name
     * comes from the package id, so id 12 requests "vp-dbs-12.zip" under the base directory.
     */
    static Call<ResponseBody> downloadProductDb(@NonNull Configuration configuration) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.get(URI.create("https://api.example/s3/storage.example/product-db-zips/v1/")))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build()
                )
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit
                .create(SearchApi.class)
                .downloadFile(String.format("vp-dbs-%d.zip", configuration.getPackageId()));
    }
}
