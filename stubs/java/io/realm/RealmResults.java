// Stand-in for Realm's query results (and backlink results): a read-only list of stored objects.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Store store;
    private final Class<E> type;
    /**
     * The rows are a fixed list here, unlike Realm's results, which stay live and follow later
     * writes.
     */
    private final List<E> rows;

    RealmResults(Store store, Class<E> type, List<E> rows) {
        this.store = store;
        this.type = type;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    /** A query over these results only. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, type, rows);
    }
}
