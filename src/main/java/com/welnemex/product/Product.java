/*
 * Public contract for a product: attributes, images, colors, spectral colors and a map form. The
 * static create methods are the only entry points shown, and both build a JsonProduct.
 */
package com.welnemex.product;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.welnemex.color.Colorable;

import java.util.List;
import java.util.Map;

@Keep
public interface Product extends Colorable {
  @NonNull <T extends ProductAttribute> List<T> getAttributes();
  @NonNull List<String> getImages();
  @NonNull <T extends ProductColor> List<T> getProductColors();
  /**
   * Marked nullable, unlike the other list getters.
   */
  @Nullable <T extends SpectralProductColor> List<T> getSpectralColors();
  @NonNull String getUUID();
  <T extends ProductColor> List<T> internalProductColors();
  Map<String, Object> toMap();
  static Product create(@NonNull JsonObject productJson) {
    return new JsonProduct(productJson);
  }
  /**
   * The string is parsed with Gson first, so malformed JSON fails before any field is read.
   */
  static Product create(@NonNull String productJson) {
    return new JsonProduct(productJson);
  }
}
