package com.welnemex;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit interface for the auth call, together with a static helper that performs it.
 */
interface AuthService {

    HttpUrl baseUrl = new HttpUrl.Builder()
            .scheme("https")
            .host("auth.sdk-service.example")
            .build();

    /**
     * Blocking call that sends cast as the JSON "token" and col as the CAST header. A non-2xx
     * reply raises code -1 with the error body's "message" (the status line's without one), and an I/O failure raises 9004. Both
     * are NetworkException, so the caller's offline fallback treats a rejected token like a lost
     * connection.
     */
    static JsonObject authenticate(@NonNull String col,@NonNull String cast) throws NetworkException {
        // A new client with 30 s timeouts is built on every call.
        Retrofit retrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build()
                )
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
        JsonObject postJsonObject = new JsonObject();
        postJsonObject.addProperty("token", cast);
        try {
            Response<JsonObject> result = retrofit.create(AuthService.class)
                    .postAuth(col, postJsonObject)
                    .execute();
            if (!result.isSuccessful()) {
                JsonObject jsonObject = (JsonObject) retrofit.responseBodyConverter(JsonObject.class, new Annotation[0]).convert(result.errorBody());
                throw new NetworkException(-1, jsonObject != null && jsonObject.has("message") ? jsonObject.get("message").getAsString() : result.message());
            }
            return result.body();
        } catch (IOException e) {
            throw new NetworkException(9004, " network failure");
        }
    }

    @POST("cas/sdk/auth")
    Call<JsonObject> postAuth(@Header("CAST") String apiKey,
                              @Body JsonObject obj);
}
