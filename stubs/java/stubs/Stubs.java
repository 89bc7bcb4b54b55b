/*
 * Stand-ins for the app's outside servers, one HTTPS server on this machine's port 443 (stubs/hosts
 * points store-api.example and api.app.example here; the certificate is in target/stubs.p12):
 * - the store server (a billing and sign-in service, so a plain stand-in): POST /tv-store/api.php
 *   with action link (a new device token), themes (stubs/store.json) and library (what the device
 *   in X-Fenvebex-Device owns, 401 for an unknown token). Nothing is ever bought through it.
 * - the widget API, a small working replacement: POST /widget-api.php, answered from the request and
 *   stubs/widget-data.json.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stubs {
    /** Linked device tokens and the ids each owns; it starts empty for every new token. */
    public static final Map<String, Set<String>> LIBRARY = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private Stubs() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = "fenvebex".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/tv-store/api.php", Stubs::store);
        s.createContext("/widget-api.php", Stubs::widgets);
        s.start();
        server = s;
    }

    private static JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), name)), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int code, JSONObject body) throws java.io.IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static void fail(HttpExchange x, String error) throws java.io.IOException {
        byte[] b = ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(400, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private static JSONObject request(HttpExchange x) throws Exception {
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void store(HttpExchange x) throws java.io.IOException {
        try {
            String action = request(x).optString("action");
            if ("link".equals(action)) {
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                StringBuilder token = new StringBuilder();
                for (byte b : raw) token.append(String.format("%02x", b));
                LIBRARY.put(token.toString(), ConcurrentHashMap.newKeySet());
                reply(x, 200, new JSONObject().put("token", token));
            } else if ("themes".equals(action)) {
                reply(x, 200, data("store.json"));
            } else if ("library".equals(action)) {
                Set<String> owned = LIBRARY.get(String.valueOf(x.getRequestHeaders().getFirst("X-Fenvebex-Device")));
                if (owned == null) { reply(x, 401, new JSONObject().put("error", "unknown device")); return; }
                JSONArray items = new JSONArray();
                for (String id : new HashSet<>(owned)) items.put(new JSONObject().put("id", id));
                reply(x, 200, new JSONObject().put("items", items));
            } else {
                reply(x, 400, new JSONObject().put("error", "unknown action"));
            }
        } catch (Exception e) {
            fail(x, "bad request");
        }
    }

    private static void widgets(HttpExchange x) throws java.io.IOException {
        try {
            JSONObject q = request(x), d = data("widget-data.json");
            JSONObject out = new JSONObject();
            switch (q.optString("action")) {
                case "status":
                    out.put("ok", true).put("actions", new JSONArray("[\"weather\",\"stocks\",\"sports\",\"football\",\"football-status\",\"geocode\"]"));
                    break;
                case "geocode": {
                    JSONObject p = d.getJSONObject("places").optJSONObject(q.optString("q").trim().toLowerCase().replace(' ', '-'));
                    if (p == null) throw new IllegalArgumentException("unknown place");
                    out.put("place", p);
                    break;
                }
                case "weather": {
                    JSONObject p = d.getJSONObject("places").optJSONObject(q.optString("city"));
                    if (p == null) throw new IllegalArgumentException("unknown city");
                    ZonedDateTime now = ZonedDateTime.now(ZoneId.of(p.getString("zone")));
                    // A plain climate model: warmer nearer the equator, in summer and in the afternoon.
                    double lat = p.getDouble("lat"), season = Math.cos(2 * Math.PI * (now.getDayOfYear() - 196) / 365.0);
                    double c = 28 - 0.4 * Math.abs(lat) + 9 * season * Math.signum(lat) + 4 * Math.sin(Math.PI * (now.getHour() - 9) / 12.0);
                    boolean f = "f".equals(q.optString("units", "c"));
                    out.put("place", p.getString("name")).put("units", f ? "f" : "c")
                            .put("temperature", Math.round(f ? c * 9 / 5 + 32 : c))
                            .put("time", now.format(DateTimeFormatter.ofPattern("HH:mm"))).put("zone", p.getString("zone"));
                    break;
                }
                case "stocks": {
                    JSONArray symbols = q.getJSONArray("symbols"), quotes = new JSONArray();
                    long day = LocalDate.now().toEpochDay();
                    for (int i = 0; i < symbols.length(); i++) {
                        String s = symbols.getString(i);
                        double base = d.getJSONObject("stocks").optDouble(s, Double.NaN);
                        if (Double.isNaN(base)) throw new IllegalArgumentException("unknown symbol " + s);
                        double change = ((s.hashCode() * 31 + day) % 41 - 20) / 10.0;
                        quotes.put(new JSONObject().put("symbol", s).put("price", Math.round(base * (100 + change)) / 100.0).put("change", change));
                    }
                    out.put("quotes", quotes);
                    break;
                }
                case "sports":
                case "football":
                case "football-status": {
                    JSONObject teams = d.getJSONObject("teams");
                    JSONArray asked = q.optJSONArray("teams"), matches = new JSONArray();
                    String league = q.optString("league", "");
                    for (String id : teams.keySet()) {
                        JSONObject t = teams.getJSONObject(id);
                        boolean wanted = asked != null && asked.toString().contains(JSONObject.quote(id)) || league.equals(t.getString("league"));
                        if (!wanted || "football".equals(q.optString("action")) && !"football".equals(t.getString("sport"))) continue;
                        // Each team meets the next team of its league, with a score fixed for the day.
                        String rival = null;
                        for (String other : teams.keySet()) {
                            if (!other.equals(id) && teams.getJSONObject(other).getString("league").equals(t.getString("league"))) { rival = other; break; }
                        }
                        int seed = Math.abs((id + LocalDate.now()).hashCode());
                        matches.put(new JSONObject().put("home", t.getString("name"))
                                .put("away", rival == null ? "TBD" : teams.getJSONObject(rival).getString("name"))
                                .put("score", (seed % 4) + "-" + (seed / 4 % 3)).put("league", t.getString("league")));
                    }
                    out.put("matches", matches);
                    if ("football-status".equals(q.optString("action"))) out.put("live", matches.length() > 0);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown action");
            }
            reply(x, 200, out);
        } catch (Exception e) {
            fail(x, String.valueOf(e.getMessage()));
        }
    }
}
