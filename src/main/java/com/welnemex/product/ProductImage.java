/*
 * Realm-persisted image record, stored under the class name VRLMProductImage, that holds an id and
 * a URL. Fields are read and written through the realmGet$/realmSet$ accessors, because Realm's
 * generated proxy subclass overrides those to reach the database. Each constructor first gives a
 * proxy instance its object context and only then sets any values.
 */
package com.welnemex.product;

import android.support.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_welnemex_product_ProductImageRealmProxyInterface;

@RealmClass(name = "VRLMProductImage")
public class ProductImage extends RealmObject implements com_welnemex_product_ProductImageRealmProxyInterface {
  @Required String imageId;
  @Required String url;

  /**
   * No-argument constructor that Realm uses to create instances.
   */
  public ProductImage() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  public ProductImage(String id, @NonNull String url) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    // The values go through the setters, not the fields, so a managed proxy stores them in the
    // database.
    realmSet$imageId(id);
    realmSet$url(url);
  }

  @Override public String realmGet$imageId() {
    return imageId;
  }

  @Override public void realmSet$imageId(String value) {
    imageId = value;
  }

  @Override public String realmGet$url() {
    return url;
  }

  @Override public void realmSet$url(String value) {
    url = value;
  }

  /**
   * getId and getUrl read through realmGet$imageId() and realmGet$url(), so a subclass that
   * overrides those controls what callers see.
   */
  public String getId() {
    return realmGet$imageId();
  }

  public String getUrl() {
    return realmGet$url();
  }
}
