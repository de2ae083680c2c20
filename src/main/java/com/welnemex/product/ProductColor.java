/*
 * Contract for one color of a product, searchable and convertible. getIndex is its position within
 * the product's color list.
 */
package com.welnemex.product;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.welnemex.color.Colorable;
import com.welnemex.search.ColorSearchTerm;

@Keep
public interface ProductColor extends ColorSearchTerm, Colorable {
  @NonNull String getBatch();
  String getName();
  @NonNull String getModel();
  double getPercentageMakeup();
  @NonNull int getIndex();
}
