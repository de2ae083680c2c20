/*
 * Stores one downloaded alignment document as a Realm record. The batch or remote id is the
 * primary key, and the JSON is kept as a string that is parsed into a cached JsonObject on first
 * read. getPriorities turns the document's "priorities" array into an ordered list that ends with
 * the record's own key.
 */
package com.welnemex.bluetooth;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

/**
 * An alignment file that can be used to unify alignment series.
 */
@RealmClass(name = "__AlignmentUnifications")
public class AlignmentUnification extends RealmObject implements io.realm.com_welnemex_bluetooth_AlignmentUnificationRealmProxyInterface {

    @PrimaryKey
    private String key;
    private String value;

    /**
     * Not persisted; filled lazily from value by getJson or getPriorities and reused after that.
     */
    @Ignore
    private JsonObject json;

    public AlignmentUnification () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    AlignmentUnification(@NonNull String remoteId, @NonNull JsonObject jsonObject) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Writes go through the accessors rather than the fields, so a Realm proxy subclass that
        // overrides them can intercept the values.
        realmSet$value(jsonObject.toString());
        realmSet$key(remoteId);
    }

    JsonObject getJson() {
        if (json == null) {
            json = new Gson().fromJson(realmGet$value(), JsonObject.class);
        }
        return json;
    }

    /**
     * A set of alignment units in order of priority.
     * @return the priorities, followed by this record's key
     */
    String[] getPriorities() {
        if (json == null) {
            json = new Gson().fromJson(realmGet$value(), JsonObject.class);
        }
        JsonArray priorities = json.getAsJsonArray("priorities");
        // One extra slot holds the key; for priorities ["a","b"] and key "k" the result is
        // ["a","b","k"].
        String[] array = new String[priorities.size() + 1];
        int i = 0;
        for (JsonElement priority : priorities) {
            array[i] = priority.getAsString();
            i++;
        }
        array[array.length-1] = realmGet$key();
        return array;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public String realmGet$key() {
        return key;
    }
}
