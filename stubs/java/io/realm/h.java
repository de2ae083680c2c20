// Stand-in for Realm's generated accessor interface of ProductKeyValue.
package io.realm;

public interface h {
    String a();
    void a(String value);
    void a(boolean value);
    String b();
    void b(String value);
    String c();
    void c(String value);
    boolean d();
    void d(String value);
    String e();
    void e(String value);
    String f();
}
