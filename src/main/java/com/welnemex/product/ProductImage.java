package com.welnemex.product;

import android.support.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;
import io.realm.j;

@RealmClass(name = "VRLMProductImage")
public class ProductImage extends RealmObject implements j {
  @Required String imageId;
  @Required String url;

  public ProductImage() {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
  }

  /**
   * id is not marked NonNull here, but the field is required, so a null id is rejected when the
   * image is stored.
   */
  public ProductImage(String id, @NonNull String url) {
    if (this instanceof RealmObjectProxy) {
      ((RealmObjectProxy) this).realm$injectObjectContext();
    }
    a(id);
    b(url);
  }

  @Override public String a() {
    return imageId;
  }

  @Override public void a(String value) {
    imageId = value;
  }

  @Override public String b() {
    return url;
  }

  @Override public void b(String value) {
    url = value;
  }

  /**
   * getId and getUrl read through a() and b(), so a subclass that overrides those controls what
   * callers see.
   */
  public String getId() {
    return a();
  }

  public String getUrl() {
    return b();
  }
}
