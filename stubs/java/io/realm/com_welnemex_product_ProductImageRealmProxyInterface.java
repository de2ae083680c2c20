// Stand-in for Realm's generated accessor interface of ProductImage.
package io.realm;

public interface com_welnemex_product_ProductImageRealmProxyInterface {
    String realmGet$imageId();
    void realmSet$imageId(String value);
    String realmGet$url();
    void realmSet$url(String value);
}
