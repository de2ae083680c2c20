/*
 * Result of a product search: the product, the index of the color that matched, and an optional
 * color distance. getMatchedProductColor looks up the matched color among the product's colors
 * with ProductIndexMatcher.
 */
package com.welnemex.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java8.util.stream.StreamSupport;

public class SearchResult {
  /**
   * Package-visible, so other code in this package can read it directly.
   */
  final int matchedColorIndex;
  /**
   * Null when the result was built with the two-argument constructor, which passes no distance.
   */
  private final Double deltaE;
  private final Product product;

  public SearchResult(@NonNull Product product, int index) {
    this(product, null, index);
  }

  public SearchResult(@NonNull Product product, @Nullable Double deltaE, int index) {
    this.deltaE = deltaE;
    this.matchedColorIndex = index;
    this.product = product;
  }

  @Nullable
  public Double getDeltaE() {
    return deltaE;
  }

  public int getMatchedColorIndex() {
    return matchedColorIndex;
  }

  @NonNull
  public ProductColor getMatchedProductColor() {
    // Streams the product's colors and returns the first one accepted by ProductIndexMatcher. If
    // none is accepted, get() throws.
    return StreamSupport.stream(product.<ProductColor>getProductColors())
        .filter(new ProductIndexMatcher(this))
        .findFirst()
        .get();
  }

  @NonNull
  public Product getProduct() {
    return product;
  }
}
