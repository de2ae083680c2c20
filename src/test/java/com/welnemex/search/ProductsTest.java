/*
 * Drives product download, text and colour search, filter sets and product parsing through the
 * SDK, as a caller would after SdkHost.start(). Most tests first download the database from the
 * server's products.json. They then run ProductSearch or SearchFilterSet against the offline data
 * or the server and compare the UUIDs, delta E values or filter values that come back. Results
 * arrive through listeners on the main thread, so the helpers store them in fields or
 * AtomicReferences and pump the main looper with MainLooper.runUntil until they appear. Within one
 * test the download fields carry over between downloads, so the order of calls matters.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.JsonBatchedLabColor;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;
import com.welnemex.search.filter.FilterDatabase;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.Iso8601DateFormat;
import host.MainLooper;
import host.server.StandInServer;
import io.realm.RealmList;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import com.welnemex.SdkHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Product download, search, filters and products through the SDK as a caller uses it after initialize, against the stand-in server's products.json. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Every percentage reported by any download in the current test, in arrival order; it is never
     * cleared, so later checks also see earlier downloads' steps.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Null until a download finishes, then whether that download made progress; download() resets
     * it so a wait only sees the newest run.
     */
    private final AtomicReference<Boolean> completed = new AtomicReference<>();
    /**
     * Holds the last failure passed to a download's error listener; download() does not reset it.
     */
    private final AtomicReference<Object> error = new AtomicReference<>();

    /**
     * Each test begins from a started SDK host and then reaches the SDK through
     * Variable.instance().
     */
    @Before
    public void setUp() throws Exception {
        SdkHost.start();
    }

    /**
     * Starts a download whose listener adds each percentage to progress and stores the completion
     * flag, while error::set takes any failure. It returns the task so the caller can cancel it.
     */
    private CancelableTask download() {
        // Cleared first; otherwise a wait after a second download could be satisfied by the first
        // one's result.
        completed.set(null);
        return Variable.instance().getProductManager().download(new ProductManager.DownloadListener() {
            @Override public void onProgress(int percent) {
                progress.add(percent);
            }
            @Override public void onComplete(boolean progressMade) {
                completed.set(progressMade);
            }
        }, error::set);
    }

    /**
     * Blocks, pumping the main looper, until a completion with progress arrives. A completion of
     * false, as after a cancel, does not end the wait, so the assertion fails if runUntil gives
     * up.
     */
    private void downloaded() {
        download();
        assertTrue(MainLooper.runUntil(() -> Boolean.TRUE.equals(completed.get())));
    }

    /**
     * Maps results to product UUIDs in result order, so assertions check both which products
     * matched and how they rank.
     */
    private static List<String> uuids(List<SearchResult> results) {
        List<String> uuids = new ArrayList<>();
        results.forEach(result -> uuids.add(result.getProduct().getUUID()));
        return uuids;
    }

    /** A product of the server's data file. */
    private static JsonObject product(int index) {
        // Parses the bundled resource on every call, following packages, then "42", then products,
        // then the index. Each caller therefore gets a fresh tree it may change without affecting
        // other calls.
        return JsonParser.parseReader(new InputStreamReader(ProductsTest.class.getResourceAsStream("/server/products.json")))
                .getAsJsonObject().getAsJsonObject("packages").getAsJsonObject("42").getAsJsonArray("products")
                .get(index).getAsJsonObject();
    }

    /**
     * First colour of the first product in the data file, used as the reference colour; p-barn-red
     * is its exact match with delta E 0.
     */
    private static ProductColor barnRed() {
        return Product.create(product(0)).<ProductColor>getProductColors().get(0);
    }

    @Test
    public void downloadFetchesTheProductDatabaseAndCancelReportsCancelled() {
        ProductManager products = Variable.instance().getProductManager();
        // A freshly started host has no database yet, so a download is required.
        assertTrue(products.isDownloadRequired());

        CancelableTask cancelled = download();
        // Cancelled straight away. The listeners then report completion false and a
        // NetworkException with code 9004, and a download is still required.
        cancelled.cancel();
        assertFalse(cancelled.isRunning());
        // Waits for both listeners, because completion and error may arrive in either order.
        assertTrue(MainLooper.runUntil(() -> completed.get() != null && error.get() != null));
        assertFalse(completed.get());
        assertEquals(9004, ((NetworkException) error.get()).getCode());
        assertTrue(products.isDownloadRequired());

        // A full download after the cancelled one; downloaded() only returns after a completion of
        // true.
        downloaded();
        // Progress comes from several threads through the main thread; completion may come before its last step.
        assertTrue(MainLooper.runUntil(() -> progress.stream().anyMatch(percent -> percent >= 97)));
        assertTrue(progress.contains(33));
        assertFalse(products.isDownloadRequired());
        Context app = RuntimeEnvironment.getApplication();
        // A completed download leaves both stores on disk: 42_filters.db in the database folder
        // and 42.realm in the files folder, each with a non-zero length.
        assertTrue(app.getDatabasePath("42_filters.db").length() > 0);
        assertTrue(new File(app.getFilesDir(), "42.realm").length() > 0);
    }

    @Test
    public void offlineSearchFiltersSortsPagesAndRanksByColour() {
        downloaded();
        // Wildcards on both sides of "re", restricted to the Paint category, with the name sort
        // key removed and Vendor Order added; under that key fern green ranks ahead of barn red.
        ProductSearch text = new ProductSearch().setSearchTerm("*re*")
                .addSearchFilter(new SearchFilter("category", List.of(new ProductKeyValue("category", "paint", "Category", "Paint", true))))
                .removeSortKey("name").addSortKey("Vendor Order", true);
        assertEquals(List.of("p-fern-green", "p-barn-red"), uuids(text.execute()));
        // setSkip(1) drops the first result of the same ordering, so paging applies after sorting
        // and filtering.
        assertEquals(List.of("p-barn-red"), uuids(text.setSkip(1).execute()));

        // With a tolerance of 10 only products within delta E 10 return, nearest first: the exact
        // product at 0, then i-sunset-room at 2.118.
        ProductSearch colour = new ProductSearch().setColorSearchTerm(barnRed());
        colour.setMaximumAcceptableDeltaE(10);
        List<SearchResult> near = colour.execute();
        assertEquals(List.of("p-barn-red", "i-sunset-room"), uuids(near));
        assertEquals(0, near.get(0).getDeltaE(), 1e-6);
        assertEquals(2.118, near.get(1).getDeltaE(), 1e-3);

        // Among a product's adjusted colours the nearest one scores it, whatever the tolerance.
        ProductSearch pink = new ProductSearch().setColorSearchTerm(new ColorSearchTerm() {
            @Override public LabColor getAdjustedLabColor() {
                // A fixed Lab term under D50 and the two-degree observer, with no batched colours
                // supplied, so only the adjusted colour takes part.
                return new Lab(80, 22, 0, Illuminants.D50, Observer.TWO_DEGREE);
            }
            @Override public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants i, Observer o) {
                return null;
            }
        });
        pink.setMaximumAcceptableDeltaE(30);
        // get() fails the test if p-rose-red is not among the results within delta E 30.
        SearchResult rose = pink.execute().stream().filter(result -> result.getProduct().getUUID().equals("p-rose-red")).findFirst().get();
        assertEquals("Linen", rose.getMatchedProductColor().getName());
        assertEquals(21.63, rose.getDeltaE(), 1e-2);

        // Among all of a product's rows the nearest scores it: Barn Red's B7 row matches, its later S1 row does not.
        ProductSearch batches = new ProductSearch().setColorSearchTerm(new ColorSearchTerm() {
            @Override public LabColor getAdjustedLabColor() {
                return barnRed().getAdjustedLabColor();
            }
            @Override public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants i, Observer o) {
                // Two measured rows for the term. Because the first result scores 0 within 1e-4,
                // the best row, B7, decided the score and S1 did not.
                return (List<T>) List.of(new JsonBatchedLabColor("B7", new Lab(44.6, 52.1, 36.9, i, o)),
                        new JsonBatchedLabColor("S1", new Lab(47, 53.2, 35.8, i, o)));
            }
        });
        batches.setMaximumAcceptableDeltaE(10);
        assertEquals(0, batches.execute().get(0).getDeltaE(), 1e-4);

        // An unknown sort key fails the search: the asynchronous run hands the error to the error listener on the main thread.
        AtomicReference<Boolean> failedOnMain = new AtomicReference<>();
        // Either listener ends the wait. Only an error listener called on the main looper stores
        // true, so a success, or an error delivered on another thread, fails the assertion.
        new ProductSearch().setSearchTerm("*o*").addSortKey("Popularity", true).execute((done, results) -> failedOnMain.set(false),
                (VariableException failure) -> failedOnMain.set(Looper.myLooper() == Looper.getMainLooper()));
        assertTrue(MainLooper.runUntil(() -> failedOnMain.get() != null));
        assertTrue(failedOnMain.get());
    }

    @Test
    public void updatedAtIsTheSameInstantInEveryTimeZone() throws Exception {
        // TimeZone.setDefault changes the whole JVM, so the original zone is saved here and
        // restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (String id : new String[]{"Europe/Berlin", "America/New_York", "UTC"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                // Each expected value is the UTC epoch milliseconds of the string. Parsing must
                // therefore apply the Z and +01:00 offsets, not the default zone, and keep the 250
                // milliseconds. Formatting must write UTC with a Z in every zone.
                assertEquals(1714564800000L, new Iso8601DateFormat().parse("2024-05-01T12:00:00Z").getTime());
                assertEquals(1705303800250L, new Iso8601DateFormat().parse("2024-01-15T08:30:00.250+01:00").getTime());
                assertEquals("2024-05-01T12:00:00Z", new Iso8601DateFormat().format(new java.util.Date(1714564800000L)));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void onlineSearchReturnsTheServersProductsAndFallsBackOffline() {
        downloaded();
        // preferOnline sends the same colour search to the server. The server returns four ranked
        // products, with p-rose-red second at 26.416, where the offline search earlier returned
        // two.
        ProductSearch search = new ProductSearch().setColorSearchTerm(barnRed()).preferOnline();
        AtomicReference<List<SearchResult>> online = new AtomicReference<>();
        // The error listener is null because only the success path is expected here.
        search.execute((done, results) -> online.set(results), null);
        assertTrue(MainLooper.runUntil(() -> online.get() != null));
        assertEquals(List.of("p-barn-red", "p-rose-red", "p-fern-green", "p-harbor-blue"), uuids(online.get()));
        assertEquals(26.416, online.get().get(1).getDeltaE(), 1e-3);

        // With the server stopped, the same search falls back to the offline database and returns
        // the two offline results. The finally block restarts the server even if that assertion
        // fails.
        StandInServer.stop();
        try {
            assertEquals(List.of("p-barn-red", "i-sunset-room"), uuids(search.execute()));
        } finally {
            StandInServer.start();
        }
    }

    /**
     * Renders each available filter as its key followed by its values sorted by a TreeSet,
     * separated by spaces, for example "category[Paint, Stain]". The assertions therefore do not
     * depend on the order in which values arrive.
     */
    private static String available(SearchFilterSet filters) {
        StringBuilder text = new StringBuilder();
        for (SearchFilter filter : filters.getAvailableFilters()) {
            text.append(filter.getKey()).append(new TreeSet<>(filter.getValues())).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void filterSetOffersTheFiltersTheSelectionLeavesOfflineAndOnline() {
        downloaded();
        // The same sequence runs first against the offline filter database and then against the
        // server, and both must offer the same filters.
        for (boolean online : new boolean[]{false, true}) {
            SearchFilterSet filters = new SearchFilterSet().preferOnline(online);
            // With nothing selected, every filter offers all of its values.
            change(filters::initialize);
            assertEquals("category[Paint, Stain] family[Blue, Green, Red] finish[Gloss, Matte]", available(filters));

            change(listener -> filters.add("finish", "Matte", listener));
            // Selecting Matte narrows the other filters to values found together with Matte (no
            // Stain, no Blue). The finish filter still offers Gloss, so a filter's own values are
            // not narrowed by its own selection.
            assertEquals("category[Paint] family[Green, Red] finish[Gloss, Matte]", available(filters));

            change(listener -> filters.add("family", "Red", listener));
            // Adding Red then narrows finish to Matte, while family keeps Green beside Red.
            assertEquals("category[Paint] family[Green, Red] finish[Matte]", available(filters));

            change(listener -> filters.remove("finish", "Matte", listener));
            // Removing Matte brings back the full lists, and Red stays selected.
            assertEquals("category[Paint, Stain] family[Blue, Green, Red] finish[Gloss, Matte]", available(filters));
            assertEquals("[Red]", filters.getSelectedValues("family").toString());

            if (!online) {
                // A value added under the filter's shown key (offline filters have one) is selected under its own key.
                change(listener -> filters.remove("family", "Red", listener));
                change(listener -> filters.add("Colour family", "Red", listener));
                assertEquals("[Red]", filters.getSelectedValues("family").toString());
                change(listener -> filters.remove("Colour family", "Red", listener));
                assertEquals("category[Paint, Stain] family[Blue, Green, Red] finish[Gloss, Matte]", available(filters));
            }
        }
    }

    @Test
    public void filterSetKeepsWhatARemovalLeavesAndFiltersKeepTheirKind() {
        downloaded();
        SearchFilterSet filters = new SearchFilterSet();
        change(filters::initialize);
        // A set restored with only its family filter available offers the finish filter once a finish is added.
        SearchFilter red = new SearchFilter("family", List.of(new ProductKeyValue("family", "red", "Colour family", "Red", true)));
        // Built from all filters, a single available filter (family) and Red already selected;
        // adding Matte recomputes what is available from the full list.
        SearchFilterSet restored = new SearchFilterSet(filters.getAllFilters(), List.of(filters.getAvailableSearchFilter("family")), List.of(red));
        change(listener -> restored.add("finish", "Matte", listener));
        assertEquals("category[Paint] family[Red] finish[Matte]", available(restored));

        // No glossy red is a paint: removing Blue from gloss, blue or red and paint keeps Red selected.
        for (String[] value : new String[][]{{"finish", "Gloss"}, {"family", "Blue"}, {"family", "Red"}, {"category", "Paint"}}) {
            // The loop applies the four selections in order before Blue is removed.
            change(listener -> filters.add(value[0], value[1], listener));
        }
        change(listener -> filters.remove("family", "Blue", listener));
        assertEquals("[Red]", filters.getSelectedValues("family").toString());

        // The inspirations' filter values leave out the products'; an empty bulk insert leaves the database writable.
        SearchFilter matte = new SearchFilter("finish", List.of(new ProductKeyValue("finish", "matte", "Finish", "Matte", true)));
        assertTrue(FilterDatabase.queryFilterValues(Variable.instance().getConfiguration(), true, List.of(matte)).isEmpty());
        // try-with-resources closes the database after both writes.
        try (FilterDatabase database = new FilterDatabase(Variable.instance().getConfiguration())) {
            database.bulkInsert("p-none", false, List.of());
            database.insertAttribute("p-satin", false, new ProductKeyValue("finish", "satin", "Finish", "Satin", true));
        }
    }

    /** Makes a change to a filter set and waits for its listener. */
    private static void change(java.util.function.Consumer<OnSearchFilterFetchListener> change) {
        // The listener stores the set it receives, and runUntil pumps the main looper until that
        // happens, so each change is finished before the next assertion.
        AtomicReference<SearchFilterSet> fetched = new AtomicReference<>();
        change.accept(fetched::set);
        assertTrue(MainLooper.runUntil(() -> fetched.get() != null));
    }

    @Test
    public void productFromJsonExposesItsPartsAndRoundTripsThroughToMap() {
        // Product is built directly from the data file's JSON, not from the downloaded database.
        Product barn = Product.create(product(0));
        assertEquals(List.of("https://images.storage.example/p-barn-red.png"), barn.getImages());
        // The fourth attribute is the finish, and its translated key and value give the display
        // text.
        ProductAttribute finish = barn.<ProductAttribute>getAttributes().get(3);
        assertEquals("Finish: Matte", finish.getTranslatedKey() + ": " + finish.getTranslatedValue());
        ProductColor colour = barnRed();
        assertEquals(44.0, colour.getAdjustedLabColor().getL(), 1e-6);
        BatchedLabColor measured = colour.<BatchedLabColor>getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0);
        assertEquals("B7 44.6", measured.getBatch() + " " + (float) measured.getL());
        // toHex gives an uppercase #RRGGBB string, and toColor must equal what Android's
        // Color.parseColor makes of that string.
        assertTrue(barn.getSpectralColors().get(0).toHex().matches("#[0-9A-F]{6}"));
        assertEquals(Color.parseColor(barn.getSpectralColors().get(0).toHex()), barn.getSpectralColors().get(0).toColor());

        Product rose = Product.create(product(3));
        // A SearchResult made by hand still resolves Linen as the rose product's matched colour.
        assertEquals("Linen", new SearchResult(rose, 1.5, 1).getMatchedProductColor().getName());

        // Round trip: Gson turns toMap's maps and lists into JSON, Product.create reads it back,
        // and the copy's map must serialise to the same tree. toMap and create must therefore
        // change together.
        JsonElement map = new Gson().toJsonTree(barn.toMap());
        Product copy = Product.create(map.getAsJsonObject());
        assertEquals(map, new Gson().toJsonTree(copy.toMap()));
        assertEquals(100, copy.<ProductColor>getProductColors().get(0).getPercentageMakeup(), 0);
        assertNotNull(copy.getSpectralColors().get(0).getSpectralCurve());

        // A batch measured twice by the spectro gives one entry.
        JsonObject twice = product(0);
        com.google.gson.JsonArray mcs = twice.getAsJsonArray("colors").get(0).getAsJsonObject().getAsJsonArray("mcs");
        // product(0) returns a fresh tree, so the duplicated mcs entry added here affects only
        // this product.
        mcs.add(mcs.get(1).deepCopy());
        assertEquals(1, ((List<?>) ((java.util.Map<?, ?>) ((List<?>) Product.create(twice).toMap().get("colors")).get(0)).get("mcs")).size());

        // Image URLs come back whole, empty or with a '|'; a colour's share keeps its fraction; no "imgs" is no images.
        JsonObject plain = JsonParser.parseString("{'uuid': 'u', 'hex': '#FFFFFF', 'sorts': {}, 'imgs': [{'a': ''}, {'b': 'https://x/y?q=1|2'}],"
                + " 'colors': [{'hex': '#FFFFFF', 'comp': 12.5, 'lab': {'L': 100, 'a': 0, 'b': 0}}]}").getAsJsonObject();
        Product product = Product.create(plain);
        assertEquals("[{a=}, {b=https://x/y?q=1|2}]", product.toMap().get("imgs").toString());
        assertEquals(12.5, product.<ProductColor>getProductColors().get(0).getPercentageMakeup(), 0);
        plain.remove("imgs");
        // An OfflineProduct with empty Realm lists and no imgs key returns an empty list rather
        // than failing.
        assertEquals(List.of(), new OfflineProduct(plain, new RealmList<>(), new RealmList<>(), new RealmList<>()).getImages());
    }
}
