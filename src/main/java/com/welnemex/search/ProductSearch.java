/*
 * Builds and runs a product search, either by color or by text, with paging, sorting, filters and
 * a target illuminant and observer. Callers set terms and options through chained setters and then
 * call execute. The search object itself is handed to a SearchProvider, which reads its settings
 * back through the getters. preferOnline picks a remote provider built from the current session
 * token and subscription, otherwise a local Realm provider is used. The asynchronous execute runs
 * the same search off the caller's thread and dispatches the results or the error through
 * ThreadMarshaller.
 */
package com.welnemex.search;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.product.SearchResult;
import com.welnemex.util.ThreadMarshaller;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import java8.util.concurrent.CompletableFuture;

@Keep
public class ProductSearch {
    private int limit = 50;
    private int skip = 0;
    private ColorDelta.Types colorDeltaType = ColorDelta.Types.DeltaE2000;
    /**
     * Default match cutoff, read by providers through getMaximumAcceptableDeltaE together with
     * colorDeltaType.
     */
    private double maximumAcceptableDeltaE = 12.5;

    private final HashMap<String, SearchFilter> filterDescriptors;
    private ColorSearchTerm colorSearchTerm;
    private String textTerm;
    /**
     * Null until isInspirationSearch(boolean) is called, so the getter reports three states:
     * unset, true or false.
     */
    private Boolean isInspirationSearch = null;
    private boolean preferOnline = false;

    private Illuminants targetIlluminant = Illuminants.D50;
    private Observer targetObserver = Observer.TWO_DEGREE;

    /**
     * Insertion order is the sort priority; putting an existing key again keeps its original
     * position and only changes its direction.
     */
    private final LinkedHashMap<String, Boolean> sortOrder = new LinkedHashMap<>();

    public static String[] allSortKeys() {
        return new String[] { "Vendor Order", "Code", "Name", "Saturation", "Brightness", "Hue" };
    }

    /**
     * Starts with one ascending name sort, so the fallback in execute that fills in every sort key
     * only runs after that key is removed.
     */
    public ProductSearch() {
        addSortKey("name", true);
        filterDescriptors = new HashMap<>();
    }

    @NonNull
    public ProductSearch addSearchFilter(@NonNull SearchFilter filter) {
        // If a filter with the same key is already present, it is kept and the new one is dropped
        // rather than replacing it.
        if (!filterDescriptors.containsKey(filter.getKey())) {
            filterDescriptors.put(filter.getKey(), filter);
        }
        return this;
    }

    @NonNull
    public ProductSearch addSortKey(@NonNull String key, boolean isAscending) {
        sortOrder.put(key, isAscending);
        return this;
    }

    @NonNull
    public ProductSearch clearSearchFilters() {
        filterDescriptors.clear();
        return this;
    }

    public List<SearchResult> execute() {
        // Color wins: a text term set alongside a color term is logged and cleared on this object,
        // so it also stays cleared for later runs.
        if (colorSearchTerm != null && textTerm != null) {
            Log.e("Variable-SDK", "ignoring text term.", new VariableException(9004,
                    "cannot search by text and color at the same time"));
            textTerm = null;
        }

        // A text search with no sort keys gets every key from allSortKeys, ascending, in that
        // list's order.
        if (colorSearchTerm == null) {
            if (sortOrder.isEmpty()) {
                for (String s : allSortKeys()) {
                    sortOrder.put(s, true);
                }
            }
        }

        SearchProvider provider;
        if (preferOnline) {
            Configuration config = Variable.instance().getConfiguration();
            provider = new RetrofitSearchProvider(config.getSessionToken(), config.getSubscriptionID());
        } else {
            provider = new RealmSearchProvider();
        }

        long start = System.currentTimeMillis();

        List<SearchResult> results = colorSearchTerm != null ?
                provider.searchColor(this) :
                provider.searchText(this);

        Log.d("Variable-SDK", "search took " + (System.currentTimeMillis() - start) + " ms");
        return results;
    }

    /**
     * Runs execute() on CompletableFuture's default executor, then hands the results, or the
     * error it threw, to ThreadMarshaller for delivery.
     */
    public void execute(@NonNull OnSearchCompleteListener callback, @Nullable OnErrorListener errorListener) {
        // exceptionally receives the CompletionException that wraps whatever execute threw, so
        // getCause unwraps it back to the original error.
        CompletableFuture.runAsync(
                () -> executeAndNotify(callback)
        ).exceptionally(error -> notifyError(errorListener, error.getCause()));
    }

    /**
     * With no listener the error is dropped. Otherwise the message becomes a VariableException
     * with code -1, and String.valueOf turns a null message into the text "null".
     */
    private Void notifyError(@Nullable OnErrorListener errorListener, Throwable error) {
        if (errorListener != null) {
            VariableException exception = new VariableException(-1, String.valueOf(error.getMessage()));
            ThreadMarshaller.dispatch(() -> errorListener.onError(exception));
        }
        return null;
    }

