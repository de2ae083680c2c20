package com.welnemex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.realm.Realm;

import java.util.Objects;

/**
 * Holds the SDK credentials and identifiers. The Builder fills it in, then it is overwritten from
 * the auth response or restored from sdk.realm.
 */
public class Configuration {

    private long subscriptionId, packageId;
    private Context appContext;
    String developerToken;
    String deviceApiKey;
    private String platformKey;
    private String sessionToken;

    private static void saveInfoInTransaction(final ConfigurationInfo info, Realm h) {
        h.insertOrUpdate(info);
    }

    private static void insertOrUpdateInfo(ConfigurationInfo info, Realm h2) {
        h2.insertOrUpdate(info);
    }

    /**
     * Copies the auth response into this object and into a ConfigurationInfo row keyed by
     * developerToken, then saves that row. All five keys must be present, because a missing key
     * makes get() return null and the getAs call throws NullPointerException.
     */
    void loadFromJson(JsonObject result) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.setApiKey(developerToken);
        String deviceApiKey;
        info.setDeviceApiKey(deviceApiKey = result.get("b2_access_key").getAsString());
        this.deviceApiKey = deviceApiKey;
        String platformKey;
        info.setPlatformKey(platformKey = result.get("platform_id").getAsString());
         this.platformKey = platformKey;
        String sessionToken;
        info.setSessionToken(sessionToken = result.get("session_token").getAsString());
         this.sessionToken = sessionToken;
        long packageId;
        info.setPackageId( packageId = result.get("package_id").getAsLong());
        this.packageId = packageId;
        long subscriptionId;
        info.setSubscriptionId(subscriptionId = result.get("subscription_id").getAsLong());
        this.subscriptionId = subscriptionId;
        // insertOrUpdate replaces any earlier row that has the same apiKey. The Realm is closed
        // when the block exits.
        try (Realm h = Realm.getInstance(RealmManager.getSdkConfig())) {
            h.executeTransaction(h1 ->
                    saveInfoInTransaction(info, h1));
        }
    }

    /**
     * Returns true when the fields hold a usable configuration, which lets initialization go on
     * offline. packageId is not read back here and keeps the Builder value.
     */
    boolean restoreFromRealm() {
        try (Realm h = Realm.getInstance(RealmManager.getSdkConfig())) {
            if (!TextUtils.isEmpty(developerToken)) {
                ConfigurationInfo result = h.where(ConfigurationInfo.class).equalTo("apiKey", developerToken).findFirst();
                if (result != null) {
                    deviceApiKey = result.getDeviceApiKey();
                    platformKey =  result.getPlatformKey();
                    sessionToken = result.getSessionToken();
                    subscriptionId = result.getSubscriptionId();
                    return true;
                }
            }
            else {
                // With no developer token, all four Builder values must be set. The row is then
                // saved with apiKey left unset.
                if (subscriptionId > 0
                        && !TextUtils.isEmpty(sessionToken)
                        && !TextUtils.isEmpty(deviceApiKey)
                        && !TextUtils.isEmpty(platformKey)) {
                    ConfigurationInfo info = new ConfigurationInfo();
                    info.setDeviceApiKey(deviceApiKey);
                    info.setPlatformKey(platformKey);
                    info.setSessionToken(sessionToken);
                    info.setSubscriptionId(subscriptionId);
                    h.executeTransaction((h1 ->
                            insertOrUpdateInfo(info, h1)));
                    return true;
                }
            }
            return false;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        // Throws NullPointerException when no context was set, and only the Builder sets one.
        return Objects.requireNonNull(appContext);
    }

    public long getPackageId() {
        return packageId;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public long getSubscriptionID() {
        return subscriptionId;
    }

    public final static class Builder {

        private final Configuration config = new Configuration();

        public Builder(@NonNull Context context) {
            // The application context is kept so that the configuration never holds on to an
            // Activity.
            config.appContext = context.getApplicationContext();
        }

        public Builder setDeveloperToken(@NonNull String developerToken) {
            config.developerToken = developerToken;
            return this;
        }

        public Builder setDeviceApiKey(@NonNull String apiKey) {
            config.deviceApiKey = apiKey;
            return this;
        }

        public Builder setSubscriptionID(long subscriptionID) {
            config.subscriptionId = subscriptionID;
            return this;
        }

        public Builder setSessionToken(@NonNull String sessionToken) {
            config.sessionToken = sessionToken;
            return this;
        }

        public Builder setPlatformKey(@NonNull String uuid) {
            config.platformKey = uuid;
            return this;
        }

        public Builder setPackageID(@NonNull long packageId) {
            config.packageId = packageId;
            return this;
        }

        /**
         * At least one of the four keys must be non-empty, and the ids are not checked. Every call
         * returns the same instance, so later setters also change configurations already created.
         */
        public Configuration create() {
            if (TextUtils.isEmpty(config.developerToken)
                    && TextUtils.isEmpty(config.deviceApiKey)
                    && TextUtils.isEmpty(config.platformKey)
                    && TextUtils.isEmpty(config.sessionToken)) {
                throw new IllegalArgumentException("Invalid Configuration please specify a key");
            }
            return config;
        }
    }
}
