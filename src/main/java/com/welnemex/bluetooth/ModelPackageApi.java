/*
 * Declares Retrofit endpoints for the content service, plus static helpers that each build a new
 * Retrofit and OkHttp client per call. downloadChromaModule fetches a device record as protobuf,
 * sending the token held in Constants, and passes the response to CalibrationFetchCallback;
 * downloadAlignment fetches a batch's alignment JSON through DownloadCallback. getModelPackageCall
 * returns a streaming, not yet executed download of a model package zip, and fetchPackageHeaders
 * runs a blocking HEAD request for that same file.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.OnDownloadListener;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ModelPackageApi {

    /**
     * Decoded from protobuf, so only a client with ProtoConverterFactory, as in
     * downloadChromaModule, can use this call.
     */
    @GET("b2/ext_api/v1/chroma_device")
    @retrofit2.http.Headers("Content-Type: application/x-protobuf")
    Call<InternalChromaDeviceMessage.ChromaDevice> getChromaDevice(@Header("VI-Auth-Token") String authToken, @Query("serial") String moduleId);

    @GET("s3/bucket.example/muse_alignment_ann/{batch}.json")
    Call<JsonObject> getAlignmentJson(@Path("batch") String batch);

    /**
     * encoded = true keeps the slashes in the argument as path separators, so a full relative path
     * can be passed.
     */
    @HEAD("{fileWithPath}")
    Call<Void> headPackage(@Path(value = "fileWithPath", encoded = true) String file);

    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("file") String fileUrl);

    /**
     * Returns at once; the request runs on OkHttp's dispatcher thread and the callback receives
     * the result.
     */
    static void downloadChromaModule(@NonNull String moduleSerial,
                                     @NonNull OnDownloadListener<ChromaModuleInfo> downloadListener,
                                     @NonNull OnErrorListener errorListener) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://content.service.example/")
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(ProtoConverterFactory.create())
                .build();
        ModelPackageApi store = retrofit.create(ModelPackageApi.class);
        // Constants.authToken is read at this moment; if it is still null, Retrofit omits the
        // header.
        Call<InternalChromaDeviceMessage.ChromaDevice> call = store.getChromaDevice(Constants.authToken, moduleSerial);
        call.enqueue(new CalibrationFetchCallback(errorListener, moduleSerial, downloadListener));
    }

    /**
     * errorListener may be null; the batch string becomes the name of the requested .json file.
     */
    static void downloadAlignment(@NonNull String alignmentFile,
                                  @NonNull OnDownloadListener<AlignmentUnification> onDownloadListener,
                                  @Nullable OnErrorListener<NetworkException> errorListener) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://content.service.example/")
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ModelPackageApi store = retrofit.create(ModelPackageApi.class);
        Call<JsonObject> call = store.getAlignmentJson(alignmentFile);
        call.enqueue(new DownloadCallback(
                errorListener, onDownloadListener, alignmentFile));
    }

    static Call<ResponseBody> getModelPackageCall(@NonNull String modelPackageName) {
        // Retrofit rejects a base URL whose path lacks a trailing slash, and relative names
        // resolve inside it: a package named abc is requested as abc.zip in this folder.
        HttpUrl modelPackagesUrl = HttpUrl.get(URI.create("https://content.service.example/s3/bucket.example/spectro_one/model_packages/zips/android/"));
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(modelPackagesUrl)
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ModelPackageApi store = retrofit.create(ModelPackageApi.class);
        // Only builds the Call; the caller executes or enqueues it and must close the streamed
        // body.
        return store.downloadFile(String.format("%s.zip", modelPackageName));
    }

    /**
     * Blocks the calling thread, and Android rejects network calls on the main thread. execute
     * throws only on network failure, so an HTTP error status still yields its headers; an
     * IOException yields null.
     */
    static Headers fetchPackageHeaders(String modelPackageName) {
        HttpUrl modelPackagesUrl = HttpUrl.get(URI.create("https://content.service.example/"));
        // No converter is registered because the HEAD response body is Void.
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(modelPackagesUrl)
                .build();
        ModelPackageApi store = retrofit.create(ModelPackageApi.class);
        Call<Void> head = store.headPackage(String.format("s3/bucket.example/spectro_one/model_packages/zips/android/%s.zip", modelPackageName));
        try {
            return head.execute().headers();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Mutable static token that downloadChromaModule reads on each call.
     */
    final class Constants {
        public static String authToken;
    }
}
