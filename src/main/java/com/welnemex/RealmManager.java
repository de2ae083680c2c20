/*
 * Builds the Realm configurations for three separate files, all at schema version 7 with the same
 * migration. There is an encrypted device file, an encrypted sdk.realm holding ConfigurationInfo,
 * and a product file named after the package id. The device and product configurations are built
 * once and cached in static fields. The SDK configuration is rebuilt on every call.
 * verifyProductRealm clears the cached product configuration so that the next call builds it again
 * from the current Configuration.
 */
package com.welnemex;

import android.support.annotation.NonNull;

import com.welnemex.bluetooth.AlignmentUnification;
import com.welnemex.bluetooth.ChromaModuleInfo;
import com.welnemex.product.ProductImage;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.ProductSpectrum;
import com.welnemex.search.BatchedLab;
import com.welnemex.search.OfflineProduct;
import com.welnemex.util.VariableUtil;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.annotations.RealmModule;

import java.io.File;

public class RealmManager {

    /**
     * Filled on the first getDefaultConfig call and reused after that.
     */
    private static RealmConfiguration defaultConfig;
    /**
     * verifyProductRealm resets this to null.
     */
    private static RealmConfiguration productConfig;

    public static RealmConfiguration getDefaultConfig() {
        if (defaultConfig == null) {
            defaultConfig = new RealmConfiguration.Builder()
                    .name("deviceConfiguration.dat")
                    .encryptionKey(VariableUtil.getRealmConfig())
                    .modules(new DeviceRealmModule())
                    .migration(new SchemaMigration())
                    .schemaVersion(7)
                    .build();
        }
        return defaultConfig;
    }

    /**
     * The file name comes from the Configuration passed on the first call after a reset. Later
     * calls return the cached object and ignore their argument.
     */
    public static RealmConfiguration getProductConfig(Configuration configuration) {
        if (productConfig == null) {
            productConfig = new RealmConfiguration.Builder()
                    .name(getRealmFileName(configuration))
                    .schemaVersion(7)
                    .modules(new ProductRealmModule())
                    .migration(new SchemaMigration())
                    .compactOnLaunch()
                    .build();
        }
        return productConfig;
    }

    /**
     * Clears the product cache first. If the download is done, it opens the product Realm and
     * queries one OfflineProduct, which runs any pending migration against that file. Any
     * exception is printed and swallowed, so the caller carries on either way.
     */
    public static void verifyProductRealm(Configuration configuration, boolean productDownloadDone) {
        try {
            productConfig = null;
            if (!productDownloadDone) {
                return;
            }
            try (Realm realm = Realm.getInstance(getProductConfig(configuration))) {
                realm.where(OfflineProduct.class).findFirst();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a new configuration object naming sdk.realm with the shared encryption key
     * from VariableUtil.
     */
    static RealmConfiguration getSdkConfig() {
        return new RealmConfiguration.Builder()
                .name("sdk.realm")
                .schemaVersion(7)
                .encryptionKey(VariableUtil.getRealmConfig())
                .modules(new SdkRealmModule())
                .migration(new SchemaMigration())
                .compactOnLaunch()
                .build();
    }

    /**
     * Resolves to the app's private files directory plus the package-id file name.
     */
    public static File getRealmFile(@NonNull Configuration configuration) {
        File filesDir = configuration.getApplicationContext().getFilesDir();
        return new File(filesDir, getRealmFileName(configuration));
    }

    /**
     * Formats the package id as text. For example, packageId 42 gives "42.realm" and 0 gives
     * "0.realm".
     */
    public static String getRealmFileName(@NonNull Configuration configuration) {
        return String.format("%s.realm", configuration.getPackageId());
    }

    static final class SchemaMigration implements RealmMigration {

        /**
         * Ignores oldVersion and newVersion and checks the live schema instead. Each step runs
         * only when it still applies, so running it from any older version is safe to repeat.
         */
        @Override
        public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
            // Adds a long field named "e" to ConfigurationInfo when the schema has that class but
            // not the field.
            if (realm.getSchema().contains("ConfigurationInfo")
                    && !realm.getSchema().get("ConfigurationInfo").hasField("e")) {
                realm.getSchema()
                        .get("ConfigurationInfo")
                        .addField("e", long.class);
            }

            // Renames older class names to the names in TableNames, only when the old name is
            // still present.
            if (realm.getSchema().contains("OfflineSpectralColor")) {
                realm.getSchema().rename("OfflineSpectralColor", TableNames.SPECTRUM_TABLE);
            }
            if (realm.getSchema().contains("OfflineBatchedLabColor")) {
                realm.getSchema().rename("OfflineBatchedLabColor", TableNames.BATCHED_LAB_TABLE);
            }
            if (realm.getSchema().contains("LocalProductDetail")) {
                realm.getSchema().rename("LocalProductDetail", TableNames.OFFLINE_PRODUCT_TABLE);
            }
            if (realm.getSchema().contains("LocalProductAttribute")) {
                realm.getSchema().rename("LocalProductAttribute", TableNames.PRODUCT_KV_TABLE);
            }
            if (realm.getSchema().contains("LocalProductImage")) {
                realm.getSchema().rename("LocalProductImage", TableNames.PRODUCT_IMAGE_TABLE);
            }

            // Adds lastUpdatedAt to the chroma module table if that field is absent.
            if (realm.getSchema().contains("__ChromaModuleInfo")) {
                RealmObjectSchema chromaModuleInfo = realm.getSchema().get("__ChromaModuleInfo");
                if (!chromaModuleInfo.hasField("lastUpdatedAt")) {
                    chromaModuleInfo.addField("lastUpdatedAt", long.class);
                }
            }
        }
    }

    /**
     * Holds the table names that the migration renames the older classes to.
     */
    public abstract static class TableNames {

        public static final String SPECTRUM_TABLE = "VRLMSpectrum";
        public static final String OFFLINE_PRODUCT_TABLE = "VRLMOfflineProduct";
        public static final String PRODUCT_IMAGE_TABLE = "VRLMProductImage";
        public static final String PRODUCT_KV_TABLE = "VRLMProductKV";
        public static final String BATCHED_LAB_TABLE = "VRLMBatchedLab";
    }

    /**
     * Each library module limits which model classes a Realm file may hold. This one is for the
     * device file.
     */
    @RealmModule(library = true, classes = {
            ChromaModuleInfo.class,
            AlignmentUnification.class
    })
    public static class DeviceRealmModule {
    }

    /**
     * Restricts sdk.realm to ConfigurationInfo.
     */
    @RealmModule(library = true, classes = ConfigurationInfo.class)
    public static class SdkRealmModule {
    }

    /**
     * Product classes, used only by getProductConfig.
     */
    @RealmModule(library = true, classes = {
            OfflineProduct.class,
            BatchedLab.class,
            ProductImage.class,
            ProductSpectrum.class,
            ProductKeyValue.class
    })
    private static final class ProductRealmModule {
    }
}
