/*
 * Streams product JSON through android.util.JsonReader into an OfflineProduct, one token at a
 * time, without building a tree. parseProductSearch walks the root object and hands each known key
 * to a helper, which must consume exactly that value so the reader sits on the next name. Unknown
 * keys are logged and skipped. Colours become one flat list in which each composition's adjusted
 * Lab is followed by its measured batches. Attributes and filters become key/value lists that also
 * decide the inspiration flag.
 */
package com.welnemex.search;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;

import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.stream.StreamSupport;

public class SearchJsonReader {
    /**
     * Reads one attribute object with the short keys k, v, kt and vt. Any key that is absent stays
     * an empty string rather than null. The filter flag is passed straight into the
     * ProductKeyValue.
     */
    private static ProductKeyValue parseProductAttribute(
            @NonNull JsonReader jsonReader, boolean filter, String productUuid) throws IOException {
        jsonReader.beginObject();
        String key = "";
        String value = "";
        String translatedKey = "";
        String translatedValue = "";
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            switch (name) {
                case "k":
                    key = jsonReader.nextString();
                    break;

                case "kt":
                    translatedKey = jsonReader.nextString();
                    break;

                case "v":
                    value = jsonReader.nextString();
                    break;

                case "vt":
                    translatedValue = jsonReader.nextString();
                    break;

                default:
                    Log.d("Variable-SDK", "skip product attribute: " + name);
                    // skipValue consumes the whole unknown value, nested arrays and objects
                    // included, which keeps the loop aligned on the next name.
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return new ProductKeyValue(key, value, translatedKey, translatedValue, filter);
    }

    /**
     * The uuid passed to colours and filters is whatever has been read so far. The uuid key
     * therefore has to come before colors and filters in the object for those entries to carry it.
     */
    public static OfflineProduct parseProductSearch(JsonReader jsonReader) throws IOException {
        OfflineProduct product = new OfflineProduct();
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            switch (name) {
                case "uuid":
                    product.realmSet$uuid(jsonReader.nextString());
                    break;

                case "imgs":
                    product.realmSet$images(parseImages(jsonReader));
                    break;

                case "colors":
                    product.realmSet$productColors(parseCompositions(jsonReader, product.realmGet$uuid()));
                    break;

                case "product_attributes":
                    product.realmSet$attributes(parseProductAttributes(jsonReader));
                    // The inspiration flag only moves from false to true. Once product_attributes
                    // or filters holds a value of "inspirations" in any case, a later key cannot
                    // clear it.
                    if (!product.realmGet$isInspiration()) {
                        product.realmSet$isInspiration(
                                StreamSupport.stream(product.getAttributes()).anyMatch(
                                        SearchJsonReader::isInspirationAttribute));
                    }
                    break;

                case "filters":
                    product.realmSet$filters(parseFilterAttributes(jsonReader, product.realmGet$uuid()));
                    if (!product.realmGet$isInspiration()) {
                        product.realmSet$isInspiration(
                                StreamSupport.stream(product.getSearchAttributes()).anyMatch(
                                        SearchJsonReader::isInspirationFilter));
                    }
                    break;

                case "hex":
                    product.realmSet$hex(jsonReader.nextString());
                    break;

                case "sorts":
                    parseSorts(jsonReader, product);
                    break;

                default:
                    Log.d("Variable-SDK", "skip root attribute: " + name);
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
        return product;
    }

    /**
     * The match ignores case, so "Inspirations" and "INSPIRATIONS" both count.
     */
    private static boolean isInspirationFilter(ProductKeyValue keyValue) {
        return keyValue.getValue().equalsIgnoreCase("inspirations");
    }

    private static boolean isInspirationAttribute(ProductKeyValue keyValue) {
        return keyValue.getValue().equalsIgnoreCase("inspirations");
    }

    @NonNull
    private static RealmList<ProductKeyValue> parseProductAttributes(@NonNull JsonReader jsonReader) throws IOException {
        RealmList<ProductKeyValue> attributes = new RealmList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            // Plain attributes are built with the filter flag false, while filter entries in
            // parseFilterAttributes are built with true.
            attributes.add(parseProductAttribute(jsonReader, false, null));
        }
        jsonReader.endArray();
        return attributes;
    }

    @NonNull
    private static RealmList<ProductKeyValue> parseFilterAttributes(
            @NonNull JsonReader jsonReader, String productUuid) throws IOException {
        RealmList<ProductKeyValue> attributes = new RealmList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            attributes.add(parseProductAttribute(jsonReader, true, productUuid));
        }
        jsonReader.endArray();
        return attributes;
    }

