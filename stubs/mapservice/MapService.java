// Stand-in for the map web service. It serves the four endpoints that the mod calls, from a JSON data
// file of accounts (username, link code, maps with id, name and seed), a token lifetime and a renewal
// window, both in seconds. Tokens and pins are kept in memory; each pin is printed on the console.
// While outageStatus is set, every request is answered with that status and no body, as by a service
// that is down.
// Start: MapService <port> <data file>
package mapservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapService {
    public record Session(JsonObject account, long issuedAt) {
    }

    private record Reply(int status, JsonObject body) {
    }

    private interface Endpoint {
        Reply answer(HttpExchange exchange, JsonObject body);
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<JsonObject> pins = new CopyOnWriteArrayList<>();
    public final long lifetimeMillis;
    public volatile int outageStatus;
    private final long renewalWindowMillis;
    private final JsonObject data;

    public MapService(JsonObject data) {
        this.data = data;
        this.lifetimeMillis = data.get("tokenLifetimeSeconds").getAsLong() * 1000;
        this.renewalWindowMillis = data.get("renewalWindowSeconds").getAsLong() * 1000;
    }

    public static void main(String[] args) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonObject();
        HttpServer server = new MapService(data).start(Integer.parseInt(args[0]));
        System.out.println("Map service listening on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/fabric/link-token", exchange -> handle(exchange, "POST", this::link));
        server.createContext("/api/fabric/maps", exchange -> handle(exchange, "GET", this::maps));
        server.createContext("/api/fabric/pins/add", exchange -> handle(exchange, "POST", this::addPin));
        server.createContext("/api/fabric/renew-token", exchange -> handle(exchange, "POST", this::renew));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, String method, Endpoint endpoint) throws IOException {
        if (outageStatus != 0) {
            exchange.sendResponseHeaders(outageStatus, -1);
            exchange.close();
            return;
        }
        Reply reply;
        try {
            if (!exchange.getRequestMethod().equals(method)) {
                reply = error(405, "METHOD_NOT_ALLOWED", "Use " + method);
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = endpoint.answer(exchange, text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
            }
        } catch (RuntimeException e) {
            reply = error(400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply link(HttpExchange exchange, JsonObject body) {
        String code = body.has("code") ? body.get("code").getAsString() : "";
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("code").getAsString().equals(code)) {
                return issueToken(account.getAsJsonObject());
            }
        }
        return error(400, "INVALID_CODE", "Unknown link code");
    }

    private Reply maps(HttpExchange exchange, JsonObject body) {
        Session session = sessions.get(token(exchange));
        Reply refused = refuse(session);
        if (refused != null) {
            return refused;
        }
        JsonObject reply = new JsonObject();
        reply.add("availableMaps", session.account().getAsJsonArray("maps"));
        return new Reply(200, reply);
    }

    private Reply addPin(HttpExchange exchange, JsonObject body) {
        Session session = sessions.get(token(exchange));
        Reply refused = refuse(session);
        if (refused != null) {
            return refused;
        }
        String mapId = body.get("mapId").getAsString();
        boolean own = false;
        for (JsonElement map : session.account().getAsJsonArray("maps")) {
            own |= map.getAsJsonObject().get("id").getAsString().equals(mapId);
        }
        if (!own) {
            return error(404, "MAP_NOT_FOUND", "Map " + mapId + " is not one of your maps");
        }
        pins.add(body);
        System.out.println("Pin added by " + exchange.getRequestHeaders().getFirst("uuid") + ": " + body);
        JsonObject reply = new JsonObject();
        reply.add("pin", body);
        return new Reply(200, reply);
    }

    /**
     * A known token is renewed while it is younger than its lifetime plus the renewal window; the
     * old token stops working.
     */
    private Reply renew(HttpExchange exchange, JsonObject body) {
        String token = token(exchange);
        Session session = sessions.get(token);
        if (session == null) {
            return error(401, "INVALID_TOKEN", "Unknown token");
        }
        if (System.currentTimeMillis() - session.issuedAt() >= lifetimeMillis + renewalWindowMillis) {
            return error(401, "RENEWAL_WINDOW_PASSED", "The token is too old to renew; link again");
        }
        sessions.remove(token);
        return issueToken(session.account());
    }

    private Reply issueToken(JsonObject account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account, System.currentTimeMillis()));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.add("username", account.get("username"));
        return new Reply(200, reply);
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private Reply refuse(Session session) {
        if (session == null) {
            return error(401, "INVALID_TOKEN", "Unknown token");
        }
        if (System.currentTimeMillis() - session.issuedAt() >= lifetimeMillis) {
            return error(401, "TOKEN_EXPIRED", "Token expired");
        }
        return null;
    }

    private static Reply error(int status, String errorCode, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("errorCode", errorCode);
        body.addProperty("error", message);
        return new Reply(status, body);
    }
}
