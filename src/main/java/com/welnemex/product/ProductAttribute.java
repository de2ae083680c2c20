/*
 * Key/value attribute of a product, either a filter or a plain attribute. The static hashCode
 * gives a long hash over all four strings and the flag.
 */
package com.welnemex.product;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.Map;

@Keep
public interface ProductAttribute {
  @NonNull String getKey();
  @NonNull String getTranslatedKey();
  @NonNull String getValue();
  @NonNull String getTranslatedValue();
  @NonNull boolean isFilterAttribute();
  Map<String, Object> toMap();
  /**
   * Folds the hashes a, b, c, d of key, value, translated key and translated value into prefixes
   * p1=31+a, p2=31*p1+b, p3=31*p2+c and p4=31*p3+d. It returns p1+p2+p3+p4, plus 1 for a filter.
   * Long overflow wraps silently.
   */
  static long hashCode(ProductAttribute kv) {
    long h = 1;
    String[] strings = { kv.getKey(), kv.getValue(), kv.getTranslatedKey(), kv.getTranslatedValue() };
    long[] prefixes = new long[strings.length];
    int i = 0;
    for (String s : strings) {
      h = h * 31 + s.hashCode();
      prefixes[i] = h;
      i++;
    }
    long sum = 0;
    for (long prefix: prefixes) {
      sum += prefix;
    }
    sum += kv.isFilterAttribute() ? 1 : 0;
    return sum;
  }
}
