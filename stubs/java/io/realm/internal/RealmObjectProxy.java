// Stand-in for Realm's generated-proxy marker; the stand-in generates no proxies, so nothing
// implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
