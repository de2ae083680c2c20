/*
 * Stand-in for the content host's colorimeter endpoints (content.service.example), answered from
 * stubs/host/resources/server/chroma_modules.json: a module's calibration record
 * (GET /b2/ext_api/v1/chroma_device?serial=..., the ChromaDevice protobuf, for a VI-Auth-Token that
 * is an account's b2_access_key) and its batch's alignment
 * (GET /s3/bucket.example/muse_alignment_ann/<batch>.json).
 */
package host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.welnemex.bluetooth.InternalChromaDeviceMessage.ChromaDevice;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class ChromaModules {

    static final String ALIGNMENTS = "/s3/bucket.example/muse_alignment_ann/";

    private final JsonObject data;
    private final Accounts accounts;

    ChromaModules(JsonObject data, Accounts accounts) {
        this.data = data;
        this.accounts = accounts;
    }

    /** The module of the serial as protobuf; a token that is no account's b2_access_key → 401, an unknown serial → 404. */
    void device(HttpExchange exchange) throws IOException {
        if (accounts.find("b2_access_key", exchange.getRequestHeaders().getFirst("VI-Auth-Token")) == null) {
            StandInServer.sendError(exchange, 401, "invalid access key");
            return;
        }
        String serial = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("serial=")) {
                serial = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
            }
        }
        JsonObject module = serial == null ? null : data.getAsJsonObject("modules").getAsJsonObject(serial);
        if (module == null) {
            StandInServer.sendError(exchange, 404, "unknown module");
            return;
        }
        ChromaDevice.Builder device = ChromaDevice.newBuilder()
                .setSerial(serial)
                .setChromaModel(module.get("chroma_model").getAsString());
        for (JsonElement c : module.getAsJsonArray("calibrations")) {
            JsonObject calibration = c.getAsJsonObject();
            JsonObject batch = calibration.getAsJsonObject("batch");
            ChromaDevice.Batch.Builder batchMessage = ChromaDevice.Batch.newBuilder()
                    .setBatchNumber(batch.get("batch_number").getAsInt());
            for (JsonElement m : batch.getAsJsonArray("adjustment_methods")) {
                JsonObject method = m.getAsJsonObject();
                batchMessage.addAdjustmentMethods(ChromaDevice.AdjustmentMethod.newBuilder()
                        .setPhysicalTextureType(method.get("physical_texture_type").getAsString())
                        .setPriority(method.get("priority").getAsInt())
                        .setAdjustmentMethodData(text(method.get("adjustment_method_data"))));
            }
            device.addCalibrations(ChromaDevice.ChromaCalibration.newBuilder()
                    .setPriority(calibration.get("priority").getAsInt())
                    .setBatch(batchMessage)
                    .setDataJson(text(calibration.get("data_json")))
                    .setCalColorSetReferenceDataJson(text(calibration.get("cal_color_set_reference_data_json"))));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        StandInServer.send(exchange, 200, device.build().toByteArray());
    }

    /** The alignment JSON of <batch>.json; an unknown batch → 404. */
    void alignment(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(ALIGNMENTS.length());
        JsonElement alignment = name.endsWith(".json")
                ? data.getAsJsonObject("alignments").get(name.substring(0, name.length() - 5)) : null;
        if (alignment == null) {
            StandInServer.sendError(exchange, 404, "unknown batch");
            return;
        }
        StandInServer.sendJson(exchange, 200, alignment);
    }

    /** A *_json field: the data file holds it as JSON, the record as its text. */
    private static String text(JsonElement json) {
        return json.isJsonPrimitive() ? json.getAsString() : json.toString();
    }
}
