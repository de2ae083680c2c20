/*
 * Defines what a search backend supplies to this package: text and color product searches, the
 * full filter catalogue, and, for a given selection, the values each filter key still allows,
 * keyed by filter key.
 */
package com.welnemex.search;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Keep
interface SearchProvider {
    @NonNull
    List<SearchResult> searchText(@NonNull ProductSearch search);

    @NonNull
    List<SearchResult> searchColor(ProductSearch search);

    @NonNull
    Collection<SearchFilter> fetchAllFilters(boolean inspirations, @Nullable Collection<SearchFilter> current);

    /**
     * SearchFilterSet treats an empty map as a selection with no valid filters and rolls back the
     * latest addition.
     */
    @NonNull
    Map<String, Collection<String>> fetchFilters(boolean inspirations, @Nullable Collection<SearchFilter> current);

    @NonNull
    Map<String, Collection<String>> fetchInspirationFilters(@Nullable Collection<SearchFilter> current) throws IOException;

    @NonNull
    Map<String, Collection<String>> fetchProductFilters(@Nullable Collection<SearchFilter> current) throws IOException;
}
