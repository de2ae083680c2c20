// Stand-in for Realm's schema: the tables of a stand-in file, by table name.
package io.realm;

import com.google.gson.JsonObject;

public class RealmSchema {
    private final JsonObject tables;

    RealmSchema(JsonObject tables) {
        this.tables = tables;
    }

    public boolean contains(String className) {
        return tables.has(className);
    }

    public RealmObjectSchema get(String className) {
        return contains(className) ? new RealmObjectSchema(tables.getAsJsonObject(className)) : null;
    }

    public RealmObjectSchema rename(String oldName, String newName) {
        // Unlike Realm, nothing checks that oldName exists or that newName is free.
        tables.add(newName, tables.remove(oldName));
        return get(newName);
    }
}
