/*
 * Persists one searchable product as a Realm object and exposes it through the Product interface.
 * The JSON constructor copies uuid, hex, image ids and URLs, and the sort keys into fields, and
 * stores the colour rows and key-value lists that the caller has already built. Reads and writes
 * go through the realmGet$ and realmSet$ accessors; on an object Realm manages, its generated
 * proxy overrides them to reach the database, so the plain fields hold data only on an unmanaged
 * instance. toMap rebuilds a nested map from the stored state, and toColor and toLab2 both start
 * from the stored hex string.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.RGB;
import com.welnemex.product.Product;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductColor;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.ProductSpectrum;
import com.welnemex.util.colormap.ProductColorMapper;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_search_OfflineProductRealmProxyInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The database table is named VRLMOfflineProduct rather than after the Java class.
 */
@RealmClass(name = "VRLMOfflineProduct")
public class OfflineProduct
        extends RealmObject
        implements Product, com_welnemex_search_OfflineProductRealmProxyInterface {
    /**
     * As the primary key, uuid cannot be shared by two stored products; hex is the colour string
     * that toColor passes to Color.parseColor.
     */
    @Required @PrimaryKey String uuid;
    @Required String hex;
    RealmList<ProductImage> images;
    RealmList<ProductSpectrum> spectralColors;
    /**
     * Holds the product's colour rows of every batch; getProductColors narrows them to
     * ADJUSTED_BATCH rows, while internalProductColors returns them all.
     */
    RealmList<BatchedLab> productColors;
    RealmList<ProductKeyValue> attributes;
    RealmList<ProductKeyValue> filters;

    /**
     * These are the keys searchText can sort on: it lower-cases each requested name, so "Hue"
     * selects hue, and it rewrites "vendor order" to vendorOrder.
     */
    @Index @Required String code;
    @Index @Required String name;
    @Index int hue;
    @Index int saturation;
    @Index int brightness;

    /**
     * searchText filters on this flag to pick inspiration shots or plain products; the JSON
     * constructor never sets it, so it stays false there.
     */
    @Index public boolean isInspiration;
    double vendorOrder;

    // Required by Realm.
    public OfflineProduct() {
    }

    /**
     * The data must carry uuid, hex and a sorts object, because get and getAsJsonObject return
     * null for a missing key and the following calls would then throw. searchAttributes is stored
     * in filters, which getSearchAttributes returns and searchText matches on; filterAttributes is
     * stored in attributes, which getAttributes and toMap read.
     */
    public OfflineProduct(JsonObject productData,
                          RealmList<BatchedLab> colors,
                          RealmList<ProductKeyValue> filterAttributes,
                          RealmList<ProductKeyValue> searchAttributes) {
        this.realmSet$filters(searchAttributes);

        this.realmSet$uuid(productData.get("uuid").getAsString());
        this.realmSet$hex(productData.get("hex").getAsString());

        // Without an "imgs" key the images list stays unset; getImages and toMap check for null
        // before reading it.
        if (productData.has("imgs")) {
            // Each imgs element is an object of id-to-URL entries, and every entry becomes its own
            // ProductImage, so {"a": u1, "b": u2} adds two images in the object's order.
            this.realmSet$images(new RealmList<>());
            Iterator<JsonElement> imgs = productData.getAsJsonArray("imgs")
                                                    .iterator();
            while (imgs.hasNext()) {
                JsonObject imgObj = imgs.next().getAsJsonObject();
                for (String imgId : imgObj.keySet()) {
                    this.realmGet$images().add(new ProductImage(imgId,
                                                                imgObj.get(imgId)
                                                                      .getAsString()));
                }
            }
        }
        // Absent sort keys leave the defaults: 0 for hue, saturation and brightness, 0.0 for
        // vendor_order, and null for name and code. name and code are @Required, so the input is
        // expected to carry them.
        JsonObject sorts = productData.getAsJsonObject("sorts");
        if (sorts.has("hue")) {
            this.realmSet$hue(sorts.get("hue").getAsInt());
        }
        if (sorts.has("saturation")) {
            this.realmSet$saturation(sorts.get("saturation").getAsInt());
        }
        if (sorts.has("brightness")) {
            this.realmSet$brightness(sorts.get("brightness").getAsInt());
        }
        if (sorts.has("name")) {
            this.realmSet$name(sorts.get("name").getAsString());
        }
        if (sorts.has("code")) {
            this.realmSet$code(sorts.get("code").getAsString());
        }
        if (sorts.has("vendor_order")) {
            this.realmSet$vendorOrder(sorts.get("vendor_order").getAsDouble());
        }
        // The caller's colour rows are stored as given, adjusted and batched alike;
        // getProductColors filters them only when read.
        this.realmSet$productColors(colors);
        this.realmSet$attributes(filterAttributes);
    }

    /**
     * May be null, because the JSON constructor never sets spectralColors.
     */
    @Nullable @Override public List<ProductSpectrum> getSpectralColors() {
        return realmGet$spectralColors();
    }

    @NonNull @Override public List<ProductKeyValue> getAttributes() {
        return realmGet$attributes();
    }

    public RealmList<ProductKeyValue> getSearchAttributes() {
        return realmGet$filters();
    }

    /**
     * Builds a fresh list of only the rows whose batch equals ADJUSTED_BATCH, in stored order; it
     * is empty when there are no such rows.
     */
    @NonNull @Override public List<BatchedLab> getProductColors() {
        List<BatchedLab> adjusted = new ArrayList<>();
        for (BatchedLab lab : (RealmList<BatchedLab>) realmGet$productColors()) {
            if (lab.getBatch().equals(BatchedLab.ADJUSTED_BATCH)) {
                adjusted.add(lab);
            }
        }
        return adjusted;
    }

    @NonNull @Override public String getUUID() {
        return realmGet$uuid();
    }

    /**
     * Converts the stored hex through an Android colour int and RGB into Lab, then into the given
     * illuminant; a hex that Color.parseColor rejects makes this throw IllegalArgumentException.
     */
    @NonNull public LabColor toLab2(Illuminants illuminant) {
        return new RGB(this.toColor()).toLAB().toLab(illuminant);
    }

    /**
     * Returns only the URLs, in stored order, and drops the image ids; a product without images
     * gives an empty list rather than null.
     */
    @NonNull @Override public List<String> getImages() {
        List<String> images = new ArrayList<>();
        if (realmGet$images() == null) {
            return images;
        }
        for (ProductImage img : (RealmList<ProductImage>) realmGet$images()) {
            images.add(img.getUrl());
        }
        return images;
    }

    /**
     * Unlike getProductColors, this returns every colour row, batched and adjusted, in a new list.
     */
    @Override public List<ProductColor> internalProductColors() {
        return new ArrayList<>(realmGet$productColors());
    }

    @Override public String realmGet$uuid() {
        return uuid;
    }

    @Override public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    @Override public String realmGet$hex() {
        return hex;
    }

    @Override public void realmSet$hex(String hex) {
        this.hex = hex;
    }

    @Override public RealmList realmGet$images() {
        return images;
    }

    @Override public void realmSet$images(RealmList realmList) {
        this.images = realmList;
    }

    @Override public RealmList realmGet$spectralColors() {
        return spectralColors;
    }

    @Override public void realmSet$spectralColors(RealmList spectralColors) {
        this.spectralColors = spectralColors;
    }

    @Override public RealmList realmGet$productColors() {
        return productColors;
    }

    @Override public void realmSet$productColors(RealmList productColors) {
        this.productColors = productColors;
    }

    @Override public RealmList realmGet$attributes() {
        return attributes;
    }

    @Override public void realmSet$attributes(RealmList attributes) {
        this.attributes = attributes;
    }

    @Override public RealmList realmGet$filters() {
        return filters;
    }

    @Override public void realmSet$filters(RealmList filters) {
        this.filters = filters;
    }

    @Override public String realmGet$code() {
        return code;
    }

    @Override public void realmSet$code(String code) {
        this.code = code;
    }

    @Override public String realmGet$name() {
        return name;
    }

    @Override public void realmSet$name(String name) {
        this.name = name;
    }

    @Override public int realmGet$hue() {
        return hue;
    }

    @Override public void realmSet$hue(int hue) {
        this.hue = hue;
    }

    @Override public int realmGet$saturation() {
        return saturation;
    }

    @Override public void realmSet$saturation(int saturation) {
        this.saturation = saturation;
    }

    @Override public int realmGet$brightness() {
        return brightness;
    }

    @Override public void realmSet$brightness(int brightness) {
        this.brightness = brightness;
    }

    @Override public double realmGet$vendorOrder() {
        return vendorOrder;
    }

    @Override public void realmSet$vendorOrder(double vendorOrder) {
        this.vendorOrder = vendorOrder;
    }

    @Override public boolean realmGet$isInspiration() {
        return isInspiration;
    }

    @Override public void realmSet$isInspiration(boolean isInspiration) {
        this.isInspiration = isInspiration;
    }

    /**
     * Color.parseColor accepts "#RRGGBB" or "#AARRGGBB"; for example "#FF0000" gives 0xFFFF0000
     * because a six-digit value gets full alpha.
     */
    @ColorInt @Override public int toColor() {
        return Color.parseColor(realmGet$hex());
    }

    @NonNull @Override public String toHex() {
        return realmGet$hex();
    }

    /**
     * The lists are put into the map before they are filled, which works because the map holds the
     * same list objects. Attributes whose isFilterAttribute is true go under "filters" and the
     * rest under "product_attributes"; each image becomes a one-entry id-to-URL map under "imgs",
     * the same shape the constructor reads.
     */
    @Override public Map<String, Object> toMap() {
        Map<String, Object> productResourceMap = new HashMap<>();
        List<Map<String, Object>> filters = new ArrayList<>();
        List<Map<String, Object>> attributes = new ArrayList<>();
        List<Map<String, String>> searchAttributes = new ArrayList<>();
        List<Map<String, String>> imgs = new ArrayList<>();

        productResourceMap.put("uuid", this.realmGet$uuid());
        productResourceMap.put("hex", this.realmGet$hex());

        productResourceMap.put("product_attributes", attributes);
        productResourceMap.put("filters", filters);

        for (ProductAttribute attr : this.getAttributes()) {
            if (attr.isFilterAttribute()) {
                filters.add(attr.toMap());
            } else {
                attributes.add(attr.toMap());
            }
        }

        // Writes the sort keys back under the names the constructor reads; Gson stores a null name
        // or code as JSON null, and unset numbers appear as 0.
        JsonObject sorts = new JsonObject();
        sorts.addProperty("vendor_order", this.realmGet$vendorOrder());
        sorts.addProperty("hue", this.realmGet$hue());
        sorts.addProperty("saturation", this.realmGet$saturation());
        sorts.addProperty("brightness", this.realmGet$brightness());
        sorts.addProperty("name", this.realmGet$name());
        sorts.addProperty("code", this.realmGet$code());

        productResourceMap.put("sorts", sorts);
        productResourceMap.put("colors",
                               ProductColorMapper.toColorMaps(this));
        productResourceMap.put("imgs", imgs);

        // When images is unset, "imgs" stays an empty list.
        if (this.realmGet$images() != null) {
            for (ProductImage image : (RealmList<ProductImage>) this.realmGet$images()) {
                HashMap<String, String> imageMap = new HashMap<>();
                imageMap.put(image.getId(), image.getUrl());
                imgs.add(imageMap);
            }
        }

        return productResourceMap;
    }
}
