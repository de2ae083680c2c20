/*
 * Stand-in for the SDK's web servers (auth.sdk-service.example, api.example, search.example,
 * content.service.example), which can't be had: one https server on port 443 of the loopback address.
 * The run's hosts file points those names here and its trust store holds this server's certificate
 * (pom.xml, host.args). Each endpoint is a small handler registered in routes(); its data lives in
 * stubs/host/resources/server. Alone: mvn -q test-compile exec:exec@server
 */
package host.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final int PORT = 443;

    private static HttpsServer server;

    private StandInServer() {
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server: https://" + server.getAddress().getHostString() + ":" + PORT
                + " (stop with Ctrl-C)");
    }

    /** Starts the server unless it is running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("server.address", "127.0.0.1")), PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.setExecutor(Executors.newCachedThreadPool());
            routes(https);
            https.start();
            server = https;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    /** Stops the server (a test's "server down"); start() brings it back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            ((ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    private static void routes(HttpsServer https) {
        Accounts accounts = new Accounts(readJson("accounts.json"));
        Products products = new Products(readJson("products.json"), accounts);
        https.createContext("/cas/sdk/auth", handler(accounts::authenticate));
        https.createContext("/ss/v2/download2_status", handler(products::downloadStatus));
        https.createContext("/s3/storage.example/product-db-zips/v1/", handler(products::database));
        https.createContext("/ss/v2/search2", handler(products::search));
        https.createContext("/ss/v2/filters3", handler(exchange -> products.filters(exchange, false)));
        https.createContext("/ss/v2/filters3/inspirations", handler(exchange -> products.filters(exchange, true)));
        ChromaModules modules = new ChromaModules(readJson("chroma_modules.json"), accounts);
        https.createContext("/b2/ext_api/v1/chroma_device", handler(modules::device));
        https.createContext(ChromaModules.ALIGNMENTS, handler(modules::alignment));
        https.createContext(ModelPackages.PATH, handler(new ModelPackages(readJson("spectro.json"))::serve));
    }

    /** The server's key and certificate: the key entry of the run's trust store (pom.xml makes it). */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A data file of stubs/host/resources/server. */
    static JsonObject readJson(String name) {
        InputStream in = StandInServer.class.getResourceAsStream("/server/" + name);
        if (in == null) {
            throw new IllegalStateException("no server data file " + name);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request body as JSON; an empty or malformed body reads as an empty object. */
    static JsonObject requestJson(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonObject json = new Gson().fromJson(body, JsonObject.class);
            return json == null ? new JsonObject() : json;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An error reply in the servers' form: {"message": ...}. */
    static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        sendJson(exchange, status, json);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A fault in an endpoint is a 500 with its message. */
    private static HttpHandler handler(HttpHandler endpoint) {
        return exchange -> {
            try {
                endpoint.handle(exchange);
            } catch (RuntimeException e) {
                sendError(exchange, 500, String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        };
    }
}
