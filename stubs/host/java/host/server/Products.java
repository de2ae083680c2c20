/*
 * Stand-in for the SDK's product services, computed from stubs/host/resources/server/products.json (per
 * package: products_updated_at and its products, in the JSON shape the SDK reads from search2), for the
 * package of the request's session: GET /ss/v2/download2_status and the product database zip (api.example),
 * POST /ss/v2/search2, /ss/v2/filters3 and /ss/v2/filters3/inspirations (search.example).
 */
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Products {

    /** The value that marks an inspiration among its filters or attributes (the SDK's product parser's rule). */
    private static final String INSPIRATIONS = "inspirations";
    /** search2's sort names → the keys of a product's "sorts". */
    private static final Map<String, String> SORTS = Map.of("NAME", "name", "CODE", "code", "HUE", "hue",
            "SATURATION", "saturation", "BRIGHTNESS", "brightness", "VENDOR", "vendor_order");
    private static final Pattern ZIP = Pattern.compile(".*/vp-dbs-(\\d+)\\.zip");

    private final JsonObject packages;
    private final Accounts accounts;

    Products(JsonObject data, Accounts accounts) {
        this.packages = data.getAsJsonObject("packages");
        this.accounts = accounts;
    }

    /** The session's package, or a 401 reply and null. */
    private JsonObject sessionPackage(HttpExchange exchange) throws IOException {
        String id = accounts.packageOf(exchange);
        JsonObject data = id == null ? null : packages.getAsJsonObject(id);
        if (data == null) {
            StandInServer.sendError(exchange, 401, "invalid session token");
        }
        return data;
    }

    /** GET download2_status: the session's package's products_updated_at. */
    void downloadStatus(HttpExchange exchange) throws IOException {
        JsonObject data = sessionPackage(exchange);
        if (data != null) {
            JsonObject status = new JsonObject();
            status.add("products_updated_at", data.get("products_updated_at"));
            StandInServer.sendJson(exchange, 200, status);
        }
    }

    /** GET …/vp-dbs-&lt;package&gt;.zip (no session): the package's product database; an unknown one → 404. */
    void database(HttpExchange exchange) throws IOException {
        Matcher name = ZIP.matcher(exchange.getRequestURI().getPath());
        JsonObject data = name.matches() ? packages.getAsJsonObject(name.group(1)) : null;
        if (data == null) {
            StandInServer.sendError(exchange, 404, "no such product database");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        StandInServer.send(exchange, 200, ProductDatabase.zip(name.group(1), data.getAsJsonArray("products")));
    }

    /**
     * POST search2 {"search": {...}}: the products, or with "Inspirations" among the categories the inspirations,
     * that have every filter key sent with one of its values (raw or translated) and the text term in an
     * attribute's translated value (ignoring case). A colour search ranks them by "dE", nearest first; otherwise
     * they follow the sort list. count is the number found, products the page that skip and limit ask for.
     */
    void search(HttpExchange exchange) throws IOException {
        JsonObject data = sessionPackage(exchange);
        if (data == null) {
            return;
        }
        JsonObject search = StandInServer.requestJson(exchange).getAsJsonObject("search");
        Map<String, Set<String>> selection = selection(search.getAsJsonObject("filter"));
        boolean inspirations = selection.getOrDefault("category", Set.of()).stream().anyMatch(INSPIRATIONS::equalsIgnoreCase);
        String term = search.has("text_term") ? search.get("text_term").getAsString().toLowerCase(Locale.ROOT) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            if (isInspiration(product) == inspirations && matches(product, selection) && (term == null || hasText(product, term))) {
                found.add(product.deepCopy());
            }
        }
        if (search.has("adjusted_lab") || search.has("unifiedBatchLabs")) {
            found.removeIf(product -> !rate(product, search));
            found.sort(Comparator.comparingDouble(product -> product.get("dE").getAsDouble()));
        } else if (search.has("sort")) {
            found.sort(order(search.getAsJsonArray("sort")));
        }
        int skip = Math.min(search.get("skip").getAsInt(), found.size());
        JsonArray page = new JsonArray();
        found.subList(skip, Math.min(skip + search.get("limit").getAsInt(), found.size())).forEach(page::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("count", found.size());
        reply.add("products", page);
        StandInServer.sendJson(exchange, 200, reply);
    }

    /**
     * POST filters3 (products) or filters3/inspirations: all_filters holds each filter key with the translated
     * values of the package's products (or inspirations), available_filters those of the ones that match the
     * selection sent ("filter"), all of them without one.
     */
    void filters(HttpExchange exchange, boolean inspirations) throws IOException {
        JsonObject data = sessionPackage(exchange);
        if (data == null) {
            return;
        }
        Map<String, Set<String>> selection = selection(StandInServer.requestJson(exchange).getAsJsonObject("filter"));
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> available = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            if (isInspiration(product) == inspirations) {
                all.add(product);
                if (matches(product, selection)) {
                    available.add(product);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("available_filters", filterValues(available));
        reply.add("all_filters", filterValues(all));
        StandInServer.sendJson(exchange, 200, reply);
    }

    static boolean isInspiration(JsonObject product) {
        for (String list : new String[]{"filters", "product_attributes"}) {
            for (JsonElement attribute : array(product, list)) {
                if (string(attribute, "v").equalsIgnoreCase(INSPIRATIONS)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** {"attributes": {key: [value, ...]}} → key → values; empty without it. */
    private static Map<String, Set<String>> selection(JsonObject filter) {
        Map<String, Set<String>> selection = new HashMap<>();
        if (filter != null && filter.has("attributes")) {
            for (Map.Entry<String, JsonElement> entry : filter.getAsJsonObject("attributes").entrySet()) {
                Set<String> values = new HashSet<>();
                entry.getValue().getAsJsonArray().forEach(value -> values.add(value.getAsString()));
                selection.put(entry.getKey(), values);
            }
        }
        return selection;
    }

    private static boolean matches(JsonObject product, Map<String, Set<String>> selection) {
        for (Map.Entry<String, Set<String>> selected : selection.entrySet()) {
            boolean found = false;
            for (JsonElement filter : array(product, "filters")) {
                found |= selected.getKey().equals(string(filter, "k"))
                        && (selected.getValue().contains(string(filter, "v")) || selected.getValue().contains(string(filter, "vt")));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasText(JsonObject product, String term) {
        for (JsonElement attribute : array(product, "product_attributes")) {
            if (string(attribute, "vt").toLowerCase(Locale.ROOT).contains(term)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the product's "dE": the least ΔE between the search's adjusted Lab and a colour's Lab, or between a
     * batch's Lab sent and a measurement of that batch (its Lab, or its spectrum's D50 2° Lab). False when none.
     */
    private static boolean rate(JsonObject product, JsonObject search) {
        double best = Double.POSITIVE_INFINITY;
        for (JsonElement element : array(product, "colors")) {
            JsonObject color = element.getAsJsonObject();
            if (search.has("adjusted_lab")) {
                best = Math.min(best, deltaE(search.getAsJsonObject("adjusted_lab"), color.getAsJsonObject("lab")));
            }
            for (JsonElement sent : array(search, "unifiedBatchLabs")) {
                JsonObject batch = sent.getAsJsonObject();
                for (JsonElement measured : array(color, "mcs")) {
                    if (!batch.get("device_batch").getAsString().equals(string(measured, "batch"))) {
                        continue;
                    }
                    List<JsonElement> labs = new ArrayList<>();
                    labs.add(measured.getAsJsonObject().get("lab"));
                    for (JsonElement lab : array(measured.getAsJsonObject(), "spectrum_labs")) {
                        if ("D50".equals(string(lab, "illuminant")) && "TWO_DEGREE".equals(string(lab, "observer"))) {
                            labs.add(lab);
                        }
                    }
                    for (JsonElement lab : labs) {
                        if (lab != null) {
                            best = Math.min(best, deltaE(batch.getAsJsonObject("device_lab"), lab.getAsJsonObject()));
                        }
                    }
                }
            }
        }
        if (best == Double.POSITIVE_INFINITY) {
            return false;
        }
        product.addProperty("dE", best);
        return true;
    }

    /** CIE 1976 ΔE of two Labs (d50L/d50a/d50b or L/a/b). */
    private static double deltaE(JsonObject lab1, JsonObject lab2) {
        double[] x = lab(lab1);
        double[] y = lab(lab2);
        return Math.sqrt(Math.pow(x[0] - y[0], 2) + Math.pow(x[1] - y[1], 2) + Math.pow(x[2] - y[2], 2));
    }

    private static double[] lab(JsonObject lab) {
        String[] keys = lab.has("d50L") ? new String[]{"d50L", "d50a", "d50b"} : new String[]{"L", "a", "b"};
        return new double[]{lab.get(keys[0]).getAsDouble(), lab.get(keys[1]).getAsDouble(), lab.get(keys[2]).getAsDouble()};
    }

    /** [{"NAME": "ASC"}, {"HUE": "DESC"}, ...] → one order, the first entry first; numbers by value, a missing value first. */
    private static Comparator<JsonObject> order(JsonArray sorts) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (JsonElement sort : sorts) {
            for (Map.Entry<String, JsonElement> entry : sort.getAsJsonObject().entrySet()) {
                String key = SORTS.get(entry.getKey());
                if (key == null) {
                    throw new IllegalArgumentException("unknown sort " + entry.getKey());
                }
                Comparator<JsonObject> by = (a, b) -> {
                    JsonElement x = a.getAsJsonObject("sorts").get(key);
                    JsonElement y = b.getAsJsonObject("sorts").get(key);
                    if (x == null || y == null) {
                        return Boolean.compare(x != null, y != null);
                    }
                    return x.getAsJsonPrimitive().isNumber() ? Double.compare(x.getAsDouble(), y.getAsDouble())
                            : x.getAsString().compareTo(y.getAsString());
                };
                order = order.thenComparing("DESC".equals(entry.getValue().getAsString()) ? by.reversed() : by);
            }
        }
        return order;
    }

    /** [{"filter_key": key, "filter_values": [{"filter_value": translated value}, ...]}, ...] of the products' filters. */
    private static JsonArray filterValues(List<JsonObject> products) {
        Map<String, Set<String>> values = new TreeMap<>();
        for (JsonObject product : products) {
            for (JsonElement filter : array(product, "filters")) {
                values.computeIfAbsent(string(filter, "k"), key -> new TreeSet<>()).add(string(filter, "vt"));
            }
        }
        JsonArray filters = new JsonArray();
        values.forEach((key, keyValues) -> {
            JsonArray list = new JsonArray();
            for (String value : keyValues) {
                JsonObject item = new JsonObject();
                item.addProperty("filter_value", value);
                list.add(item);
            }
            JsonObject filter = new JsonObject();
            filter.addProperty("filter_key", key);
            filter.add("filter_values", list);
            filters.add(filter);
        });
        return filters;
    }

    static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** A member's text; null when it is missing. */
    static String string(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        return value == null ? null : value.getAsString();
    }
}
