/*
 * Stand-in for the tracking backend (stubs/): the maker's server cannot be had, so this small HTTP
 * server on loopback answers the calls the app makes. Its users, vehicles, trackers and
 * notifications come from a JSON data file (stubs/backend/data.json) and are changed in memory by
 * the calls: OAuth password and refresh grants with expiring, rotating tokens, the user, vehicles,
 * tracker location and fence, password change, and unread notifications.
 */
package trackingbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingBackend {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Pattern VEHICLES = Pattern.compile("/api/v1/auth/accounts/([^/]+)/vehicles/");
    private static final Pattern TRACKER = Pattern.compile("/api/v1/tracker/trackers/([^/]+)/(location/)?");
    private static final Set<String> TRACKER_FIXED = new HashSet<>(Arrays.asList("id", "vehicle", "location"));

    public final JsonObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accessUser = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, String> refreshUser = new HashMap<>();

    private TrackingBackend(JsonObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one) with the data file's data. */
    public static TrackingBackend start(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            return new TrackingBackend(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The first element of a data collection whose key holds the value, or null. */
    public JsonObject find(String collection, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(collection)) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        try {
            if (path.equals("/o/token/") && method.equals("POST")) {
                token(ex, form(body));
                return;
            }
            JsonObject user = authenticate(ex);
            if (user == null) {
                reply(ex, 401, detail("Authentication credentials were not provided."));
                return;
            }
            String username = user.get("username").getAsString();
            Matcher m;
            if (path.equals("/rest-auth/user/") && method.equals("GET")) {
                reply(ex, 200, userJson(user));
            } else if (path.equals("/rest-auth/user/") && method.equals("PATCH")) {
                JsonObject changes = JsonParser.parseString(body).getAsJsonObject();
                for (String field : new String[]{"first_name", "last_name"}) {
                    if (changes.has(field)) {
                        user.add(field, changes.get(field));
                    }
                }
                JsonArray updated = new JsonArray();
                updated.add(userJson(user));
                reply(ex, 200, updated);
            } else if (path.equals("/rest-auth/password/change/") && method.equals("POST")) {
                changePassword(ex, user, JsonParser.parseString(body).getAsJsonObject());
            } else if ((m = VEHICLES.matcher(path)).matches() && method.equals("GET")) {
                if (!m.group(1).equals(username)) {
                    reply(ex, 403, detail("You do not have permission to perform this action."));
                    return;
                }
                JsonArray vehicles = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("vehicles")) {
                    JsonObject v = e.getAsJsonObject();
                    if (v.getAsJsonArray("users").contains(user.get("username"))) {
                        vehicles.add(vehicleJson(v));
                    }
                }
                reply(ex, 200, vehicles);
            } else if ((m = TRACKER.matcher(path)).matches()) {
                tracker(ex, username, m.group(1), m.group(2) != null, method, body);
            } else if (path.equals("/api/v1/alerts/my-notifications/unread/") && method.equals("GET")) {
                JsonArray unread = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("notifications")) {
                    JsonObject n = e.getAsJsonObject();
                    if (n.get("user").getAsString().equals(username) && !n.get("read").getAsBoolean()) {
                        JsonObject row = new JsonObject();
                        for (String field : new String[]{"title", "body", "sent", "tracker", "vehicle"}) {
                            row.add(field, n.get(field));
                        }
                        unread.add(row);
                    }
                }
                reply(ex, 200, unread);
            } else if (path.equals("/api/v1/alerts/my-notifications/readall/") && method.equals("GET")) {
                for (JsonElement e : data.getAsJsonArray("notifications")) {
                    JsonObject n = e.getAsJsonObject();
                    if (n.get("user").getAsString().equals(username)) {
                        n.addProperty("read", true);
                    }
                }
                reply(ex, 200, detail("All notifications marked as read."));
            } else {
                reply(ex, 404, detail("Not found."));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, detail("Malformed request: " + e.getMessage()));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject client = data.getAsJsonObject("client");
        if (!client.get("id").getAsString().equals(form.get("client_id"))
                || !client.get("secret").getAsString().equals(form.get("client_secret"))) {
            reply(ex, 401, error("invalid_client", "Invalid client credentials."));
            return;
        }
        String username;
        if ("password".equals(form.get("grant_type"))) {
            JsonObject user = form.get("username") == null ? null : find("users", "username", form.get("username"));
            if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
                reply(ex, 400, error("invalid_grant", "Invalid credentials given."));
                return;
            }
            username = user.get("username").getAsString();
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            username = form.get("refresh_token") == null ? null : refreshUser.remove(form.get("refresh_token"));
            if (username == null) {
                reply(ex, 400, error("invalid_grant", "Invalid refresh token."));
                return;
            }
        } else {
            reply(ex, 400, error("unsupported_grant_type", "Unsupported grant type."));
            return;
        }
        int expiresIn = data.get("expires_in").getAsInt();
        String access = newToken();
        String refresh = newToken();
        accessUser.put(access, username);
        accessExpiry.put(access, System.currentTimeMillis() + expiresIn * 1000L);
        refreshUser.put(refresh, username);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", expiresIn);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("scope", "read write");
        reply(ex, 200, reply);
    }

    private JsonObject authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String access = header.substring("Bearer ".length());
        Long expiry = accessExpiry.get(access);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return find("users", "username", accessUser.get(access));
    }

    private void changePassword(HttpExchange ex, JsonObject user, JsonObject change) throws IOException {
        String old = change.has("old_password") ? change.get("old_password").getAsString() : "";
        String new1 = change.has("new_password1") ? change.get("new_password1").getAsString() : "";
        String new2 = change.has("new_password2") ? change.get("new_password2").getAsString() : "";
        if (!old.equals(user.get("password").getAsString())) {
            reply(ex, 400, field("old_password", "Your old password was entered incorrectly."));
        } else if (new1.isEmpty() || !new1.equals(new2)) {
            reply(ex, 400, field("new_password2", "The two password fields didn't match."));
        } else {
            user.addProperty("password", new1);
            reply(ex, 200, detail("New password has been saved."));
        }
    }

    private void tracker(HttpExchange ex, String username, String id, boolean location, String method,
                         String body) throws IOException {
        JsonObject tracker = find("trackers", "id", id);
        JsonObject vehicle = tracker == null ? null : find("vehicles", "id", tracker.get("vehicle").getAsString());
        if (vehicle == null || !vehicle.getAsJsonArray("users").contains(new JsonPrimitive(username))) {
            reply(ex, 404, detail("Not found."));
        } else if (location && method.equals("GET")) {
            JsonElement at = tracker.get("location");
            if (at == null || at.isJsonNull()) {
                reply(ex, 204, null);
                return;
            }
            JsonObject reply = at.getAsJsonObject().deepCopy();
            reply.addProperty("spd", String.format(Locale.ROOT, "%.4f", at.getAsJsonObject().get("spd").getAsDouble()));
            JsonObject trk = new JsonObject();
            trk.add("id", tracker.get("id"));
            JsonObject v = new JsonObject();
            v.add("id", vehicle.get("id"));
            v.add("reg", vehicle.get("reg"));
            trk.add("vehicle", v);
            reply.add("trk", trk);
            reply(ex, 200, reply);
        } else if (!location && method.equals("GET")) {
            reply(ex, 200, trackerJson(tracker));
        } else if (!location && method.equals("PATCH")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                if (!TRACKER_FIXED.contains(e.getKey())) {
                    tracker.add(e.getKey(), e.getValue());
                }
            }
            reply(ex, 200, trackerJson(tracker));
        } else {
            reply(ex, 405, detail("Method not allowed."));
        }
    }

    private static JsonObject trackerJson(JsonObject tracker) {
        JsonObject copy = tracker.deepCopy();
        copy.remove("location");
        return copy;
    }

    private static JsonObject vehicleJson(JsonObject vehicle) {
        JsonObject v = new JsonObject();
        for (String field : new String[]{"id", "reg", "make", "owner"}) {
            v.add(field, vehicle.get(field));
        }
        JsonObject tracker = new JsonObject();
        tracker.add("id", vehicle.get("vehicle_tracker"));
        v.add("vehicle_tracker", tracker);
        return v;
    }

    private static JsonObject userJson(JsonObject user) {
        JsonObject u = new JsonObject();
        for (String field : new String[]{"pk", "username", "email", "first_name", "last_name"}) {
            u.add(field, user.get(field));
        }
        return u;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }

    private static JsonObject field(String name, String message) {
        JsonObject o = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        o.add(name, messages);
        return o;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
