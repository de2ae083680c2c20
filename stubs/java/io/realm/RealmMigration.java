// Stand-in for Realm's migration callback, run when a file's schema version is below the
// configuration's.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
