/*
 * Stand-in for the SDK's account service: POST /cas/sdk/auth on auth.sdk-service.example, answered from
 * stubs/host/resources/server/accounts.json, and the package of a request's session for the other endpoints.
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

    /** The package of the Session-Token header's account, or null for an unknown session. */
    String packageOf(HttpExchange exchange) {
        JsonObject account = find("session_token", exchange.getRequestHeaders().getFirst("Session-Token"));
        return account == null ? null : account.get("package_id").getAsString();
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
