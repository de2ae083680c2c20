// Stand-in for Realm's generated accessor interface of ProductImage.
package io.realm;

public interface j {
    String a();
    void a(String value);
    String b();
    void b(String value);
}
