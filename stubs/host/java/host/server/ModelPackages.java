/*
 * Stand-in for the content host's Spectro model packages: HEAD and GET
 * /s3/bucket.example/spectro_one/model_packages/zips/android/<serial>.zip on content.service.example, answered from
 * stubs/host/resources/server/spectro.json. The zip holds info.json and one frozen TensorFlow graph per stage,
 * which this class builds from the stage's dense layers with TensorFlow's Java API.
 */
package host.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

final class ModelPackages {

    static final String PATH = "/s3/bucket.example/spectro_one/model_packages/zips/android/";

    private final JsonObject packages;

    ModelPackages(JsonObject data) {
        packages = data.getAsJsonObject("packages");
    }

    /** HEAD: the package's Last-Modified; GET: that and the zip. The raw path counts, as on the real host. */
    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String name = path.startsWith(PATH) && path.endsWith(".zip") ? path.substring(PATH.length(), path.length() - 4) : "";
        JsonObject pkg = packages.getAsJsonObject(name);
        if (pkg == null) {
            StandInServer.send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", pkg.get("last_modified").getAsString());
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        StandInServer.send(exchange, 200, zip(pkg));
    }

    /** info.json (the package's info with ann_order and ann_structure) and <stage>.pb per stage, at the zip's root. */
    private static byte[] zip(JsonObject pkg) throws IOException {
        JsonObject info = pkg.getAsJsonObject("info").deepCopy();
        JsonArray order = new JsonArray();
        JsonObject structure = new JsonObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement element : pkg.getAsJsonArray("stages")) {
                JsonObject stage = element.getAsJsonObject();
                String name = stage.get("name").getAsString();
                JsonArray layers = stage.getAsJsonArray("layers");
                float[][] first = weights(layers.get(0));
                int outputs = weights(layers.get(layers.size() - 1))[0].length;
                order.add(name);
                JsonObject node = new JsonObject();
                node.addProperty("input_node_name", "in");
                JsonArray shape = new JsonArray();
                shape.add(1);
                shape.add(first.length);
                node.add("input_node_shape", shape);
                node.addProperty("output_node_name", "out");
                node.addProperty("output_node_shape", outputs);
                structure.add(name, node);
                entry(zip, name + ".pb", graph(layers, first.length));
            }
            info.add("ann_order", order);
            info.add("ann_structure", structure);
            entry(zip, "info.json", info.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A frozen graph: placeholder "in" [1, inputs], then sigmoid(x·W + b) per layer; the last is "out". */
    private static byte[] graph(JsonArray layers, int inputs) {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> x = tf.withName("in").placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, inputs)));
            for (int i = 0; i < layers.size(); i++) {
                float[] bias = new Gson().fromJson(layers.get(i).getAsJsonObject().get("bias"), float[].class);
                Operand<TFloat32> h = tf.math.add(tf.linalg.matMul(x, tf.constant(weights(layers.get(i)))), tf.constant(bias));
                x = i == layers.size() - 1 ? tf.withName("out").math.sigmoid(h) : tf.math.sigmoid(h);
            }
            return graph.toGraphDef().toByteArray();
        }
    }

    private static float[][] weights(JsonElement layer) {
        return new Gson().fromJson(layer.getAsJsonObject().get("weights"), float[][].class);
    }

    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }
}
