// Stand-in for Realm's generated accessor interface of AlignmentUnification.
package io.realm;

public interface com_welnemex_bluetooth_AlignmentUnificationRealmProxyInterface {
    void realmSet$value(String value);
    void realmSet$key(String value);
    String realmGet$value();
    String realmGet$key();
}
