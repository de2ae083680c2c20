/*
 * Stores product filter attributes in a SQLite table named product_filters, kept in a separate
 * database file for each package id, and reads them back as search filters. insertAttribute writes
 * one row at a time. bulkInsert passes a whole collection to insertAttributes, which writes it in
 * one transaction. clearFilters deletes every row. loadFilters groups the distinct rows into
 * SearchFilter objects. queryFilterValues runs the intersection SQL from FilterQueryBuilder to
 * find which values still apply to products that match all chosen filters. Each operation opens
 * its own helper or database handle and closes it when it finishes.
 */
package com.welnemex.search.filter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.search.SearchFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FilterDatabase extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * The file name comes from getDatabaseName, so each package id gets its own database file; the
     * schema version is fixed at 1.
     */
    public FilterDatabase(@NonNull final Configuration configuration) {
        super(configuration.getApplicationContext(), getDatabaseName(configuration), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Returns one SearchFilter per distinct filterKey among rows with the given flag, each holding
     * a ProductKeyValue per distinct row. Rows arrive sorted by filterKey then filterValue, so
     * each filter receives its values in ascending order, but the returned collection follows
     * HashMap order.
     */
    public static Collection<SearchFilter> loadFilters(final Configuration configuration,
                                                       final boolean isInspiration) {
        Map<String, SearchFilter> filtersMap = new HashMap<>();
        // Resources close in reverse order: the cursor first, then the SQLiteDatabase, then the
        // helper.
        try (FilterDatabase database = new FilterDatabase(configuration);
             // Use a Cursor to execute the SELECT command as we get multiple result rows
             SQLiteDatabase readableDatabase = database.getReadableDatabase();
             final Cursor cursor = readableDatabase
                     .rawQuery(new StringBuilder()
                                     .append(" SELECT DISTINCT ")
                                     .append("   filterKey, ")
                                     .append("   filterValue, ")
                                     .append("   translatedKey, ")
                                     .append("   translatedValue ")
                                     .append(" FROM product_filters WHERE isInspiration = ? ")
                                     .append("ORDER BY filterKey, filterValue ASC")
                                     .toString(),
                             new String[]{isInspiration ? "1" : "0"})) {
            // With no rows, a new empty list is returned instead of the map's values view.
            if (cursor.moveToFirst()) {
                do {
                    final String key = cursor.getString(0);
                    SearchFilter searchFilter = filtersMap.get(key);
                    // The first row for a key creates its filter; later rows with the same key,
                    // for example color/red then color/blue, are added to that same filter.
                    if (searchFilter == null) {
                        searchFilter = new SearchFilter(key);
                        filtersMap.put(key, searchFilter);
                    }
                    // Cursor columns follow the SELECT order: 0 filterKey, 1 filterValue, 2
                    // translatedKey, 3 translatedValue.
                    searchFilter.add(new ProductKeyValue(
                            key,
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            true));
                } while (cursor.moveToNext());
            } else {
                return new ArrayList<>();
            }
        }
        return filtersMap.values();
    }

    /**
     * Maps each filterKey to the set of values shared by products that match all given filters,
     * from the rows with the given isInspiration flag. Any exception is printed, and the entries
     * collected so far are returned.
     */
    public static Map<String, Collection<String>> queryFilterValues(Configuration configuration, boolean isInspiration,
                                                                    Collection<SearchFilter> filters) {
        Map<String, Collection<String>> filterValues = new HashMap<>();
        try (FilterDatabase database = new FilterDatabase(configuration)) {
            // The isInspiration condition goes after the JOIN, so it restricts only the outer
            // product_filters rows; the inner per-filter subqueries match hashes whatever the flag
            // is.
            final StringBuilder productsHashQuery = FilterQueryBuilder.buildIntersectionQuery(filters)
                    .append(" WHERE product_filters.isInspiration = ?");
            try (final Cursor cursor = database.getReadableDatabase()
                    .rawQuery(productsHashQuery.toString(), new String[]{isInspiration ? "1" : "0"})) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 is translatedValue in the builder's SELECT, so the collected
                        // values are translated values.
                        final String filterKey = cursor.getString(0);
                        final String filterValue = cursor.getString(1);
                        Collection<String> values = filterValues.get(filterKey);
                        if (values == null) {
                            // A HashSet collapses repeated values for the same key.
                            values = new HashSet<>();
                            filterValues.put(filterKey, values);
                        }
                        values.add(filterValue);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            // Errors are only printed, and the caller receives whatever map was built so far,
            // possibly empty.
            ex.printStackTrace();
        }
        return filterValues;
    }

    /**
     * Builds a single INSERT with one seven-placeholder tuple per attribute and a flat parameter
     * array in the same order, then runs it in one transaction so all rows commit together or none
     * do.
     */
    private <T extends ProductAttribute> void insertAttributes(SQLiteDatabase db, String productUUID, boolean isInspiration, Collection<T> attributes) {
        final StringBuilder query = new StringBuilder()
                .append("INSERT INTO product_filters ")
                .append("( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration ) ")
                .append(" VALUES ");
        // Seven slots per attribute; for example, three attributes give 21 parameters and three
        // tuples.
        Object[] parameters = new Object[attributes.size() * 7];
        int inc = 0;
        for (T attr : attributes) {
            // inc is 0 before the first tuple and 7, 14 and so on afterwards, so a comma goes
            // before every tuple except the first.
            if (inc > 6) {
                query.append(",");
            }
            query.append("( ?, ?, ?, ?, ?, ?, ?)");
            parameters[inc++] = ProductAttribute.hashCode(attr);
            parameters[inc++] = attr.getKey();
            parameters[inc++] = attr.getTranslatedKey();
            parameters[inc++] = attr.getValue();
            parameters[inc++] = attr.getTranslatedValue();
            parameters[inc++] = productUUID;
            // The flag is stored as 1 or 0, which matches the "1"/"0" string arguments used by the
            // queries.
            parameters[inc++] = isInspiration ? 1 : 0;
        }

        // Insert into database
        db.beginTransaction();
        try {
            db.execSQL(query.toString(), parameters);
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; if execSQL
            // throws, the insert is rolled back.
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void createDatabase(@NonNull final Configuration configuration) {
        // Trigger database creation
        try (FilterDatabase filterDatabase = new FilterDatabase(configuration)) {
            // Opening a writable database makes SQLiteOpenHelper create the file if it is absent;
            // the handle is closed at once.
            filterDatabase.getWritableDatabase().close();
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * SQLite errors are swallowed; since the transaction then ends without being marked
     * successful, the rows stay as they were. The handle is closed in every case.
     */
    public void clearFilters() {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(" DELETE FROM product_filters; ");
            db.setTransactionSuccessful();
        } catch (SQLiteException ignored) {

        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Uses the same name pattern as getDatabaseName, so it points at the file this helper opens.
     */
    public static final File getDatabaseFile(@NonNull final Configuration configuration) {
        return configuration.getApplicationContext()
                .getDatabasePath(String.format("%s_filters.db", configuration.getPackageId()));
    }

    public static final String getDatabaseName(@NonNull final Configuration configuration) {
        return String.format("%s_filters.db", configuration.getPackageId());
    }

    /**
     * Single-row form of insertAttributes without an explicit transaction; the database handle
     * closes after the statement.
     */
    public void insertAttribute(String productUUID, boolean isInspiration, ProductAttribute attribute) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.execSQL("INSERT INTO product_filters " +
                            "( hash, filterKey, translatedKey, filterValue, translatedValue, productUUID, isInspiration ) " +
                            " VALUES ( ?, ?, ?, ?, ?, ?, ?);",
                    new Object[]{
                            ProductAttribute.hashCode(attribute),
                            attribute.getKey(),
                            attribute.getTranslatedKey(),
                            attribute.getValue(),
                            attribute.getTranslatedValue(),
                            productUUID,
                            isInspiration ? 1 : 0});
        }
    }

    /**
     * Any exception is logged and not rethrown. A failed execSQL leaves no rows from this batch,
     * because insertAttributes rolls back.
     */
    public <T extends ProductAttribute> void bulkInsert(String productUUID, boolean isInspiration, Collection<T> attributes) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            insertAttributes(db, productUUID, isInspiration, attributes);
        } catch (Exception ex) {
            Log.e("Variable-SDK", "bulkInsert error", ex);
        }
    }
}
