// Stand-in for Realm's class schema: a table's stored fields, listed in the file as "fields".
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class RealmObjectSchema {
    private final JsonArray fields;

    RealmObjectSchema(JsonObject table) {
        fields = table.getAsJsonArray("fields");
    }

    public boolean hasField(String fieldName) {
        return fields.contains(new JsonPrimitive(fieldName));
    }

    /** Rows keep no value for the new field, so it reads as the Java field's default. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        // fieldType is ignored, unlike Realm, which rejects an unsupported type with
        // IllegalArgumentException.
        fields.add(fieldName);
        return this;
    }
}
