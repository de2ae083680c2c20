/*
 * Builds a Product from a Gson JsonObject. The constructor reads every section of the JSON once
 * into fields: attributes, filters, sort keys, colors with their measurements, and images. The
 * getters then serve those fields. toMap reverses the process and rebuilds a map shaped like the
 * input JSON, so a product can be serialized and read back. Images are kept as "key|url" strings
 * so that toMap can restore the key while getImages hands out only the URL.
 */
package com.welnemex.product;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.search.BatchedLab;
import com.welnemex.search.ColorSearchTerm;
import com.welnemex.util.colormap.ProductColorMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonProduct implements Product {
  @NonNull
  private final List<ProductKeyValue> productAttributes;
  private final List<ProductKeyValue> filters;
  /**
   * Each entry is "key|url", one per key/value pair of every object in "imgs".
   */
  private final List<String> images = new ArrayList<>();
  private final List<ProductColor> productColors = new ArrayList<>();
  private final String hex;
  private final String uuid;
  private final List<SpectralProductColor> spectralColors = new ArrayList<>();
  private double vendorOrder;
  /**
   * Sort values stay 0, and name and code stay null, when "sorts" omits them.
   */
  private int hue, saturation, brightness;
  private String name, code;

  JsonProduct(JsonObject productJson) {
    // "uuid", "hex" and "sorts" must be present. Gson's get and getAsJsonObject return null for a
    // missing key, and the next call on that null then throws.
    uuid = productJson.get("uuid").getAsString();
    hex = productJson.get("hex").getAsString();
    filters = new ArrayList<>();
    if (productJson.has("filters")) {
      for (JsonElement e : productJson.getAsJsonArray("filters")) {
        filters.add(new ProductKeyValue(e, true));
      }
    }
    productAttributes = new ArrayList<>();
    if (productJson.has("product_attributes")) {
      for (JsonElement e : productJson.getAsJsonArray("product_attributes")) {
        productAttributes.add(new ProductKeyValue(e, false));
      }
    }
    JsonObject sorts = productJson.getAsJsonObject("sorts");
    if (sorts.has("hue")) hue = sorts.get("hue").getAsInt();
    if (sorts.has("saturation")) saturation = sorts.get("saturation").getAsInt();
    if (sorts.has("brightness")) brightness = sorts.get("brightness").getAsInt();
    if (sorts.has("name")) name = sorts.get("name").getAsString();
    if (sorts.has("code")) code = sorts.get("code").getAsString();
    if (sorts.has("vendor_order")) vendorOrder = sorts.get("vendor_order").getAsDouble();
    // Position of the current entry in "colors". The base color, its measurements and any spectral
    // entries all receive the same index, so they can be matched back to one color.
    int colorIndex = 0;
    if (productJson.has("colors")) {
      for (JsonElement e : productJson.getAsJsonArray("colors")) {
        JsonObject c = e.getAsJsonObject();
        BatchedLab batch = new BatchedLab(uuid, colorIndex, c);
        List<BatchedLab> mcs = new ArrayList<>();
        if (c.has("mcs")) {
          for (JsonElement m : c.getAsJsonArray("mcs")) {
            JsonObject measurement = m.getAsJsonObject();
            // A measurement whose model equals ColorSearchTerm.SPECTRO goes to the product-wide
            // spectral list. Any other measurement becomes a BatchedLab child of the current
            // color. A measurement with no "model" key counts as non-spectral.
            if (measurement.has("model") && measurement.get("model").getAsString().equals(ColorSearchTerm.SPECTRO)) {
              spectralColors.add(new ProductSpectrum(uuid, colorIndex, measurement));
            } else {
              mcs.add(new BatchedLab(uuid, colorIndex, c, m.getAsJsonObject()));
            }
          }
        }
        batch.setBatchedLabColors(mcs);
        productColors.add(batch);
        colorIndex++;
      }
    }
    if (productJson.has("imgs") && productJson.get("imgs").isJsonArray()) {
      for (JsonElement e : productJson.getAsJsonArray("imgs")) {
        JsonObject o = e.getAsJsonObject();
        // An object with several keys adds one entry per key, so {"a":"x.png","b":"y.png"} becomes
        // "a|x.png" and "b|y.png".
        for (String key : o.keySet()) {
          images.add(key + "|" + o.get(key).getAsString());
        }
      }
    }
  }

  JsonProduct(String productJson) {
    this(new Gson().fromJson(productJson, JsonObject.class));
  }

  /**
   * Builds a new list on every call, with product attributes first and filters after them. Adding
   * to or removing from the result leaves the product's own lists unchanged.
   */
  @NonNull public List<ProductAttribute> getAttributes() {
    List<ProductAttribute> attributes = new ArrayList<>(productAttributes);
    attributes.addAll(filters);
    return attributes;
  }

  @NonNull public List<String> getImages() {
    List<String> urls = new ArrayList<>();
    for (String e : images) {
      // Keeps the text after the first '|', so "thumb|x.png" yields "x.png". A '|' inside the URL
      // is kept.
      urls.add(e.substring(e.indexOf('|') + 1));
    }
    return urls;
  }

  /**
   * Returns the internal list itself, so changes made by a caller alter this product.
   */
  @NonNull public List<ProductColor> getProductColors() {
    return productColors;
  }

  @NonNull public List<SpectralProductColor> getSpectralColors() {
    return spectralColors;
  }

  @NonNull public String getUUID() {
    return uuid;
  }

  @Override public List<ProductColor> internalProductColors() {
    return productColors;
  }

  @Override public int toColor() {
    // Color.parseColor throws IllegalArgumentException if the stored hex is not a color string it
    // accepts.
    return Color.parseColor(toHex());
  }

  @NonNull @Override public String toHex() {
    return hex;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> data = new HashMap<>();
    // These locals shadow the fields with the same names. The image loop below reads the field
    // through this.images.
    List<Map<String, Object>> filters = new ArrayList<>();
    List<Map<String, Object>> attrs = new ArrayList<>();
    List<Map<String, String>> images = new ArrayList<>();
    data.put("uuid", uuid);
    data.put("hex", hex);
    data.put("colors", ProductColorMapper.toColorMaps(this));
    data.put("product_attributes", attrs);
    data.put("filters", filters);
    // Attributes are split back into the two JSON arrays by their filter flag, which matches how
    // the constructor tagged them.
    for (ProductAttribute attr : getAttributes()) {
      if (attr.isFilterAttribute()) {
        filters.add(attr.toMap());
      } else {
        attrs.add(attr.toMap());
      }
    }
    // Sorts go in as a Gson JsonObject, not a Map, and include every sort key even when the input
    // lacked it, as 0 or as a JSON null.
    JsonObject sorts = new JsonObject();
    sorts.addProperty("vendor_order", vendorOrder);
    sorts.addProperty("hue", hue);
    sorts.addProperty("saturation", saturation);
    sorts.addProperty("brightness", brightness);
    sorts.addProperty("name", name);
    sorts.addProperty("code", code);
    data.put("sorts", sorts);
    data.put("imgs", images);
    if (this.images != null) {
      for (String image : this.images) {
        // Turns "key|url" back into a one-entry map, the object form the constructor read; the
        // URL is everything after the first '|', as in getImages.
        String[] parts = image.split("\\|", 2);
        Map<String, String> imageMap = new HashMap<>();
        imageMap.put(parts[0], parts[1]);
        images.add(imageMap);
      }
    }
    return data;
  }
}
