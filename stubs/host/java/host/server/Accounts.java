/*
 * Stand-in for the SDK's account endpoints: the auth service (POST /cas/sdk/auth on
 * auth.sdk-service.example) and the product-update time (GET /ss/v2/download2_status on api.example),
 * both answered from stubs/host/resources/server/accounts.json.
 */
package host.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

final class Accounts {

    private final JsonObject data;

    Accounts(JsonObject data) {
        this.data = data;
    }

    /** {"token": developer token} → the account's five keys; an unknown token → 401. */
    void authenticate(HttpExchange exchange) throws IOException {
        JsonElement token = StandInServer.requestJson(exchange).get("token");
        JsonObject account = find("token", token == null || token.isJsonNull() ? null : token.getAsString());
        if (account == null) {
            StandInServer.sendError(exchange, 401, "invalid developer token");
            return;
        }
        JsonObject keys = new JsonObject();
        for (String key : new String[]{"b2_access_key", "platform_id", "session_token", "package_id", "subscription_id"}) {
            keys.add(key, account.get(key));
        }
        StandInServer.sendJson(exchange, 200, keys);
    }

    /** The Session-Token header's package → its products_updated_at; an unknown session → 401. */
    void downloadStatus(HttpExchange exchange) throws IOException {
        JsonObject account = find("session_token", exchange.getRequestHeaders().getFirst("Session-Token"));
        if (account == null) {
            StandInServer.sendError(exchange, 401, "invalid session token");
            return;
        }
        JsonObject status = new JsonObject();
        status.add("products_updated_at", data.getAsJsonObject("packages")
                .getAsJsonObject(account.get("package_id").getAsString()).get("products_updated_at"));
        StandInServer.sendJson(exchange, 200, status);
    }

    /** The account whose key holds value, or null. */
    JsonObject find(String key, String value) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (value != null && value.equals(account.get(key).getAsString())) {
                return account;
            }
        }
        return null;
    }
}
