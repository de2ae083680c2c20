/*
 * Realm-persisted product attribute, stored as VRLMProductKV, that also implements
 * ProductAttribute. The constructors fill key, value, their translations and the filter flag, then
 * build a primary key from key, value and flag. equals and hashCode both use that key. Every
 * getter goes through a realmGet$ accessor, which lets Realm's proxy subclass serve values from
 * the database.
 */
package com.welnemex.product;

import android.support.annotation.NonNull;

import com.google.gson.JsonElement;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.com_welnemex_product_ProductKeyValueRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Map;

@RealmClass(name = "VRLMProductKV")
public class ProductKeyValue extends RealmObject implements ProductAttribute, com_welnemex_product_ProductKeyValueRealmProxyInterface {
  /**
   * key and value are indexed for queries. The translations are stored but not indexed.
   */
  @Index @Required private String key;
  @Required private String translatedKey;
  @Index @Required private String value;
  @Required private String translatedValue;
  private boolean filter;
  /**
   * Primary key built by the five-argument constructor. Two records with the same key, value and
   * flag share it.
   */
  @PrimaryKey @Required private String id;

  public ProductKeyValue() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Expects a JSON object with string members "k", "v", "kt" and "vt". A missing member makes get
   * return null, and the getAsString call on it then throws.
   */
  public ProductKeyValue(@NonNull JsonElement kv, boolean filter) {
    this(kv.getAsJsonObject().get("k").getAsString(), kv.getAsJsonObject().get("v").getAsString(),
        kv.getAsJsonObject().get("kt").getAsString(), kv.getAsJsonObject().get("vt").getAsString(),
        filter);
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public ProductKeyValue(@NonNull String k, @NonNull String v, @NonNull String kt, @NonNull String vt, boolean filter) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    realmSet$key(k);
    realmSet$value(v);
    realmSet$translatedKey(kt);
    realmSet$translatedValue(vt);
    realmSet$filter(filter);
    // For example, key "finish", value "matte" and filter true give "finish$$matte$$f". As a plain
    // attribute the same pair gives "finish$$matte$$a", so a filter and an attribute never
    // collide.
    realmSet$id(String.format("%s$$%s$$%s", k, v, filter ? "f" : "a"));
  }

  @NonNull @Override public String realmGet$key() {
    return key;
  }

  @Override public void realmSet$key(String value) { key = value; }

  @Override public void realmSet$filter(boolean value) { filter = value; }

  @NonNull @Override public String realmGet$value() {
    return value;
  }

  @Override public void realmSet$id(String value) { id = value; }

  @NonNull @Override public String realmGet$translatedKey() {
    return translatedKey;
  }

  @Override public void realmSet$translatedKey(String value) { translatedKey = value; }

  @Override public void realmSet$value(String value) { this.value = value; }

  @Override public boolean realmGet$filter() {
    return filter;
  }

  @NonNull @Override public String realmGet$id() {
    return id;
  }

  @Override public void realmSet$translatedValue(String value) { translatedValue = value; }

  /**
   * Compares ids, so translations never affect equality.
   */
  @Override public boolean equals(Object that) {
    return that instanceof ProductKeyValue &&
        ((ProductKeyValue) that).realmGet$id().equals(this.realmGet$id());
  }

  @NonNull @Override public String realmGet$translatedValue() {
    return translatedValue;
  }

  @NonNull @Override public String getKey() {
    return realmGet$key();
  }

  @NonNull @Override public String getTranslatedKey() {
    return realmGet$translatedKey();
  }

  @NonNull @Override public String getTranslatedValue() {
    return realmGet$translatedValue();
  }

  @NonNull @Override public String getValue() {
    return realmGet$value();
  }

  /**
   * Uses the same id as equals, which keeps hash-based sets and maps consistent with equality.
   */
  @NonNull @Override public int hashCode() {
    return realmGet$id().hashCode();
  }

  @NonNull @Override public boolean isFilterAttribute() {
    return realmGet$filter();
  }

  /**
   * Writes only the four strings. The filter flag and id are left out, so callers such as
   * JsonProduct.toMap place each map by isFilterAttribute.
   */
  @NonNull @Override public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("k", realmGet$key());
    map.put("v", realmGet$value());
    map.put("vt", realmGet$translatedValue());
    map.put("kt", realmGet$translatedKey());
    return map;
  }
}
