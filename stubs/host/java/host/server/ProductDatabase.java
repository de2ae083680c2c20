/*
 * Stand-in for the product database the SDK downloads: a zip of one package's products from products.json,
 * holding the filter database <package>_filters.db (SQLite, table product_filters, written with the SQLite
 * JDBC driver; hash is ProductAttribute.hashCode of the filter's ProductKeyValue) and the product file
 * <package>.realm (written by ProductRealm in the Realm stand-in's format).
 */
package host.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.sqlite.JDBC;

final class ProductDatabase {

    private ProductDatabase() {
    }

    static byte[] zip(String packageId, JsonArray products) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(packageId + "_filters.db"));
            zip.write(filterDatabase(products));
            zip.putNextEntry(new ZipEntry(packageId + ".realm"));
            zip.write(ProductRealm.write(products));
        }
        return bytes.toByteArray();
    }

    /** One product_filters row for each filter of each product, at the SDK helper's version (1). */
    private static byte[] filterDatabase(JsonArray products) throws IOException {
        Path file = Files.createTempFile("filters", ".db");
        try {
            try (Connection db = new JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                try (Statement statement = db.createStatement()) {
                    statement.executeUpdate("CREATE TABLE product_filters (hash INTEGER, filterKey TEXT, translatedKey TEXT, "
                            + "filterValue TEXT, translatedValue TEXT, productUUID TEXT, isInspiration INTEGER)");
                    statement.executeUpdate("PRAGMA user_version = 1");
                }
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO product_filters (hash, filterKey, "
                        + "translatedKey, filterValue, translatedValue, productUUID, isInspiration) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                    for (JsonElement element : products) {
                        JsonObject product = element.getAsJsonObject();
                        for (JsonElement json : Products.array(product, "filters")) {
                            ProductKeyValue filter = new ProductKeyValue(json, true);
                            insert.setLong(1, ProductAttribute.hashCode(filter));
                            insert.setString(2, filter.getKey());
                            insert.setString(3, filter.getTranslatedKey());
                            insert.setString(4, filter.getValue());
                            insert.setString(5, filter.getTranslatedValue());
                            insert.setString(6, product.get("uuid").getAsString());
                            insert.setInt(7, Products.isInspiration(product) ? 1 : 0);
                            insert.executeUpdate();
                        }
                    }
                }
            }
            return Files.readAllBytes(file);
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            Files.delete(file);
        }
    }
}
