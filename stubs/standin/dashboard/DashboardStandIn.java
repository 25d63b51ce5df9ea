// Stand-in for the positioning dashboard's REST server: serves the SDK's ApiUrls paths from the small data set in data/.
package standin.dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on 127.0.0.1 (a free port). Any Basic credentials get a bearer token (sign-in is a
 * plain stand-in); every other /api call needs a token it issued. Writes (PUT/PATCH bodies,
 * uploads, realtime locations) are kept in memory and served back.
 */
public class DashboardStandIn {
    public static final File DEFAULT_DATA = new File("stubs/standin/dashboard/data");

    private final File data;
    private final HttpServer server;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, String> written = Collections.synchronizedMap(new HashMap<>());
    private final List<Object> locations = Collections.synchronizedList(new ArrayList<>());
    private final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    private final java.util.concurrent.atomic.AtomicInteger uploadRequests = new java.util.concurrent.atomic.AtomicInteger();

    public DashboardStandIn(File data) throws IOException {
        this(data, HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0));
    }

    private DashboardStandIn(File data, HttpServer server) {
        this.data = data;
        this.server = server;
        server.createContext("/", this::handle);
    }

    public static DashboardStandIn start() throws IOException {
        return start(DEFAULT_DATA);
    }

    /** Serves another data set (a folder laid out like data/). */
    public static DashboardStandIn start(File data) throws IOException {
        DashboardStandIn standIn = new DashboardStandIn(data);
        standIn.server.start();
        return standIn;
    }

    /** The same server over HTTPS, with the key and certificate of a PKCS12 key store. */
    public static DashboardStandIn startHttps(File keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore.toPath())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        DashboardStandIn standIn = new DashboardStandIn(DEFAULT_DATA, https);
        https.start();
        return standIn;
    }

    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was written with PUT or PATCH to a path, or null. */
    public String written(String path) {
        return written.get(path);
    }

    /** The content of the i-th accepted simulation file. */
    public String upload(int i) {
        return uploads.get(i);
    }

    /** Simulation-file uploads tried, accepted or not. */
    public int uploadRequests() {
        return uploadRequests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException, JSONException {
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        if (path.startsWith("/uploads/")) {
            File file = new File(new File(data, "uploads"), path.substring("/uploads/".length()).replace("/", ""));
            sendBytes(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0], "image/png");
            return;
        }
        if (path.equals("/api/v1/auth/access_tokens") && method.equals("POST")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ") || auth.length() <= 6) {
                send(ex, 401, "{\"error\":\"invalid credentials\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 3600).toString());
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (token == null || !tokens.contains(token)) {
            send(ex, 401, "{\"error\":\"not signed in\"}");
            return;
        }
        String[] p = path.split("/");
        // p: "", "api", "v1", resource, ...
        String resource = p.length > 3 ? p[3] : "";
        if (resource.equals("auth") && path.endsWith("/logout")) {
            tokens.remove(token);
            send(ex, 200, "{}");
        } else if (resource.equals("buildings") && p.length == 4) {
            send(ex, 200, read("buildings.json"));
        } else if (resource.equals("buildings") && p.length >= 5) {
            building(ex, method, p[4], p.length > 5 ? p[5] : "", query);
        } else if (resource.equals("poi_categories")) {
            send(ex, 200, categories(query.contains("base64_enabled=true")));
        } else if (resource.equals("scans_mapping")) {
            send(ex, 200, scansMapping());
        } else if (resource.equals("configurations")) {
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && !modifiedSince("configurations.json", since)) {
                sendBytes(ex, 304, null, null);
            } else {
                send(ex, 200, read("configurations.json"));
            }
        } else if (resource.equals("organizations") && path.endsWith("/theme")) {
            send(ex, 200, read("theme.json"));
        } else if (resource.equals("floors") && p.length == 7 && p[5].equals("scans")) {
            send(ex, 200, scans(p[4]));
        } else if (resource.equals("realtime")) {
            if (method.equals("POST")) {
                Object body = parse(body(ex));
                JSONArray posted = body instanceof JSONArray ? (JSONArray) body : ((JSONObject) body).optJSONArray("locations");
                if (posted == null) {
                    locations.add(body);
                } else {
                    for (int i = 0; i < posted.length(); i++) locations.add(posted.get(i));
                }
                send(ex, 201, "{}");
            } else {
                send(ex, 200, new JSONObject().put("data", new JSONArray(new ArrayList<>(locations))).toString());
            }
        } else {
            send(ex, 404, "{\"error\":\"unknown path\"}");
        }
    }

    private void building(HttpExchange ex, String method, String ids, String sub, String query) throws IOException, JSONException {
        JSONObject building = find(new JSONObject(read("buildings.json")).getJSONArray("data"), "id", ids);
        String key = ex.getRequestURI().getPath();
        switch (sub) {
            case "":
                if (building == null) { send(ex, 404, "{}"); return; }
                send(ex, 200, new JSONObject().put("building", building)
                        .put("indoor_pois", select("pois.json", ids)).put("geofences", select("geofences.json", ids)).toString());
                return;
            case "pois":
                send(ex, 200, new JSONObject().put("data", select("pois.json", ids)).toString());
                return;
            case "geofences":
                send(ex, 200, new JSONObject().put("data", select("geofences.json", ids)).toString());
                return;
            case "paths":
                JSONObject graph = new JSONObject(read("paths.json")).optJSONObject(ids);
                send(ex, 200, graph == null ? "{}" : graph.toString());
                return;
            case "model":
                File model = new File(data, "model_" + ids + ".json");
                send(ex, model.isFile() ? 200 : 404, model.isFile() ? read(model.getName()) : "{}");
                return;
            case "sim_files":
                uploadRequests.incrementAndGet();
                if (building == null) { send(ex, 404, "{}"); return; }
                String file = multipartField(ex, "sim_file[attachment]");
                if (file == null || file.isEmpty()) {
                    send(ex, 422, "{\"error\":\"sim_file[attachment] is missing or empty\"}");
                    return;
                }
                uploads.add(file);
                send(ex, 201, new JSONObject().put("id", uploads.size()).put("size", file.length()).toString());
                return;
            default:
                if (method.equals("PUT") || method.equals("PATCH")) {
                    String body = body(ex);
                    written.put(key, body);
                    send(ex, 200, body);
                } else {
                    send(ex, written.containsKey(key) ? 200 : 404, written.getOrDefault(key, "{}"));
                }
        }
    }

    /** The content of a multipart/form-data field, or null. */
    private static String multipartField(HttpExchange ex, String name) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote("--" + type.substring(at + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
                return part.substring(split + 4, part.length() - 2);
            }
        }
        return null;
    }

    /** The items of a data file whose building_id is one of the comma-separated ids. */
    private JSONArray select(String file, String ids) throws IOException, JSONException {
        List<String> wanted = List.of(ids.split(","));
        JSONArray all = new JSONObject(read(file)).getJSONArray("data");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (wanted.contains(all.getJSONObject(i).optString("building_id"))) out.put(all.get(i));
        }
        return out;
    }

    private String categories(boolean base64) throws IOException, JSONException {
        JSONArray all = new JSONObject(read("poi_categories.json")).getJSONArray("data");
        for (int i = 0; base64 && i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            c.put("icon_selected_base64", icon(c.getString("icon_selected")));
            c.put("icon_unselected_base64", icon(c.getString("icon_unselected")));
        }
        return new JSONObject().put("data", all).toString();
    }

    private String icon(String url) throws IOException, JSONException {
        File file = new File(new File(data, "uploads"), url.substring(url.lastIndexOf('/') + 1));
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }

    /** Each access point heard in a building model belongs to that building. */
    private String scansMapping() throws IOException, JSONException {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        File[] models = data.listFiles((dir, name) -> name.startsWith("model_"));
        for (File file : models == null ? new File[0] : models) {
            JSONObject model = new JSONObject(read(file.getName()));
            JSONArray fps = model.getJSONArray("fingerprints");
            for (int i = 0; i < fps.length(); i++) {
                for (java.util.Iterator<String> it = fps.getJSONObject(i).getJSONObject("aps").keys(); it.hasNext(); ) {
                    String bssid = it.next();
                    if (seen.add(bssid)) out.put(new JSONObject().put("bssid", bssid).put("building_id", model.getString("building_id")));
                }
            }
        }
        return new JSONObject().put("data", out).toString();
    }

    /** The fingerprint points of a floor, as one recorded scan walk. */
    private String scans(String floorId) throws IOException, JSONException {
        JSONArray points = new JSONArray();
        File[] models = data.listFiles((dir, name) -> name.startsWith("model_"));
        for (File file : models == null ? new File[0] : models) {
            JSONArray fps = new JSONObject(read(file.getName())).getJSONArray("fingerprints");
            for (int i = 0; i < fps.length(); i++) {
                JSONObject fp = fps.getJSONObject(i);
                if (fp.getString("floor_id").equals(floorId)) points.put(new JSONObject().put("x", fp.get("x")).put("y", fp.get("y")));
            }
        }
        JSONArray out = new JSONArray();
        if (points.length() > 0) out.put(new JSONObject().put("id", "scans-" + floorId).put("floor_id", floorId).put("points", points));
        return new JSONObject().put("data", out).toString();
    }

    /** Whether the data file changed after the given date (HTTP dates count whole seconds). */
    private boolean modifiedSince(String name, String httpDate) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new File(data, name).lastModified() / 1000 * 1000 > format.parse(httpDate).getTime();
        } catch (java.text.ParseException e) {
            return true;
        }
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.getJSONObject(i).optString(key))) return array.getJSONObject(i);
        }
        return null;
    }

    private static Object parse(String text) throws JSONException {
        String t = text.trim();
        return t.startsWith("[") ? new JSONArray(t) : new JSONObject(t.isEmpty() ? "{}" : t);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        sendBytes(ex, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Runs the stand-in until killed: java standin.dashboard.DashboardStandIn */
    public static void main(String[] args) throws IOException {
        System.out.println("Dashboard stand-in at " + start().url());
    }
}