    /**
     * The results are produced on the worker thread and captured before dispatch, so the listener
     * gets that same list.
     */
    private void executeAndNotify(@NonNull OnSearchCompleteListener callback) {
        final List<SearchResult> results = execute();
        ThreadMarshaller.dispatch(
                () -> notifyListener(callback, results)
        );
    }

    private void notifyListener(@NonNull OnSearchCompleteListener callback, List<SearchResult> results) {
        callback.onSearchComplete(this, results);
    }

    public ColorDelta.Types getColorDeltaType() {
        return colorDeltaType;
    }

    @Nullable
    public ColorSearchTerm getColorSearchTerm() {
        return colorSearchTerm;
    }

    public int getLimit() {
        return limit;
    }

    public double getMaximumAcceptableDeltaE() {
        return maximumAcceptableDeltaE;
    }

    @NonNull
    public SearchFilter getSearchFilter(@NonNull String key) {
        return filterDescriptors.get(key);
    }

    @NonNull
    public List<SearchFilter> getSearchFilters() {
        // Builds a fresh list on each call, so callers cannot change the filters through it; its
        // order follows HashMap iteration.
        return new LinkedList<>(filterDescriptors.values());
    }

    public String getSearchTerm() {
        return textTerm;
    }

    public int getSkip() {
        return skip;
    }

    public Map<String, Boolean> getSorts() {
        // Returns the live map, so changes made through it alter this search's sort order.
        return sortOrder;
    }
    public Illuminants getTargetIlluminant() {
        return targetIlluminant;
    }
    public Observer getTargetObserver() {
        return targetObserver;
    }
    /**
     * Setting true also turns preferOnline on; setting false leaves preferOnline as it was.
     */
    public ProductSearch isInspirationSearch(boolean isInspirationSearch) {
        this.isInspirationSearch = isInspirationSearch;

        if (this.isInspirationSearch) {
            preferOnline(true);
        }

        return this;
    }
    public Boolean isInspirationSearch() {
        return isInspirationSearch;
    }

    public ProductSearch preferOnline() {
        this.preferOnline = true;
        return this;
    }
    public ProductSearch preferOnline(boolean preferOnline) {
        this.preferOnline = preferOnline;
        return this;
    }

    @NonNull
    public ProductSearch removeSearchFilter(@NonNull String key) {
        filterDescriptors.remove(key);
        return this;
    }

    @NonNull
    public ProductSearch removeSortKey(@NonNull String key) {
        sortOrder.remove(key);
        return this;
    }

    public void setColorDeltaType(ColorDelta.Types type) {
        this.colorDeltaType = type;
    }

    public ProductSearch setColorSearchTerm(@Nullable ColorSearchTerm term) {
        this.colorSearchTerm = term;
        return this;
    }

    public ProductSearch setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public void setMaximumAcceptableDeltaE(double maximumAcceptableDeltaE) {
        this.maximumAcceptableDeltaE = maximumAcceptableDeltaE;
    }

    @NonNull
    public ProductSearch setSearchFilters(@NonNull Collection<SearchFilter> filters) {
        // Replaces the filters rather than merging; among the given filters, only the first one
        // with each key is kept.
        clearSearchFilters();

        for (SearchFilter filter: filters){
            addSearchFilter(filter);
        }

        return this;
    }

    public ProductSearch setSearchTerm(@Nullable String term) {
        this.textTerm = term;
        return this;
    }

    public ProductSearch setSkip(int skip) {
        // Negative values clamp to zero, so setSkip(-5) stores 0.
        this.skip = Math.max(0, skip);
        return this;
    }

    /**
     * Keys not in allSortKeys are logged and dropped. Because the map is cleared first, an
     * all-invalid order leaves it empty, and a text search then falls back to every key.
     */
    public ProductSearch setSortOrder(LinkedHashMap<String, Boolean> order) {
        sortOrder.clear();

        Collection<String> validKeys = Arrays.asList(allSortKeys());
        for (Map.Entry<String, Boolean> entry : order.entrySet()) {
            if (validKeys.contains(entry.getKey())) {
                sortOrder.put(entry.getKey(), entry.getValue());
            } else {
                Log.w("Variable-SDK", "ignoring invalid sort key " + entry.getKey());
            }
        }

        return this;
    }

    public ProductSearch setTargetIlluminant(Illuminants targetIlluminant) {
        this.targetIlluminant = targetIlluminant;
        return this;
    }
    public ProductSearch setTargetObserver(Observer targetObserver) {
        this.targetObserver = targetObserver;
        return this;
    }
}
