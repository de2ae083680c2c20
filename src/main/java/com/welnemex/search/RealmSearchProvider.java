/*
 * Answers product searches against the local Realm product database, by colour or by text, and
 * reports the filter values a search may offer. A colour search queries BatchedLab rows inside
 * coarse Lab boxes, rescores each row by exact deltaE, keeps the nearest score per product uuid,
 * sorts the uuids by score and copies one page of owning products out. A text search queries
 * OfflineProduct directly, with filters and sorts applied in the database, and copies one page.
 * Each search opens its own Realm from the configuration fixed at construction and closes it
 * before returning.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.SearchResult;
import com.welnemex.search.filter.FilterDatabase;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class RealmSearchProvider
        implements SearchProvider {
    /**
     * Built once in the constructor from the global configuration; every search opens a fresh
     * Realm from it.
     */
    private final RealmConfiguration configuration;

    public RealmSearchProvider() {
        configuration = RealmManager.getProductConfig(
                Variable.instance().getConfiguration());
    }

    /**
     * Orders uuids by ascending score, so the nearest product comes first. It never returns 0:
     * equal scores give 1, so a TreeSet keeps both products instead of treating the second as a
     * duplicate and dropping it.
     */
    private static int compareByScore(HashMap<String, SearchScore> scoreMap,
                                      String k1,
                                      String k2) {
        int score = Double.compare(scoreMap.get(k1).score,
                                   scoreMap.get(k2).score);
        if (score == 0) {
            return 1;
        } else {
            return score;
        }
    }

    /**
     * Coarse box prefilter run in the database; the exact deltaE is checked later in addMatch. For
     * example, with L = 50 the row passes when labL is between 20 and 80. The batch, illuminant
     * and observer must all match exactly.
     */
    private static RealmQuery<BatchedLab> applyBatchedColorFilter(
            RealmQuery<BatchedLab> query,
            BatchedLabColor labColor,
            Illuminants illuminant,
            Observer observer) {

        final float colorDelta = 30.0F;

        return query.beginGroup()
                .equalTo("batch", labColor.getBatch())
                .and()
                .between("labL", (float) labColor.getL() - colorDelta,
                         (float) labColor.getL() + colorDelta)
                .and()
                .between("labA", (float) labColor.getA() - colorDelta,
                         (float) labColor.getA() + colorDelta)
                .and()
                .between("labB", (float) labColor.getB() - colorDelta,
                         (float) labColor.getB() + colorDelta)
                .and()
                .equalTo("illuminant", illuminant.name())
                .and()
                .equalTo("observer", observer.name())
                .endGroup();
    }

    /**
     * Uses the same box as applyBatchedColorFilter but fixes the batch to the adjusted one;
     * applyColorSearchTerm passes in the illuminant and observer carried by the adjusted target
     * itself.
     */
    private static RealmQuery<BatchedLab> applyAdjustedColorFilter(
            RealmQuery<BatchedLab> query,
            LabColor labColor,
            Illuminants illuminant,
            Observer observer) {

        final float colorDelta = 30.0F;

        return query.beginGroup()
                .equalTo("batch", BatchedLab.ADJUSTED_BATCH)
                .and()
                .between("labL", (float) labColor.getL() - colorDelta,
                         (float) labColor.getL() + colorDelta)
                .and()
                .between("labA", (float) labColor.getA() - colorDelta,
                         (float) labColor.getA() + colorDelta)
                .and()
                .between("labB", (float) labColor.getB() - colorDelta,
                         (float) labColor.getB() + colorDelta)
                .and()
                .equalTo("illuminant", illuminant.name())
                .and()
                .equalTo("observer", observer.name())
                .endGroup();
    }

    /**
     * Appends one group to the query in place, in the form (each batched box, ORed) OR the
     * adjusted box, so a row passes if it falls inside any box; two batched colours plus an
     * adjusted one give ((B1 or B2) or A). When the batched list is null or empty, only the
     * adjusted box is added. The batched list is returned so that searchColor can pair rows with
     * their term.
     */
    private static List<BatchedLabColor> applyColorSearchTerm(
            RealmQuery<BatchedLab> query,
            ColorSearchTerm term,
            Illuminants targetIlluminant,
            Observer targetObserver) {

        query.beginGroup();

        List<BatchedLabColor> batchedLabFilters = term.getBatchedLabColors(
                targetIlluminant, targetObserver);

        if (batchedLabFilters != null && !batchedLabFilters.isEmpty()) {
            query.beginGroup();
            for (int i = 0; i < batchedLabFilters.size(); i++) {
                applyBatchedColorFilter(query, batchedLabFilters.get(i),
                                        targetIlluminant, targetObserver);
                // Realm joins consecutive conditions with AND, so or() is placed only between
                // boxes and never after the last one.
                if (i + 1 < batchedLabFilters.size()) {
                    query.or();
                }
            }
            query.endGroup();
            // The or() before the adjusted box is added only when both the batched and adjusted
            // parts exist.
            if (term.getAdjustedLabColor() != null) {
                query.or();
            }
        }

        if (term.getAdjustedLabColor() != null) {
            LabColor labColor = term.getAdjustedLabColor();
            applyAdjustedColorFilter(query, labColor,
                                     labColor.getIlluminant(),
                                     labColor.getObserverAngle());
        }

        query.endGroup();

        return batchedLabFilters;
    }

    /**
     * Returns the database's value sets for inspiration shots or for products, widened with the
     * values the user searched for. For example, if the database offers {red, blue} for a key and
     * the search asks for green, that key maps to {red, blue} plus green.
     */
    @NonNull private Map<String, Collection<String>> buildFilterMap(
            final boolean forInspirationShots,
            @Nullable final Collection<SearchFilter> searchFilters) {

        final Map<String, Collection<String>> filterValues = FilterDatabase
                .queryFilterValues(Variable.instance().getConfiguration(),
                                   forInspirationShots, searchFilters);

        // Don't bother enumerating values the universe won't return for us.
        if (filterValues.size() == 0) {
            return filterValues;
        }

        if (searchFilters == null) {
            return filterValues;
        }

        for (SearchFilter filter : searchFilters) {
            Collection<String> searchValues = filterValues.get(filter.getKey());

            // Filters unknown to the database get an empty value set.
            if (searchValues == null) {
                searchValues = new HashSet<>();
                filterValues.put(filter.getKey(), searchValues);
                continue;
            }

            // Ensure we display all of the values the user searched for, so they can unset them.
            searchValues.addAll(filter.getValues());
        }

        return filterValues;
    }

    /**
     * A row counts only when its deltaE is strictly below the search maximum. A later qualifying
     * row replaces the stored score and rank only when it is nearer.
     */
    private void addMatch(LabColor target,
                          BatchedLab labColor,
                          ProductSearch search,
                          HashMap<String, SearchScore> scoreMap) {
        // Measures the difference with the formula the search selects, between this row and its
        // target.
        final double deltaE = labColor.compare(search.getColorDeltaType(),
                                               target);
        if (deltaE < search.getMaximumAcceptableDeltaE()) {
            SearchScore score = scoreMap.get(labColor.getProductUuid());
            if (score == null) {
                scoreMap.put(labColor.getProductUuid(),
                             new SearchScore(deltaE, labColor.rawIndex()));
            } else if (deltaE < score.score) {
                score.update(deltaE, labColor.rawIndex());
            }
        }
    }

    /**
     * Loads the full filter list for the given kind from FilterDatabase and logs the time taken in
     * milliseconds under the Variable-SDK tag.
     */
    @Override
    public Collection<SearchFilter> fetchAllFilters(
            boolean isInspiration,
            @Nullable Collection<SearchFilter> filters) {

        final long timeStartMillis = System.currentTimeMillis();

        final Collection<SearchFilter> filtersList = FilterDatabase
                .loadFilters(Variable.instance().getConfiguration(),
                             isInspiration);

        final long timeTakenMillis = System.currentTimeMillis()
                                     - timeStartMillis;
        Log.d("Variable-SDK", "fetchAllFilters isInspiration: "
                              + isInspiration
                              + " took: "
                              + timeTakenMillis + " ms");

        return filtersList;
    }

    /**
     * Dispatches to the inspiration or product variant; both end in buildFilterMap with the flag
     * set to match.
     */
    @NonNull @Override
    public Map<String, Collection<String>> fetchFilters(
            final boolean forInspirationShots,
            @Nullable final Collection<SearchFilter> searchFilters) {
        if (forInspirationShots) {
            return this.fetchInspirationFilters(searchFilters);
        } else {
            return this.fetchProductFilters(searchFilters);
        }
    }

    @Override
    public Map<String, Collection<String>> fetchInspirationFilters(
            @Nullable final Collection<SearchFilter> searchFilters) {
        return this.buildFilterMap(true, searchFilters);
    }

    @Override
    public Map<String, Collection<String>> fetchProductFilters(
            @Nullable final Collection<SearchFilter> searchFilters) {
        return this.buildFilterMap(false, searchFilters);
    }

    @NonNull @Override
    public List<SearchResult> searchColor(@NonNull final ProductSearch search) {
        // try-with-resources closes the Realm on every exit, including the early empty return,
        // which is why products are copied out with copyFromRealm.
        try (Realm r = Realm.getInstance(configuration)) {
            RealmQuery<BatchedLab> bLabs = r.where(BatchedLab.class);

            //region filters
            if (!search.getSearchFilters().isEmpty()) {
                // Each filter adds a group on the linked owningCompositions' filter key and
                // values, and Realm joins the groups with an implicit AND, so every filter must be
                // satisfied.
                bLabs.and()
                        .beginGroup();
                for (SearchFilter filter : search.getSearchFilters()) {
                    bLabs.beginGroup()
                            .equalTo("owningCompositions.filters.key", filter.getKey())
                            .in("owningCompositions.filters.value",
                                filter.toValuesArray())
                            .endGroup();
                }
                bLabs.endGroup();
            }

            // A null flag searches both kinds; true or false limits the search to that kind.
            if (search.isInspirationSearch() != null) {
                bLabs = bLabs.beginGroup()
                        .equalTo("owningCompositions.isInspiration",
                                 search.isInspirationSearch())
                        .endGroup();
            }
            //endregion

            List<BatchedLabColor> colorSearchTerms = applyColorSearchTerm(
                    bLabs, search.getColorSearchTerm(),
                    search.getTargetIlluminant(), search.getTargetObserver());

            // Runs filters AND inspiration flag AND colour boxes; several rows of one product can
            // come back.
            RealmResults<BatchedLab> matches = bLabs.findAll();

            // The size is only an initial capacity hint.
            HashMap<String, SearchScore> scoreMap = new HashMap<>(
                    search.getLimit() * 3);

            final LabColor adjustedTarget = search.getColorSearchTerm()
                    .getAdjustedLabColor();

            // There are several rows per product; the nearest of them scores the product, whatever
            // their order.
            for (BatchedLab b : matches) {
                // Adjusted rows are scored against the adjusted target, and other rows against the
                // first batched term with the same batch, converted to Lab under that term's
                // illuminant. A row whose batch matches no term, or any non-adjusted row when
                // there are no batched terms, adds no score.
                if (b.getBatch()
                        .equals(BatchedLab.ADJUSTED_BATCH)) {
                    addMatch(adjustedTarget, b, search, scoreMap);
                } else if (colorSearchTerms == null) {
                    // Do nothing
                } else {
                    for (BatchedLabColor searchTerm : colorSearchTerms) {
                        if (b.getBatch()
                                .equals(searchTerm.getBatch())) {
                            LabColor target = searchTerm.toLab(
                                    searchTerm.getIlluminant());
                            addMatch(target, b, search, scoreMap);
                            break;
                        }
                    }
                }
            }

            if (scoreMap.size() == 0) {
                return new ArrayList<>();
            }

            List<SearchResult> searchResults;

            // A skip beyond every scored product yields an empty page.
            if (search.getSkip() > scoreMap.size()) {
                searchResults = new ArrayList<>();
            } else {

                // Because compareByScore never returns 0, this set holds one entry per scored
                // uuid, ordered nearest first.
                TreeSet<String> keys = new TreeSet<>(
                        (k1, k2) -> compareByScore(scoreMap, k1, k2));

                keys.addAll(scoreMap.keySet());

                // The page bounds are inclusive. With skip 10, limit 20 and 25 scored products,
                // minPos is 10 and maxPos is min(24, 29) = 24, which gives 15 products; when skip
                // equals the count, minPos exceeds maxPos and nothing is added.
                final int maxPos = Math.min(scoreMap.size() - 1,
                                            search.getSkip() + search.getLimit()
                                            - 1);

                final int minPos = Math.max(0, search.getSkip());

                searchResults = new ArrayList<>(maxPos - minPos + 1);

                int pos = 0;
                for (String product : keys) {
                    if (pos < minPos) {
                        pos++;
                        continue;
                    }
                    if (pos > maxPos) {
                        // no need to find more than a pageful
                        break;
                    }
                    // Looks up one matched row linked to this uuid so that its owning product can
                    // be copied out; the copy remains usable after the Realm closes.
                    BatchedLab batchedLab = matches.where()
                            .equalTo("owningCompositions.uuid", product)
                            .findFirst();
                    if (batchedLab == null) {
                        // a product without a match does not take up a position
                        continue;
                    }
                    final SearchScore searchScore = scoreMap.get(product);
                    // score is the nearest deltaE and rank is that row's rawIndex, both taken from
                    // SearchScore.
                    searchResults.add(new SearchResult(
                            r.copyFromRealm(batchedLab.getOwningComposition()),
                            searchScore.score, searchScore.rank));
                    pos++;
                }
            }
            return searchResults;
        }
    }

    @NonNull @Override
    public List<SearchResult> searchText(@NonNull final ProductSearch search) {
        try (Realm r = Realm.getInstance(configuration)) {
            RealmQuery<OfflineProduct> products = r.where(
                    OfflineProduct.class);

            // like matches the whole value, with Realm's * and ? wildcards, so a term without them
            // must equal some attribute's translatedValue, ignoring case; an empty or null term
            // adds no text condition.
            if (!TextUtils.isEmpty(search.getSearchTerm())) {
                products
                        .like("attributes.translatedValue",
                              search.getSearchTerm(), Case.INSENSITIVE);
            }

            List<SearchFilter> searchFilters = search.getSearchFilters();
            // The same per-filter groups as searchColor, applied to the product's own filters
            // list, with every filter required.
            if (!searchFilters.isEmpty()) {
                products.beginGroup();
                for (SearchFilter filter : searchFilters) {
                    products.beginGroup()
                            .equalTo("filters.key", filter.getKey())
                            .in("filters.value", filter.toValuesArray())
                            .endGroup();
                }
                products.endGroup();
            }

            if (search.isInspirationSearch() != null) {
                products = products.beginGroup()
                        .equalTo("isInspiration",
                                 search.isInspirationSearch())
                        .endGroup();
            }

            Map<String, Boolean> sorts = search.getSorts();

            // Builds parallel name and order arrays in the map's iteration order, which sets the
            // sort priority; true means ascending, so {"Vendor Order": true} sorts vendorOrder
            // ascending. After this mapping, each name must be a field of OfflineProduct.
            if (sorts.size() > 0) {
                String[] sortNames = new String[sorts.size()];
                Sort[] sortOrders = new Sort[sorts.size()];
                int i = 0;
                for (Map.Entry<String, Boolean> sort : sorts.entrySet()) {
                    sortNames[i] = sort.getKey()
                            .toLowerCase()
                            .replace("vendor order", "vendorOrder");
                    sortOrders[i] = sort.getValue() ? Sort.ASCENDING :
                            Sort.DESCENDING;
                    i += 1;
                }

                products.sort(sortNames, sortOrders);
            }

            long startMillis = System.currentTimeMillis();
            final RealmResults<OfflineProduct> results = products.findAll();
            Log.d("Variable-SDK", "executed query "
                                  + (System.currentTimeMillis()
                                     - startMillis) + " ms");

            // Uses the same inclusive page bounds as searchColor, read straight from the sorted
            // results; each product is copied out of the Realm and scored 0, since a text match
            // has no colour distance.
            if (search.getSkip() > results.size()) {
                return new ArrayList<>();
            } else {

                startMillis = System.currentTimeMillis();

                int minPos = Math.max(0, search.getSkip());
                int maxPos = Math.min(results.size() - 1,
                                      search.getSkip() + search.getLimit()
                                      - 1);

                LinkedList<SearchResult> searchResults = new LinkedList<>();

                for (int i = minPos; i <= maxPos; i++) {
                    Product product = r.copyFromRealm(results.get(i));

                    searchResults.addLast(new SearchResult(product, 0));
                }
                Log.d("Variable-SDK", "limit_and_skip took: "
                                      + (System.currentTimeMillis()
                                         - startMillis) + " ms");
                return searchResults;
            }
        }
    }

    /**
     * score is the deltaE of the nearest accepted row, and rank is that row's rawIndex.
     */
    private static class SearchScore {
        double score;
        int rank;

        @SuppressWarnings("WeakerAccess") public SearchScore(double score,
                                                             int rank) {
            update(score, rank);
        }

        /**
         * Sets both values together so that score and rank always describe the same row.
         */
        public void update(double score, int rank) {
            this.score = score;
            this.rank = rank;
        }
    }
}
