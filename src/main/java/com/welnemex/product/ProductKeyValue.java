package com.welnemex.product;

import android.support.annotation.NonNull;

import com.google.gson.JsonElement;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.h;
import io.realm.internal.RealmObjectProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Realm-stored attribute. The table name comes from the annotation, not from the class name.
 */
@RealmClass(name = "VRLMProductKV")
public class ProductKeyValue extends RealmObject implements ProductAttribute, h {
  @Index @Required private String key;
  @Required private String translatedKey;
  @Index @Required private String value;
  @Required private String translatedValue;
  private boolean filter;
  /**
   * The id is built from key, value and filter flag, so the same pair stored as a filter and as an
   * attribute gets two rows. Translations are not part of it.
   */
  @PrimaryKey @Required private String id;

  /**
   * Realm needs a no-argument constructor; the proxy check injects a managed instance's context
   * before use.
   */
  public ProductKeyValue() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * Expects an object with string fields k, v, kt and vt; a missing field throws
   * NullPointerException.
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
    // Values go through the accessor methods rather than the fields, so any subclass that
    // overrides them sees these writes.
    a(k);
    d(v);
    c(kt);
    e(vt);
    a(filter);
    // For example, k "color", v "red" with the filter flag set gives the id "color$$red$$f";
    // without the flag the id ends in "$$a".
    b(String.format("%s$$%s$$%s", k, v, filter ? "f" : "a"));
  }

  @NonNull @Override public String a() {
    return key;
  }

  @Override public void a(String value) { key = value; }

  @Override public void a(boolean b) { filter = b; }

  @NonNull @Override public String b() {
    return value;
  }

  @Override public void b(String value) { id = value; }

  @NonNull @Override public String c() {
    return translatedKey;
  }

  @Override public void c(String value) { translatedKey = value; }

  @Override public void d(String value) { this.value = value; }

  @Override public boolean d() {
    return filter;
  }

  @NonNull @Override public String e() {
    return id;
  }

  @Override public void e(String value) { translatedValue = value; }

  /**
   * Compares ids, so translations never affect equality.
   */
  @Override public boolean equals(Object that) {
    return that instanceof ProductKeyValue &&
        ((ProductKeyValue) that).e().equals(this.e());
  }

  @NonNull @Override public String f() {
    return translatedValue;
  }

  @NonNull @Override public String getKey() {
    return a();
  }

  @NonNull @Override public String getTranslatedKey() {
    return c();
  }

  @NonNull @Override public String getTranslatedValue() {
    return f();
  }

  @NonNull @Override public String getValue() {
    return b();
  }

  /**
   * Throws NullPointerException when id is unset, as on an instance made with the no-argument
   * constructor before its fields are filled.
   */
  @NonNull @Override public int hashCode() {
    return e().hashCode();
  }

  @NonNull @Override public boolean isFilterAttribute() {
    return d();
  }

  /**
   * The filter flag is not written; JsonProduct.toMap records it by choosing which list receives
   * this map.
   */
  @NonNull @Override public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("k", a());
    map.put("v", b());
    map.put("vt", f());
    map.put("kt", c());
    return map;
  }
}