    /**
     * Each member of each image object becomes its own ProductImage of name and value. For
     * example, [{"thumb": "a", "full": "b"}] yields two images.
     */
    private static RealmList<ProductImage> parseImages(JsonReader jsonReader) throws IOException {
        RealmList<ProductImage> images = new RealmList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                // Image values must be strings; anything else makes nextString throw.
                images.add(new ProductImage(jsonReader.nextName(), jsonReader.nextString()));
            }
            jsonReader.endObject();
        }
        jsonReader.endArray();
        return images;
    }

    @NonNull
    private static RealmList<BatchedLab> parseCompositions(
            @NonNull JsonReader jsonReader, @NonNull String productUuid) throws IOException {
        int index = 0;
        jsonReader.beginArray();
        RealmList<BatchedLab> labs = new RealmList<>();
        while (jsonReader.hasNext()) {
            BatchedLab batchedLab = new BatchedLab();
            labs.add(batchedLab);
            // Batch, uuid and index are set before the object is read, so parseMeasuredColors can
            // copy uuid and index whenever mcs is met, whatever the key order.
            batchedLab.setBatch(BatchedLab.ADJUSTED_BATCH);
            batchedLab.setProductUuid(productUuid);
            batchedLab.setIndex(index);
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "name":
                        batchedLab.realmSet$name(jsonReader.nextString());
                        break;

                    case "hex":
                        batchedLab.setHex(jsonReader.nextString());
                        break;

                    case "comp":
                        batchedLab.setPercentageMakeup((float) jsonReader.nextDouble());
                        break;

                    // Plain and d50-prefixed Lab names set the same field, and if both appear the
                    // later one wins. Values are narrowed from double to float.
                    case "lab":
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String labName = jsonReader.nextName();
                            switch (labName) {
                                case "d50L":
                                case "L":
                                    batchedLab.setLabL((float) jsonReader.nextDouble());
                                    break;

                                case "a":
                                case "d50a":
                                    batchedLab.setLabA((float) jsonReader.nextDouble());
                                    break;

                                case "d50b":
                                case "b":
                                    batchedLab.setLabB((float) jsonReader.nextDouble());
                                    break;

                                default:
                                    Log.d("Variable-SDK", "skip composition item adjusted_lab attribute: " + labName);
                                    jsonReader.skipValue();
                                    break;
                            }
                        }
                        jsonReader.endObject();
                        break;

                    case "mcs":
                        // Measured colours are added to the same list right after this
                        // composition's adjusted entry, which went in when the object started.
                        labs.addAll(parseMeasuredColors(jsonReader, batchedLab));
                        break;

                    default:
                        Log.d("Variable-SDK", "skip composition item attribute: " + name);
                        jsonReader.skipValue();
                        break;
                }
            }
            // The index counts compositions only; measured colours never advance it.
            index++;
            jsonReader.endObject();
        }
        jsonReader.endArray();
        return labs;
    }

    /**
     * Each measured colour copies the uuid and raw index of its adjusted colour, so both share one
     * composition position. Its batch is set only when a batch key is present.
     */
    private static Collection<? extends BatchedLab> parseMeasuredColors(
            @NonNull JsonReader jsonReader, @NonNull BatchedLab adjustedLab) throws IOException {
        List<BatchedLab> measured = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            BatchedLab batchedLab = new BatchedLab();
            batchedLab.setProductUuid(adjustedLab.getProductUuid());
            // The index is copied before the object is read, so it does not depend on where lab,
            // batch or hex appear.
            batchedLab.setIndex(adjustedLab.rawIndex());
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                switch (name) {
                    case "lab":
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String labName = jsonReader.nextName();
                            switch (labName) {
                                case "d50L":
                                case "L":
                                    batchedLab.setLabL((float) jsonReader.nextDouble());
                                    break;

                                case "a":
                                case "d50a":
                                    batchedLab.setLabA((float) jsonReader.nextDouble());
                                    break;

                                case "b":
                                case "d50b":
                                    batchedLab.setLabB((float) jsonReader.nextDouble());
                                    break;

                                default:
                                    Log.d("Variable-SDK", "measured color lab attribute: " + labName);
                                    jsonReader.skipValue();
                                    break;
                            }
                        }
                        jsonReader.endObject();
                        break;

                    case "batch":
                        batchedLab.setBatch(jsonReader.nextString());
                        break;

                    case "hex":
                        batchedLab.setHex(jsonReader.nextString());
                        break;

                    default:
                        Log.d("Variable-SDK", "skip measured color attribute: " + name);
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            measured.add(batchedLab);
        }
        jsonReader.endArray();
        return measured;
    }

    /**
     * The sorts object carries the product's name and code as well as its numeric sort values, and
     * writes them straight onto the product.
     */
    private static void parseSorts(@NonNull JsonReader jsonReader, @NonNull OfflineProduct product) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            switch (name) {
                case "name":
                    product.realmSet$name(jsonReader.nextString());
                    break;

                case "code":
                    product.realmSet$code(jsonReader.nextString());
                    break;

                case "brightness":
                    // brightness, hue and saturation are read as ints, so a value that cannot be
                    // read as an int makes nextInt throw. vendor_order is read as a double.
                    product.realmSet$brightness(jsonReader.nextInt());
                    break;

                case "hue":
                    product.realmSet$hue(jsonReader.nextInt());
                    break;

                case "saturation":
                    product.realmSet$saturation(jsonReader.nextInt());
                    break;

                case "vendor_order":
                    product.realmSet$vendorOrder(jsonReader.nextDouble());
                    break;

                default:
                    Log.d("Variable-SDK", "skip sorts attribute: " + name);
                    jsonReader.skipValue();
                    break;
            }
        }
        jsonReader.endObject();
    }
}
