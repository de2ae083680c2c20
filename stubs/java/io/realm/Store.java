// Stand-in for Realm's storage: the objects of one file, held in memory and saved whole as JSON:
// {"schemaVersion": n, "tables": {"<table>": {"class": "<Java class>", "fields": [...],
// "rows": [{"<field>": value, ...}]}}}. A link is the row number in the linked class's table, a
// list an array, a byte[] Base64 text.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

final class Store {
    private static final Map<String, Store> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> ALL_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> STORED_FIELDS = new ConcurrentHashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    private final File file;
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
    private String stamp;
    private long version;
    private boolean linksStale;

    private Store(File file) {
        this.file = file;
    }

    /** The store of the configuration's file, read again when the file changed since. */
    static Store open(RealmConfiguration config) {
        Store store;
        synchronized (OPEN) {
            // One store serves every caller of the same absolute path, on any thread, unlike
            // Realm, whose instances are confined to the thread that opened them.
            store = OPEN.computeIfAbsent(config.file.getAbsolutePath(), k -> new Store(config.file));
        }
        synchronized (store) {
            if (!store.stampOfFile().equals(store.stamp)) {
                store.load(config);
            }
        }
        return store;
    }

    private String stampOfFile() {
        return file.exists() ? file.lastModified() + ":" + file.length() : "none";
    }

    synchronized void load(RealmConfiguration config) {
        tables.clear();
        managed.clear();
        version = config.schemaVersion;
        if (file.exists()) {
            JsonObject root;
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            long fileVersion = root.get("schemaVersion").getAsLong();
            JsonObject tablesJson = root.getAsJsonObject("tables");
            // If the file's version is older and no migration is set, the rows are read as they
            // stand here, where Realm throws RealmMigrationNeededException.
            if (fileVersion < version && config.migration != null) {
                config.migration.migrate(new DynamicRealm(new RealmSchema(tablesJson)), fileVersion, version);
            }
            // A file whose version is above the configuration's opens here at the file's version,
            // where Realm refuses it with IllegalArgumentException.
            version = Math.max(version, fileVersion);
            materialize(tablesJson);
        }
        linksStale = true;
        stamp = stampOfFile();
    }

    private void materialize(JsonObject tablesJson) {
        Map<Class<?>, JsonArray> rowsJson = new LinkedHashMap<>();
        for (String name : tablesJson.keySet()) {
            JsonObject table = tablesJson.getAsJsonObject(name);
            Class<?> type;
            try {
                type = Class.forName(table.get("class").getAsString(), true, Store.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown class in " + file, e);
            }
            JsonArray rows = table.getAsJsonArray("rows");
            List<Object> objects = table(type);
            for (int i = 0; i < rows.size(); i++) {
                objects.add(newInstance(type));
            }
            rowsJson.put(type, rows);
        }
        for (Map.Entry<Class<?>, JsonArray> entry : rowsJson.entrySet()) {
            List<Object> objects = tables.get(entry.getKey());
            for (int i = 0; i < objects.size(); i++) {
                JsonObject row = entry.getValue().get(i).getAsJsonObject();
                for (Field f : fields(entry.getKey())) {
                    if (row.has(f.getName())) {
                        set(f, objects.get(i), decode(row.get(f.getName()), f.getType(), f));
                    }
                }
            }
            managed.addAll(objects);
        }
    }

    private Object decode(JsonElement e, Class<?> type, Field field) {
        if (e.isJsonNull()) {
            return null;
        } else if (RealmModel.class.isAssignableFrom(type)) {
            return table(type).get(e.getAsInt());
        } else if (List.class.isAssignableFrom(type)) {
            Class<?> elementType = typeArgument(field);
            RealmList<Object> list = new RealmList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(decode(item, elementType, null));
            }
            return list;
        } else if (type == byte[].class) {
            return Base64.getDecoder().decode(e.getAsString());
        } else if (type == String.class) {
            return e.getAsString();
        } else if (type == boolean.class || type == Boolean.class) {
            return e.getAsBoolean();
        } else if (type == int.class || type == Integer.class) {
            return e.getAsInt();
        } else if (type == long.class || type == Long.class) {
            return e.getAsLong();
        } else if (type == float.class || type == Float.class) {
            return e.getAsFloat();
        } else if (type == double.class || type == Double.class) {
            return e.getAsDouble();
        } else if (type == short.class || type == Short.class) {
            return e.getAsShort();
        } else if (type == byte.class || type == Byte.class) {
            return e.getAsByte();
        }
        throw new IllegalStateException("Unsupported field type " + type);
    }

    /** Writes every table to the file (through a temporary file, then a rename). */
    synchronized void save() {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (List<Object> rows : tables.values()) {
            for (int i = 0; i < rows.size(); i++) {
                index.put(rows.get(i), i);
            }
        }
        JsonObject tablesJson = new JsonObject();
        for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
            JsonObject table = new JsonObject();
            table.addProperty("class", entry.getKey().getName());
            JsonArray fieldNames = new JsonArray();
            JsonArray rows = new JsonArray();
            for (Field f : fields(entry.getKey())) {
                fieldNames.add(f.getName());
            }
            for (Object object : entry.getValue()) {
                JsonObject row = new JsonObject();
                for (Field f : fields(entry.getKey())) {
                    row.add(f.getName(), encode(get(f, object), index));
                }
                rows.add(row);
            }
            table.add("fields", fieldNames);
            table.add("rows", rows);
            tablesJson.add(tableName(entry.getKey()), table);
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", version);
        root.add("tables", tablesJson);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        stamp = stampOfFile();
    }

