/*
 * Runs product searches and filter lookups against a remote search service through Retrofit, and
 * hands the same request to a local RealmSearchProvider when a remote call fails. buildSearchBody
 * turns a ProductSearch into nested maps that Gson sends as JSON. searchProducts turns the JSON
 * reply into SearchResult objects. Filter requests are built by buildFilterBody, and the reply is
 * parsed into SearchFilter objects by parseFilters or into a key-to-values map by
 * parseFilterValues. Every remote call blocks in Call.execute, and each one carries the session
 * token and subscription id fixed at construction.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitSearchProvider implements SearchProvider {
    /**
     * Both values are set once in the constructor and passed unchanged with every request sent
     * through searchService.
     */
    private final String sessionToken;
    private final long subscriptionId;
    private final SearchApi searchService;

    /**
     * Builds one Retrofit service per provider. Reads, writes and connects each time out after 60
     * seconds, and a timeout surfaces as an IOException that the public methods turn into the
     * local fallback.
     */
    RetrofitSearchProvider(String sessionToken, long subscriptionId) {
        this.sessionToken = sessionToken;
        this.subscriptionId = subscriptionId;

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        // The empty final path segment makes the base URL end in a slash, which Retrofit requires
        // of a base URL so that relative endpoint paths resolve under the ss segment.
        HttpUrl baseUrl = new HttpUrl.Builder()
                .scheme("https")
                .host("search.example")
                .addPathSegment("ss")
                .addPathSegment("")
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        searchService = retrofit.create(SearchApi.class);
    }

    @NonNull
    private Collection<SearchFilter> parseFilters(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException();
        }

        JsonArray filters = response.body().getAsJsonArray("available_filters");
        // The TreeSet orders filters by key in descending case-insensitive order. It also drops a
        // later filter whose key equals an earlier one apart from case, so "Color" arriving after
        // "color" is discarded and the first one kept.
        Set<SearchFilter> searchFilters = new TreeSet<>(RetrofitSearchProvider::compareFiltersByKey);
        for (JsonElement filterElem : filters) {
            SearchFilter filter = new SearchFilter(filterElem.getAsJsonObject().get("filter_key").getAsString());
            for (JsonElement value : filterElem.getAsJsonObject().getAsJsonArray("filter_values")) {
                String key = filterElem.getAsJsonObject().get("filter_key").getAsString();
                String valueString = value.getAsJsonObject().get("filter_value").getAsString();
                // The filter key and value are used both as key/value and as their translations,
                // and are marked as filter entries.
                filter.add(new ProductKeyValue(
                        filterElem.getAsJsonObject().get("filter_key").getAsString(),
                        value.getAsJsonObject().get("filter_value").getAsString(),
                        key, valueString, true));
            }
            searchFilters.add(filter);
        }
        return searchFilters;
    }

    // Case-insensitive comparison of filter keys, in descending order.
    private static int compareFiltersByKey(SearchFilter filter1, SearchFilter filter2) {
        return filter2.getKey().compareToIgnoreCase(filter1.getKey());
    }

    @NonNull
    private List<SearchResult> searchProducts(ProductSearch productSearch) throws Exception {
        Map<String, Object> body = buildSearchBody(productSearch);
        Call<JsonObject> call = searchService.searchText(sessionToken, subscriptionId, body);
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException();
        }
        JsonObject result = response.body();
        JsonArray products = result.getAsJsonArray("products");
        // The count field only sizes the list; the results are exactly the entries of the products
        // array, whatever count says.
        List<SearchResult> searchResults = new ArrayList<>(result.get("count").getAsInt());
        for (JsonElement productElem : products) {
            // A product without a dE field gets a null delta E, while {"dE": 1.5} gives 1.5. Each
            // result is then built with 0 as its third argument.
            Double deltaE = null;
            if (productElem.getAsJsonObject().has("dE")) {
                deltaE = productElem.getAsJsonObject().get("dE").getAsDouble();
            }
            Product product = Product.create(productElem.getAsJsonObject());
            searchResults.add(new SearchResult(product, deltaE, 0));
        }
        return searchResults;
    }

    @NonNull
    @Override
    public List<SearchResult> searchColor(ProductSearch productSearch) {
        // Any exception falls back to a fresh RealmSearchProvider with the same search, whether it
        // comes from a bad status, a timeout or a reply missing products or count.
        try {
            return searchProducts(productSearch);
        } catch (Exception e) {
            return new RealmSearchProvider().searchColor(productSearch);
        }
    }

    @NonNull
    @Override
    public List<SearchResult> searchText(@NonNull ProductSearch productSearch) {
        try {
            return searchProducts(productSearch);
        } catch (Exception e) {
            return new RealmSearchProvider().searchText(productSearch);
        }
    }

    @NonNull
    private static Map<String, Collection<String>> parseFilterValues(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject filterResponse = response.body();

        JsonArray filters = filterResponse.getAsJsonArray("available_filters");

        // An empty available_filters array switches to all_filters, so a reply with no narrowed
        // filters still yields every filter.
        if (filters.size() == 0) {
            filters = filterResponse.getAsJsonArray("all_filters");
        }

        Map<String, Collection<String>> filtersMap = new HashMap<>();
        for (JsonElement filterElem : filters) {
            String filterKey = filterElem.getAsJsonObject().get("filter_key").getAsString();
            Set<String> valueSet = new HashSet<>();
            for (JsonElement value : filterElem.getAsJsonObject().getAsJsonArray("filter_values")) {
                valueSet.add(value.getAsJsonObject().get("filter_value").getAsString());
            }
            // A key that appears twice in the reply replaces the earlier value set rather than
            // merging with it.
            filtersMap.put(filterKey, valueSet);
        }

        return filtersMap;
    }

    @Override
    public Collection<SearchFilter> fetchAllFilters(boolean isInspiration, @Nullable Collection<SearchFilter> selectedFilters) {
        try {
            if (isInspiration) {
                return parseFilters(searchService.filtersInspiration(
                        sessionToken, subscriptionId, buildFilterBody(null)));
            }
            return parseFilters(searchService.filtersWithSelected(
                    sessionToken, subscriptionId, buildFilterBody(null)));
        } catch (IOException e) {
            return new RealmSearchProvider().fetchAllFilters(isInspiration, selectedFilters);
        }
    }

    @NonNull
    @Override
    public Map<String, Collection<String>> fetchFilters(boolean isInspiration, @NonNull Collection<SearchFilter> selectedFilters) {
        // Only an IOException leads to the local fallback here; a runtime error while reading the
        // reply goes to the caller.
        try {
            if (isInspiration) {
                return fetchInspirationFilters(selectedFilters);
            }
            return fetchProductFilters(selectedFilters);
        } catch (IOException e) {
            return new RealmSearchProvider().fetchFilters(isInspiration, selectedFilters);
        }
    }

    @NonNull
    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(@Nullable Collection<SearchFilter> selectedFilters) throws IOException {
        // These two methods do not fall back locally: an IOException from the call reaches the
        // caller, and fetchFilters is what catches it.
        return parseFilterValues(searchService.filtersInspiration(sessionToken, subscriptionId, buildFilterBody(selectedFilters)));
    }

    @NonNull
    @Override
    public Map<String, Collection<String>> fetchProductFilters(@Nullable Collection<SearchFilter> selectedFilters) throws IOException {
        return parseFilterValues(searchService.filtersWithSelected(sessionToken, subscriptionId, buildFilterBody(selectedFilters)));
    }

    @NonNull
    private static Map<String, Object> buildFilterBody(@Nullable Collection<SearchFilter> selectedFilters) {
        Map<String, Object> body = new HashMap<>();
        body.put("lang", "en");
        if (selectedFilters != null) {
            final Map<String, Collection<String>> filtersMap = new HashMap<>();
            StreamSupport.parallelStream(selectedFilters)
                    .flatMap(RetrofitSearchProvider::filterAttributes)
                    .forEach(attribute -> addAttribute(filtersMap, attribute));
            Map<String, Object> filters = new HashMap<>();
            filters.put("attributes", filtersMap);
            // The language is set twice, at the top level and inside the filter object.
            filters.put("lang", "en");
            body.put("filter", filters);
        }
        return body;
    }

    /**
     * Flattens one filter into its attributes, so the attributes of all selected filters flow
     * through a single stream.
     */
    private static Stream<ProductAttribute> filterAttributes(SearchFilter filter) {
        return StreamSupport.stream(filter.getAttributes());
    }

    /**
     * Groups attribute values under their key, and repeated values collapse in the set.
     * Synchronized, as the parallel stream of buildFilterBody calls it from several threads.
     */
    private static synchronized void addAttribute(Map<String, Collection<String>> filterAttributes, ProductAttribute attribute) {
        Collection<String> values = filterAttributes.get(attribute.getKey());
        if (values == null) {
            values = new HashSet<>();
            filterAttributes.put(attribute.getKey(), values);
        }
        values.add(attribute.getValue());
    }

    private static Map<String, Object> buildSearchBody(ProductSearch productSearch) {
        Map<String, Object> body = new HashMap<>();
        body.put("limit", productSearch.getLimit());
        body.put("skip", productSearch.getSkip());
        body.put("lang", "en");
        body.put("includeDE", true);

        // Each selected filter's key maps to the collection returned by getValues. A later filter
        // with the same key replaces the earlier entry.
        final Map<String, Collection<String>> filterAttributes = new HashMap<>();
        for (SearchFilter filter : productSearch.getSearchFilters()) {
            filterAttributes.put(filter.getKey(), filter.getValues());
        }
        final Map<String, Object> filtersMap = new HashMap<>();
        // Inspiration searches always add "Inspirations" to the category values, keeping any
        // categories already selected. Unset (null) is not an inspiration search.
        if (Boolean.TRUE.equals(productSearch.isInspirationSearch())) {
            Collection<String> categories = filterAttributes.get("category");
            if (categories == null) {
                categories = new ArrayList<>();
            }
            categories.add("Inspirations");
            filterAttributes.put("category", categories);
        }
        filtersMap.put("attributes", filterAttributes);
        body.put("filter", filtersMap);

        // Sorts are sent only with a non-empty text term, and TextUtils.isEmpty treats null as
        // empty. Each sort key is upper-cased, so {"Name": true} becomes [{"NAME": "ASC"}], and
        // "Vendor Order" is sent as VENDOR.
        if (!TextUtils.isEmpty(productSearch.getSearchTerm())) {
            body.put("text_term", productSearch.getSearchTerm());
            List<Map<String, String>> sortList = new ArrayList<>();
            for (Map.Entry<String, Boolean> sort : productSearch.getSorts().entrySet()) {
                Map<String, String> sortMap = new HashMap<>();
                String type = sort.getKey().toUpperCase();
                if (sort.getKey().equals("Vendor Order")) {
                    type = "VENDOR";
                }
                sortMap.put(type, sort.getValue() ? "ASC" : "DESC");
                sortList.add(sortMap);
            }
            body.put("sort", sortList);
        }

        // The adjusted colour is always sent, converted to Lab under D50. Batched measurements are
        // added only when the term returns a non-null, non-empty list for the target illuminant
        // and observer.
        if (productSearch.getColorSearchTerm() != null) {
            ColorSearchTerm searchTerm = Objects.requireNonNull(productSearch.getColorSearchTerm());
            LabColor adjustedLab = searchTerm.getAdjustedLabColor().toLab(Illuminants.D50);
            Map<String, Object> adjusted = new HashMap<>();
            adjusted.put("d50L", adjustedLab.getL());
            adjusted.put("d50a", adjustedLab.getA());
            adjusted.put("d50b", adjustedLab.getB());
            body.put("adjusted_lab", adjusted);

            List<BatchedLabColor> batchedLabs = searchTerm.getBatchedLabColors(
                    productSearch.getTargetIlluminant(), productSearch.getTargetObserver());
            if (batchedLabs != null && !batchedLabs.isEmpty()) {
                List<Map<String, Object>> unifiedBatchLabs = new ArrayList<>();
                // Every batched colour is sent in list order with its batch label and its D50 Lab
                // values.
                for (BatchedLabColor lab : batchedLabs) {
                    Map<String, Object> unifiedBatchLab = new HashMap<>();
                    Map<String, Object> deviceLab = new HashMap<>();
                    LabColor unifiedLab = lab.toLab(Illuminants.D50);
                    deviceLab.put("d50L", unifiedLab.getL());
                    deviceLab.put("d50a", unifiedLab.getA());
                    deviceLab.put("d50b", unifiedLab.getB());
                    unifiedBatchLab.put("device_lab", deviceLab);
                    unifiedBatchLab.put("device_batch", lab.getBatch());
                    unifiedBatchLabs.add(unifiedBatchLab);
                }
                body.put("unifiedBatchLabs", unifiedBatchLabs);

                // The last batched color is also sent as the single device color, as D50 Lab.
                BatchedLabColor batchedLab = batchedLabs.get(batchedLabs.size() - 1);
                LabColor deviceD50 = batchedLab.toLab(Illuminants.D50);
                Map<String, Object> deviceLab = new HashMap<>();
                deviceLab.put("d50L", deviceD50.getL());
                deviceLab.put("d50a", deviceD50.getA());
                deviceLab.put("d50b", deviceD50.getB());
                body.put("device_lab", deviceLab);
                body.put("device_batch", batchedLab.getBatch());
            }
        }

        // The whole request is nested under one search key, e.g. {"search": {"limit": 20, "skip":
        // 0, ...}}.
        Map<String, Object> searchMessage = new HashMap<>();
        searchMessage.put("search", body);
        return searchMessage;
    }
}
