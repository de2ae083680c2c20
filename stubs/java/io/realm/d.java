// Stand-in for Realm's generated accessor interface of AlignmentUnification.
package io.realm;

public interface d {
    void a(String value);
    void b(String value);
    String c();
    String d();
}