    private static JsonElement encode(Object value, Map<Object, Integer> index) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof RealmModel) {
            Integer row = index.get(value);
            if (row == null) {
                throw new IllegalStateException("Linked object is not in this Realm: " + value);
            }
            return new JsonPrimitive(row);
        } else if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(encode(item, index));
            }
            return array;
        } else if (value instanceof byte[]) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    /** The rows of a class, with their backlinks brought up to date. */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> type) {
        // Backlinks are refilled only here, as fixed lists, and the rows come back as a copy of
        // the table at this call, while Realm's results and backlinks update on their own after
        // each write.
        if (linksStale) {
            linkBack();
        }
        return new ArrayList<>((List<E>) table(type));
    }

    private List<Object> table(Class<?> type) {
        return tables.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /**
     * Copies an object and what it links to into the store, replacing a row with the same primary
     * key in place; an object already in the store is kept as it is.
     */
    synchronized Object insert(Object source, Map<Object, Object> done) {
        if (source == null || managed.contains(source)) {
            return source;
        }
        Object target = done.get(source);
        if (target != null) {
            return target;
        }
        Class<?> type = source.getClass();
        Field key = primaryKey(type);
        if (key != null) {
            Object keyValue = get(key, source);
            for (Object row : table(type)) {
                if (Objects.equals(get(key, row), keyValue)) {
                    target = row;
                    break;
                }
            }
        }
        if (target == null) {
            target = newInstance(type);
            table(type).add(target);
            managed.add(target);
        }
        done.put(source, target);
        copyFields(source, target, linked -> insert(linked, done));
        linksStale = true;
        return target;
    }

    /** A deep copy outside the store; an object reached twice is copied once. */
    static Object detach(Object source, Map<Object, Object> done) {
        if (source == null) {
            return null;
        }
        Object copy = done.get(source);
        if (copy == null) {
            copy = newInstance(source.getClass());
            done.put(source, copy);
            copyFields(source, copy, linked -> detach(linked, done));
        }
        return copy;
    }

    private static void copyFields(Object from, Object to, UnaryOperator<Object> link) {
        for (Field f : fields(from.getClass())) {
            Object value = get(f, from);
            if (value instanceof RealmModel) {
                value = link.apply(value);
            } else if (value instanceof Collection) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (Collection<?>) value) {
                    list.add(item instanceof RealmModel ? link.apply(item) : item);
                }
                value = list;
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            set(f, to, value);
        }
    }

    /** Sets every @LinkingObjects field to the rows whose named field links to its object. */
    private void linkBack() {
        for (Map.Entry<Class<?>, List<Object>> entry : new ArrayList<>(tables.entrySet())) {
            for (Field backlink : allFields(entry.getKey())) {
                LinkingObjects annotation = backlink.getAnnotation(LinkingObjects.class);
                if (annotation == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Class<Object> origin = (Class<Object>) typeArgument(backlink);
                Field originField = field(origin, annotation.value());
                if (originField == null) {
                    throw new IllegalStateException("@LinkingObjects names no field of "
                                                    + origin.getSimpleName() + ": " + annotation.value());
                }
                Map<Object, List<Object>> owners = new IdentityHashMap<>();
                for (Object owner : table(origin)) {
                    Object value = get(originField, owner);
                    Collection<?> targets = value instanceof Collection ? (Collection<?>) value
                                                                        : Collections.singletonList(value);
                    for (Object target : targets) {
                        owners.computeIfAbsent(target, k -> new ArrayList<>()).add(owner);
                    }
                }
                for (Object row : entry.getValue()) {
                    set(backlink, row, new RealmResults<>(this, origin, owners.getOrDefault(row, new ArrayList<>())));
                }
            }
        }
        linksStale = false;
    }

    static String tableName(Class<?> type) {
        RealmClass annotation = type.getAnnotation(RealmClass.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : type.getSimpleName();
    }

    /** Instance fields of the class and its superclasses below RealmObject, @Ignore ones left out. */
    private static List<Field> allFields(Class<?> type) {
        return ALL_FIELDS.computeIfAbsent(type, Store::declaredFields);
    }

    private static List<Field> declaredFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                    && !f.isAnnotationPresent(Ignore.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** The stored fields: all but the backlinks. */
    static List<Field> fields(Class<?> type) {
        return STORED_FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>(allFields(t));
            fields.removeIf(f -> f.isAnnotationPresent(LinkingObjects.class));
            return fields;
        });
    }

    /** A field that queries can name (stored or backlink), or null. */
    static Field field(Class<?> type, String name) {
        for (Field f : allFields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Class<?> typeArgument(Field field) {
        return (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object object, Object value) {
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No usable no-argument constructor in " + type, e);
        }
    }
}
