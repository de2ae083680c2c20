// Stand-in for Realm's configuration: which file (directory + name), its schema version and
// migration. Encryption and compacting are accepted and ignored; the file is not encrypted.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(File file, long schemaVersion, RealmMigration migration) {
        this.file = file;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        /** The folder of the file; Realm.init's files directory when not set. */
        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            // The key is ignored, unlike Realm, which throws IllegalArgumentException unless the
            // key is 64 bytes.
            return this;
        }

        public Builder modules(Object module, Object... more) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // A negative version is kept, unlike Realm, which throws IllegalArgumentException for
            // it.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder compactOnLaunch() {
            return this;
        }

        public RealmConfiguration build() {
            File dir = directory != null ? directory : Realm.filesDir;
            if (dir == null) {
                throw new IllegalStateException("Call Realm.init(Context) before building a RealmConfiguration");
            }
            return new RealmConfiguration(new File(dir, name), schemaVersion, migration);
        }
    }
}
