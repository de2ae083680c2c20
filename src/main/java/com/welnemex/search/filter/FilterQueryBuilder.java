/*
 * Builds SQL that returns the filter keys and translated values of products matching every given
 * filter. Each filter becomes a subquery selecting productUUIDs whose hash is among that filter's
 * value hashes. The subqueries are joined with INTERSECT, and the result is joined back to
 * product_filters on productUUID. The builder is returned unfinished so callers can append a WHERE
 * clause.
 */
package com.welnemex.search.filter;

import android.support.annotation.NonNull;

import com.welnemex.search.SearchFilter;

import java.util.Collection;

class FilterQueryBuilder {

    @NonNull
    static StringBuilder buildIntersectionQuery(Collection<SearchFilter> filters) {
        final StringBuilder productsHashQuery = new StringBuilder()
                .append("SELECT DISTINCT ")
                .append("   filterKey, translatedValue ")
                .append(" FROM ")
                .append(" product_filters ")
                .append("    INNER JOIN ( ");

        int filterCount = 0;
        for (SearchFilter filter : filters) {
            appendFilterHashes(filter, productsHashQuery);
            // INTERSECT goes only between subqueries; for example, two filters give A INTERSECT B,
            // so a product must match each filter.
            if (++filterCount < filters.size()) {
                productsHashQuery.append(" INTERSECT ");
            }
        }
        productsHashQuery
                .append(" ) t ON t.productUUID = product_filters.productUUID");
        return productsHashQuery;
    }

    static final void appendFilterHashes(SearchFilter filter, StringBuilder query) {
        query.append("SELECT productUUID FROM product_filters WHERE hash IN ( ");
        int hashCount = 0;
        // Hashes are appended as numeric literals separated by commas, for example IN ( 11 , 42 ).
        for (Long hash : filter.toValuesHashArray()) {
            if (hashCount++ != 0) {
                query.append(" , ");
            }
            query.append(hash);
        }
        query.append(" ) ");
    }

}
