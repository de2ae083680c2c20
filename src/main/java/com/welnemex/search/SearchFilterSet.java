/*
 * Keeps three case-insensitive maps of search filters and updates them as values are added or
 * removed: every known filter, the filters still offered under the current selection, and the
 * selected values. initialize loads all filters from the provider on a pool thread, keeps only
 * those with more than one value, then notifies the listener through ThreadMarshaller. add and
 * remove change the selection and then call refreshAvailable. That method asks the provider which
 * values remain possible and rebuilds the available map from allFilters. preferOnline and
 * isInspirationsFilterSet choose the provider and its mode, so they must be set before initialize,
 * since loading and refreshing read those fields when they run.
 */
package com.welnemex.search;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class SearchFilterSet {
    /**
     * Keys compare ignoring case, so "Color" and "color" address the same entry in each of these
     * maps.
     */
    private final Map<String, SearchFilter> selectedFilters = new TreeMap<>(String::compareToIgnoreCase);
    private final Map<String, SearchFilter> availableFilters = new TreeMap<>(String::compareToIgnoreCase);
    private final Map<String, SearchFilter> allFilters = new TreeMap<>(String::compareToIgnoreCase);
    /**
     * The local Realm provider is used until preferOnline(true) swaps in the Retrofit one.
     */
    private SearchProvider provider = new RealmSearchProvider();

    /**
     * Passed to every provider fetch made by this class.
     */
    private boolean isInspirationsSet = false;

    public SearchFilterSet() {
    }

    /**
     * Fills the three maps in parallel and blocks the constructing thread until every merge has
     * finished. Duplicate keys within one collection are merged as mergeFilter describes, and the
     * provider stays the default.
     */
    public SearchFilterSet(Collection<SearchFilter> all, Collection<SearchFilter> available, Collection<SearchFilter> selected) {
        CompletableFuture.allOf(
                CompletableFuture.supplyAsync(() -> this.populateAllFilters(all)),
                CompletableFuture.supplyAsync(() -> this.populateAvailableFilters(available)),
                CompletableFuture.supplyAsync(() -> this.populateSelectedFilters(selected))
        ).join();
    }

    private Boolean populateAvailableFilters(Collection<SearchFilter> filters) {
        return joinFilters(filters, availableFilters);
    }

    private Boolean populateSelectedFilters(Collection<SearchFilter> filters) {
        return joinFilters(filters, selectedFilters);
    }

    private Boolean populateAllFilters(Collection<SearchFilter> filters) {
        return joinFilters(filters, allFilters);
    }

    /**
     * The stream is collected to a list before joining so that every merge is started before the
     * first join blocks. A single lazy stream would start and wait for each merge in turn.
     */
    private static boolean joinFilters(Collection<SearchFilter> filters, Map<String, SearchFilter> map) {
        // start one merge per filter, then wait for all of them
        StreamSupport.stream(StreamSupport.stream(filters)
                .map((filter -> mergeFilterAsync(map, filter)))
                .collect(Collectors.toList()))
                .forEach(CompletableFuture::join);
        // Always true; the value only lets the populate methods serve as supplyAsync suppliers.
        return true;
    }

    private static CompletableFuture mergeFilterAsync(Map<String, SearchFilter> map, SearchFilter filter) {
        return CompletableFuture.supplyAsync(() -> mergeFilter(map, filter));
    }

    /**
     * The first filter seen for a key is stored as given. Later filters with the same key,
     * ignoring case, add their attributes to that stored instance instead of replacing it. The
     * merges run on pool threads, so one merge runs at a time.
     */
    private static synchronized boolean mergeFilter(Map<String, SearchFilter> map, SearchFilter filter) {
        SearchFilter existingFilter = map.get(filter.getKey());
        if (existingFilter == null) {
            map.put(filter.getKey(), filter);
            return true;
        }
        existingFilter.addAll(filter.getAttributes());
        return true;
    }

    /**
     * Runs whether or not deselect completed normally, so the listener always hears back.
     */
    private Object onRemoveDone(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener, Void aVoid) {
        // The callback is posted through ThreadMarshaller instead of being called on the pool
        // thread that ran deselect.
        ThreadMarshaller.dispatch(() -> this.notifyAvailable(onSearchFilterFetchListener));
        return null;
    }

    private void refreshAndNotify(ProductAttribute addedAttribute, @NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        // isAddition is true here, so an addition that leaves the provider with no filters is
        // undone before the listener is notified.
        refreshAvailable(addedAttribute, true);
        ThreadMarshaller.dispatch(() -> this.notifyFetched(onSearchFilterFetchListener));
    }

    private void notifyAvailable(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        onSearchFilterFetchListener.onFilterFetch(this);
    }

    private void deselectValue(@NonNull String key, @NonNull String value) {
        deselect(key, value);
    }

    @AnyThread
    public synchronized void add(@NonNull String key, @NonNull String value, @NonNull OnSearchFilterFetchListener listener) {
        // The value may match either the translated or the raw value. The filter stored under key
        // is searched first; failing that, any filter with an attribute whose translated key
        // equals key is searched.
        ProductAttribute addedAttribute = findAttribute(allFilters, key, value);
        SearchFilter selectedFilter = findFilter(selectedFilters, key);
        // The first value for a key creates a one-value selected filter under the attribute's own
        // key, not the key argument, so a translated key still lands under the stored key.
        if (selectedFilter == null) {
            SearchFilter newFilter = new SearchFilter(addedAttribute.getKey(), Arrays.asList(new ProductAttribute[]{addedAttribute}));
            selectedFilters.put(newFilter.getKey(), newFilter);
        } else {
            // Duplicates are detected on the translated value ignoring case. Returning here
            // schedules no refresh, so the listener is not called; the same holds for the
            // unavailable case below.
            boolean isAttributeSelected = selectedFilter.containsValue(candidate -> hasSameTranslatedValue(addedAttribute, candidate));
            if (isAttributeSelected) {
                return;
            }

            // only add values whose filter is still available
            boolean isAttributeAvailable = availableFilters.containsKey(addedAttribute.getKey());
            if (!isAttributeAvailable) {
                return;
            }
            selectedFilter.add(addedAttribute);
        }
        // The refresh runs on a pool thread and waits for this object's lock, because
        // refreshAvailable is synchronized too.
        CompletableFuture.runAsync(() -> refreshAndNotify(addedAttribute, listener));
    }

    private synchronized void registerFilter(SearchFilter filter) {
        // Filters with one value or none are dropped because they offer no choice. A later filter
        // whose key matches ignoring case replaces the earlier one in both maps.
        if (filter.sizeOfValues() > 1) {
            allFilters.put(filter.getKey(), filter);
            availableFilters.put(filter.getKey(), filter);
        }
    }

    private void loadFilters(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        // Passes no current selection. Both maps are filled before the listener is dispatched.
        StreamSupport.stream(provider.fetchAllFilters(isInspirationsSet, null)).forEach(filter -> registerFilter(filter));
        ThreadMarshaller.dispatch(() -> notifySelected(onSearchFilterFetchListener));
    }

    private void notifySelected(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        onSearchFilterFetchListener.onFilterFetch(this);
    }

    private void notifyFetched(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        onSearchFilterFetchListener.onFilterFetch(this);
    }

    @NonNull
    public Collection<SearchFilter> getAllFilters() {
        // The returned collection is a live view sorted by key ignoring case, so it reflects later
        // changes made on worker threads.
        return allFilters.values();
    }

    @NonNull
    public Collection<SearchFilter> getAvailableFilters() {
        return availableFilters.values();
    }

    public Collection<String> getAvailableKeys() {
        return availableFilters.keySet();
    }

    @Nullable
    public SearchFilter getAvailableSearchFilter(@NonNull String key) {
        return findFilter(availableFilters, key);
    }

    @NonNull
    public Collection<SearchFilter> getSelectedFilters() {
        return selectedFilters.values();
    }

    @AnyThread
    public void remove(@NonNull String key,
                       @NonNull String value,
                       @NonNull OnSearchFilterFetchListener listener) {
        // deselect runs on the common pool, and the listener is dispatched once it ends, whatever
        // the outcome.
        CompletableFuture.runAsync(() -> deselectValue(key, value))
                .whenComplete((v, error) -> onRemoveDone(listener, v));
    }

    @NonNull
    public Collection<String> getSelectedValues(@NonNull String key) {
        // A direct case-insensitive lookup, without findFilter's translated-key fallback. It
        // returns a new empty list when nothing is selected for the key.
        SearchFilter filter = selectedFilters.get(key);
        if (filter == null) {
            return new ArrayList<>();
        }
        return filter.getValues();
    }

    public void initialize(@NonNull OnSearchFilterFetchListener onSearchFilterFetchListener) {
        // Returns at once; the listener is called later, after loadFilters has filled the maps.
        CompletableFuture.runAsync(() -> loadFilters(onSearchFilterFetchListener));
    }

    public SearchFilterSet isInspirationsFilterSet(boolean isInspirations) {
        this.isInspirationsSet = isInspirations;
        // Setting true also switches to the online provider; setting false leaves the current
        // provider unchanged.
        if (this.isInspirationsSet) {
            preferOnline(true);
        }
        return this;
    }

    public SearchFilterSet preferOnline(boolean preferOnline) {
        if (preferOnline) {
            // The session token and subscription id are read once here, so a later change to them
            // takes effect only on another call.
            Configuration configuration = Variable.instance().getConfiguration();
            this.provider = new RetrofitSearchProvider(configuration.getSessionToken(), configuration.getSubscriptionID());
        } else {
            this.provider = new RealmSearchProvider();
        }
        return this;
    }

    /**
     * Removes the given value from the selected filters and refreshes the available filters.
     */
    @WorkerThread
    private synchronized void deselect(@NonNull String key, @NonNull String value) {
        // get attribute from all filters
        ProductAttribute attributeToRemove = findAttribute(allFilters, key, value);

        // Looked up by the attribute's own key, which can differ from the key argument when a
        // translated key was passed.
        SearchFilter selectedFilter = selectedFilters.get(attributeToRemove.getKey());

        if (selectedFilter == null) {
            return;
        }
        // update selectedFilters - remove filter or remove attribute from filter
        if (selectedFilter.sizeOfValues() == 1) {
            selectedFilters.remove(attributeToRemove.getKey());
            // the deselected key offers all its values again
            availableFilters.put(attributeToRemove.getKey(), allFilters.get(attributeToRemove.getKey()));
        } else {
            // Matches on the raw value, whereas add deduplicates on the translated value ignoring
            // case.
            selectedFilter.remove(candidate -> hasSameValue(attributeToRemove, candidate));
        }

        // if nothing else is selected, then reset all filters
        if (selectedFilters.size() == 0) {
            availableFilters.clear();
            availableFilters.putAll(allFilters);
            return;
        }
        // isAddition is false, so an empty provider answer after a removal leaves the available
        // filters as they are.
        refreshAvailable(attributeToRemove, false);
    }

    @WorkerThread
    private synchronized void refreshAvailable(@NonNull ProductAttribute attribute, boolean isAddition) {
        // Built in full before the swap at the end, so the available map changes in a single
        // clear-and-putAll step under the lock.
        Map<String, SearchFilter> newFilters = new HashMap<>();
        long start = System.currentTimeMillis();
        // A synchronous provider call made while holding the lock, so concurrent add and deselect
        // work waits for it.
        Map<String, Collection<String>> providerFilters = provider.fetchFilters(isInspirationsSet, selectedFilters.values());
        Log.d("Variable-SDK", "fetchFilters took " + (System.currentTimeMillis() - start) + " ms");
        // After adding value v for key k, an empty answer calls deselect(k, v). That drops v and
        // refreshes again with isAddition false, so the recursion stops after one step; the lock
        // is reentrant.
        if (providerFilters.size() == 0) {
            Log.d("Variable-SDK", "invalid filter set configuration. deselecting until valid");
            // Only an added value is deselected; after a removal the available filters stay.
            if (isAddition) {
                deselect(attribute.getKey(), attribute.getTranslatedValue());
            }
            return;
        }

        for (Map.Entry<String, Collection<String>> searchFilterEntry : providerFilters.entrySet()) {

            // Keys the provider returns that allFilters cannot resolve are skipped.
            SearchFilter localFilter = findFilter(allFilters, searchFilterEntry.getKey());
            if (localFilter == null) {
                continue;
            }
            // Keeps the local attribute objects whose translated value appears in the provider's
            // list. For example, a provider list of "Red" and "Blue" against local Red, Green and
            // Blue leaves Red and Blue.
            Set<ProductAttribute> matches = StreamSupport.parallelStream(localFilter.getAttributes())
                    .filter(localAttribute -> {
                        return valueInEntry(searchFilterEntry, localAttribute);
                    })
                    .collect(Collectors.toSet());

            newFilters.put(localFilter.getKey(), new SearchFilter(localFilter.getKey(), matches));

        }

        // ensure that the attribute's filter does not become unavailable; a key not offered before
        // keeps the provider's values
        SearchFilter availableFilter = availableFilters.get(attribute.getKey());
        if (availableFilter != null) {
            newFilters.put(attribute.getKey(), availableFilter);
        }

        // With exactly one selected key, that key offers every value from allFilters, so any of
        // its values can still be picked. With two or more keys, its values are narrowed like any
        // other.
        if (selectedFilters.size() == 1) {
            String selectedFilterKey = selectedFilters.keySet().iterator().next();
            SearchFilter selectedFilterData = findFilter(allFilters, selectedFilterKey);
            if (selectedFilterData == null) {
                Log.wtf("Variable-SDK", "did not find search filter (code 100)");
            }
            newFilters.put(selectedFilterKey, new SearchFilter(selectedFilterKey, selectedFilterData.getAttributes()));
        }

        availableFilters.clear();
        availableFilters.putAll(newFilters);
    }

    private static boolean valueInEntry(Map.Entry<String, Collection<String>> entry, ProductAttribute attribute) {
        return entry.getValue().contains(attribute.getTranslatedValue());
    }

    private static boolean hasSameTranslatedValue(ProductAttribute reference, ProductAttribute attribute) {
        // Ignores case, so "red" and "Red" count as the same selection.
        return attribute.getTranslatedValue().equalsIgnoreCase(reference.getTranslatedValue());
    }

    private static boolean hasSameValue(ProductAttribute reference, ProductAttribute attribute) {
        return Objects.equals(attribute.getValue(), reference.getValue());
    }

    @Nullable
    private static SearchFilter findFilter(Map<String, SearchFilter> filters, String key) {
        SearchFilter selectedFilter = filters.get(key);
        if (selectedFilter != null) {
            return selectedFilter;
        }

        ProductAttribute defaultAttribute = null;
        for (SearchFilter each : filters.values()) {
            if (each == null) continue;
            defaultAttribute = each.getAttribute(candidate -> matchesKey(key, candidate));
            if (defaultAttribute != null) break;
        }

        if (defaultAttribute == null) return null;

        selectedFilter = filters.get(defaultAttribute.getTranslatedKey());
        if (selectedFilter != null) {
            return selectedFilter;
        }

        return filters.get(defaultAttribute.getKey());

    }

    /**
     * If the map holds key (ignoring case), only that filter is searched. Otherwise every filter
     * is scanned for an attribute with that exact translated key. Returns null when nothing
     * matches.
     */
    private static ProductAttribute findAttribute(Map<String, SearchFilter> filters, String key, String value) {
        Predicate<ProductAttribute> predicate = candidate -> matchesValue(value, candidate);
        if (filters.containsKey(key)) {
            SearchFilter selectedFilter = Objects.requireNonNull(filters.get(key));
            return selectedFilter.getAttribute(predicate);
        }

        Predicate<ProductAttribute> keyAndValuePredicate = candidate -> matchesKeyAndPredicate(key, predicate, candidate);

        for (SearchFilter searchFilter : filters.values()) {
            ProductAttribute attribute = searchFilter.getAttribute(keyAndValuePredicate);
            if (attribute != null) {
                return attribute;
            }
        }
        return null;
    }

    private static boolean matchesKeyAndPredicate(String key, Predicate<ProductAttribute> predicate, ProductAttribute attribute) {
        // Objects.equals is case-sensitive, unlike the map lookups.
        return Objects.equals(attribute.getTranslatedKey(), key) && predicate.test(attribute);
    }

    private static boolean matchesValue(String value, ProductAttribute attribute) {
        return Objects.equals(attribute.getTranslatedValue(), value) || Objects.equals(attribute.getValue(), value);
    }

    private static boolean matchesKey(String key, ProductAttribute attribute) {
        return Objects.equals(attribute.getKey(), key) || Objects.equals(attribute.getTranslatedKey(), key);
    }
}
