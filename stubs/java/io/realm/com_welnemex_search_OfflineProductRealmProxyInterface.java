// Stand-in for Realm's generated accessor interface of OfflineProduct.
package io.realm;

@SuppressWarnings("rawtypes")
public interface com_welnemex_search_OfflineProductRealmProxyInterface {
    String realmGet$uuid();
    void realmSet$uuid(String value);
    String realmGet$hex();
    void realmSet$hex(String value);
    /**
     * List accessors take raw RealmList here, while Realm's generated interface gives each list
     * its element type.
     */
    RealmList realmGet$images();
    void realmSet$images(RealmList value);
    RealmList realmGet$spectralColors();
    void realmSet$spectralColors(RealmList value);
    RealmList realmGet$productColors();
    void realmSet$productColors(RealmList value);
    RealmList realmGet$attributes();
    void realmSet$attributes(RealmList value);
    RealmList realmGet$filters();
    void realmSet$filters(RealmList value);
    String realmGet$code();
    void realmSet$code(String value);
    String realmGet$name();
    void realmSet$name(String value);
    int realmGet$hue();
    void realmSet$hue(int value);
    int realmGet$saturation();
    void realmSet$saturation(int value);
    int realmGet$brightness();
    void realmSet$brightness(int value);
    double realmGet$vendorOrder();
    void realmSet$vendorOrder(double value);
    boolean realmGet$isInspiration();
    void realmSet$isInspiration(boolean value);
}
