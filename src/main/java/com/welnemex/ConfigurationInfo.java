/*
 * A Realm model holding one saved configuration row for sdk.realm, keyed by the developer token in
 * apiKey. Configuration writes it through the setters in loadFromJson and restoreFromRealm.
 * Configuration reads it back through the getters when restoring offline. The public no-argument
 * constructor lets Realm create instances itself.
 */
package com.welnemex;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ConfigurationInfo extends RealmObject {

    public long packageId;
    long subscriptionId;
    /**
     * Realm keeps one row per apiKey value, so insertOrUpdate replaces an existing row with the
     * same key.
     */
    @PrimaryKey
    String apiKey;
    String deviceApiKey;
    String sessionToken;
    String platformKey;
    public ConfigurationInfo(){}

    public void setDeviceApiKey(String deviceApiKey) {
        this.deviceApiKey = deviceApiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setPlatformKey(String platformKey) {
        this.platformKey = platformKey;
    }

    public void setPackageId(long packageId) {
        this.packageId = packageId;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getDeviceApiKey() {
        return deviceApiKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getPlatformKey() {
        return platformKey;
    }

    public long getPackageId() {
        return packageId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }
}
