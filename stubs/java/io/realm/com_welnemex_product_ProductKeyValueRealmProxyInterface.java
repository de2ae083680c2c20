// Stand-in for Realm's generated accessor interface of ProductKeyValue.
package io.realm;

public interface com_welnemex_product_ProductKeyValueRealmProxyInterface {
    String realmGet$key();
    void realmSet$key(String value);
    void realmSet$filter(boolean value);
    String realmGet$value();
    void realmSet$id(String value);
    String realmGet$translatedKey();
    void realmSet$translatedKey(String value);
    boolean realmGet$filter();
    void realmSet$value(String value);
    String realmGet$id();
    void realmSet$translatedValue(String value);
    String realmGet$translatedValue();
}
