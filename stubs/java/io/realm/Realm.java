// Stand-in for Realm: a handle on the objects of one configuration's file (see Store for the
// format), read when opened and written when a transaction ends. It does not encrypt. To write a
// file from outside the app: getInstance on a configuration built with directory(folder) and
// name(file), executeTransaction calling insertOrUpdate on the objects, then close.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    static volatile File filesDir;

    private final Store store;
    private final RealmConfiguration configuration;
    private boolean inTransaction;
    private boolean closed;

    private Realm(Store store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    /** Files go under the context's files directory. */
    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Each call opens a new handle and reads the file again, unlike Realm, which hands back
        // one reference-counted instance per thread and configuration.
        return new Realm(Store.open(configuration), configuration);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz, store.rows(clazz));
    }

    /** Runs the transaction and writes the file; if it throws, the file's contents are read back. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (store) {
            if (inTransaction) {
                throw new IllegalStateException("The Realm is already in a write transaction");
            }
            inTransaction = true;
            try {
                transaction.execute(this);
                store.save();
            } catch (RuntimeException | Error e) {
                store.load(configuration);
                throw e;
            } finally {
                inTransaction = false;
            }
        }
    }

    /** Stores a copy of the object and of what it links to, replacing rows by primary key. */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("insertOrUpdate outside a write transaction");
        }
        store.insert(object, new IdentityHashMap<>());
    }

    /** A deep copy that stays usable after close. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        // This stub still copies after close, unlike Realm, which throws IllegalStateException
        // from copyFromRealm on a closed instance.
        return (E) Store.detach(realmObject, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add((E) Store.detach(object, done));
        }
        return copies;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
