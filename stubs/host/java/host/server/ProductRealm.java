/*
 * The product database's product file: a package's products as the SDK's product classes, built by their
 * own JSON constructors (OfflineProduct with its BatchedLab, ProductSpectrum, ProductKeyValue and
 * ProductImage rows, split as JsonProduct splits them), written through the Realm stand-in (io.realm in
 * stubs/java) at the product realm's schema version.
 */
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.ProductSpectrum;
import com.welnemex.search.BatchedLab;
import com.welnemex.search.OfflineProduct;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ProductRealm {

    private ProductRealm() {
    }

    /** The file's bytes. */
    public static byte[] write(JsonArray products) throws IOException {
        Path folder = Files.createTempDirectory("products");
        Path file = folder.resolve("products.realm");
        RealmConfiguration configuration = new RealmConfiguration.Builder()
                .directory(folder.toFile()).name(file.getFileName().toString()).schemaVersion(7).build();
        try (Realm realm = Realm.getInstance(configuration)) {
            realm.executeTransaction(r -> {
                for (JsonElement product : products) {
                    r.insertOrUpdate(product(product.getAsJsonObject()));
                }
            });
        }
        try {
            return Files.readAllBytes(file);
        } finally {
            Files.delete(file);
            Files.delete(folder);
        }
    }

    /**
     * Per colour: its "adjusted" row, then its measurements: a Lab one as a row of its batch; a spectral one
     * (model "11.0") as a ProductSpectrum and a row of its batch for each of its Labs.
     */
    private static OfflineProduct product(JsonObject json) {
        String uuid = json.get("uuid").getAsString();
        RealmList<BatchedLab> colors = new RealmList<>();
        RealmList<ProductSpectrum> spectra = new RealmList<>();
        JsonArray compositions = Products.array(json, "colors");
        for (int position = 0; position < compositions.size(); position++) {
            JsonObject color = compositions.get(position).getAsJsonObject();
            colors.add(under(new BatchedLab(uuid, position, color), "D50", "TWO_DEGREE"));
            for (JsonElement element : Products.array(color, "mcs")) {
                JsonObject measured = element.getAsJsonObject();
                if (!"11.0".equals(Products.string(measured, "model"))) {
                    colors.add(under(new BatchedLab(uuid, position, color, measured), "D50", "TWO_DEGREE"));
                    continue;
                }
                spectra.add(new ProductSpectrum(uuid, position, measured));
                for (JsonElement lab : measured.getAsJsonArray("spectrum_labs")) {
                    JsonObject batchLab = new JsonObject();
                    batchLab.add("batch", measured.get("batch"));
                    batchLab.add("lab", lab);
                    BatchedLab row = new BatchedLab(uuid, position, color, batchLab);
                    row.setModel(measured.get("model").getAsString());
                    colors.add(under(row, Products.string(lab, "illuminant"), Products.string(lab, "observer")));
                }
            }
        }
        OfflineProduct product = new OfflineProduct(json, colors, keyValues(json, "product_attributes", false),
                keyValues(json, "filters", true));
        product.realmSet$spectralColors(spectra);
        product.realmSet$isInspiration(Products.isInspiration(json));
        return product;
    }

    private static BatchedLab under(BatchedLab row, String illuminant, String observer) {
        row.setIlluminant(illuminant);
        row.setObserver(observer);
        return row;
    }

    private static RealmList<ProductKeyValue> keyValues(JsonObject json, String key, boolean filter) {
        RealmList<ProductKeyValue> keyValues = new RealmList<>();
        for (JsonElement element : Products.array(json, key)) {
            keyValues.add(new ProductKeyValue(element, filter));
        }
        return keyValues;
    }
}
