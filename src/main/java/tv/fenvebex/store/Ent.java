/*
 * Keeps the app's settings and the list of paid theme and game ids that the linked TV owns, all in
 * one private preferences file. A 64-hex device token links the TV. refresh posts a library
 * request with that token, stores the valid ids with a timestamp, and turns the outcome into one
 * of four status codes. check tries a live refresh first and uses the cached list only while it is
 * under thirty days old; has and ownedIds read the cache alone. Changing or clearing the token
 * drops the cached list, so ids fetched under a previous token are not kept.
 */
package tv.fenvebex.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Ent {
    /**
     * Thirty days: 30*24*60*60*1000 = 2,592,000,000 ms. The 30L keeps the product in long, because
     * it would overflow int.
     */
    private static final long CACHE_MS = 30L * 24 * 60 * 60 * 1000;
    /**
     * Result codes of refresh and check. status maps each one to its wire string.
     */
    static final int OK = 0, NOT_ENTITLED = 1, OFFLINE = 2, NOT_LINKED = 3;

    /**
     * Everyone owns this id. check and has accept it with no token and no network.
     */
    static final String FREE_THEME = "paper-sky";
    /**
     * Rule for every theme or game id: lowercase letters, digits and hyphens, 1 to 40 characters.
     * It is applied to ids from the server and to ids from callers.
     */
    static final Pattern ID = Pattern.compile("[a-z0-9-]{1,40}");
    /**
     * Accepts an https host with an optional port. Plain http is accepted only for 192.168.x or
     * 10.x LAN addresses.
     */
    static final Pattern BASE_OK =
            Pattern.compile("^(https://[a-z0-9.-]+(:\\d+)?|http://(192\\.168|10)\\.[0-9.]+(:\\d+)?)$");

    private Ent() {}

    /**
     * All state lives in the single private file "fenvebex". Opening it through the application
     * context keeps it from depending on an Activity.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("fenvebex", Context.MODE_PRIVATE);
    }

    static String apiBase(Context c) {
        String base = BuildConfig.API_BASE;
        return BASE_OK.matcher(base).matches() ? base : "https://store-api.example";
    }

    static String token(Context c) {
        return prefs(c).getString("token", null);
    }

    /**
     * Only a 64-character lowercase hex string is stored. Anything else, null included, unlinks
     * the TV by removing the token and the cache. A new token that differs from the stored one
     * also clears the owned list and its time, so ids fetched under the old link are not granted.
     */
    static void setToken(Context c, String raw) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (raw != null && raw.matches("[a-f0-9]{64}")) {
            if (!raw.equals(token(c))) {
                e.remove("owned").remove("ownedAt");
            }
            e.putString("token", raw);
        } else {
            e.remove("token").remove("owned").remove("ownedAt");
        }
        e.apply();
    }

    static boolean ar(Context c) {
        return "ar".equals(prefs(c).getString("lang", "en"));
    }

    /**
     * Any other value is ignored and the previous language stays.
     */
    static void setLang(Context c, String lang) {
        if ("ar".equals(lang) || "en".equals(lang)) {
            prefs(c).edit().putString("lang", lang).apply();
        }
    }

    /**
     * setTheme writes any value without checking, so the value is checked here when read. For
     * example, "Blue Sky" fails ID and returns the free theme.
     */
    static String theme(Context c) {
        String current = prefs(c).getString("theme", FREE_THEME);
        return ID.matcher(current).matches() ? current : FREE_THEME;
    }

    static void setTheme(Context c, String id) {
        prefs(c).edit().putString("theme", id).apply();
    }

    /**
     * A missing key reads as "[]". A malformed stored value stops parsing early and yields an
     * empty or partial set, not an error.
     */
    static Set<String> cached(Context c) {
        Set<String> owned = new HashSet<>();
        try {
            JSONArray ids = new JSONArray(prefs(c).getString("owned", "[]"));
            for (int i = 0; i < ids.length(); i++) {
                owned.add(ids.getString(i));
            }
        } catch (Exception ignored) {
        }
        return owned;
    }

    private static boolean cacheFresh(Context c) {
        long ownedAt = prefs(c).getLong("ownedAt", 0L);
        // An ownedAt of 0 means the list was never fetched. A fetch 29 days ago is fresh; one 31
        // days ago is stale.
        return ownedAt > 0L && System.currentTimeMillis() - ownedAt < CACHE_MS;
    }

    /**
     * Returns NOT_LINKED when there is no token or on HTTP 401. Returns OFFLINE on any other
     * non-200 reply, a network error or bad JSON. Returns OK only after the cache has been
     * rewritten.
     */
    static int refresh(Context c) {
        String token = token(c);
        if (token == null) {
            return NOT_LINKED;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiBase(c) + "/tv-store/api.php");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply counts as OFFLINE and the token header is
            // sent only to the configured base.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Fenvebex-Device", token);
            try (OutputStream out = conn.getOutputStream()) {
                out.write("{\"action\":\"library\"}".getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The server rejected the token. Unlinking also wipes the cached ids.
                setToken(c, null);
                return NOT_LINKED;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return OFFLINE;
            }
            String o;
            try (InputStream response = conn.getInputStream()) {
                o = new String(WebHost.read(response), StandardCharsets.UTF_8);
            }
            JSONArray items = new JSONObject(o).getJSONArray("items");
            JSONArray slugs = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                // Entries with a missing or invalid id are skipped. For example, {"id":"Bad ID"}
                // is dropped and "neon-night" is kept.
                String id = items.getJSONObject(i).optString("id", "");
                if (ID.matcher(id).matches()) {
                    slugs.put(id);
                }
            }
            // Replaces the whole owned list and restarts the thirty-day window.
            prefs(c).edit()
                    .putString("owned", slugs.toString())
                    .putLong("ownedAt", System.currentTimeMillis())
                    .apply();
            return OK;
        } catch (Exception ignored) {
            return OFFLINE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Traced: an invalid id gives NOT_ENTITLED. If refresh returns OK, the result depends on the
     * fresh list or the free theme. Otherwise the free theme is still OK. When OFFLINE, the id is
     * OK only if the cache is fresh and contains it; else the result is OFFLINE. NOT_LINKED is
     * passed through.
     */
    static int check(Context c, String id) {
        if (id == null || !ID.matcher(id).matches()) {
            return NOT_ENTITLED;
        }
        int live = refresh(c);
        if (live == OK) {
            return cached(c).contains(id) || FREE_THEME.equals(id) ? OK : NOT_ENTITLED;
        }
        if (FREE_THEME.equals(id)) {
            return OK;
        }
        if (live == OFFLINE) {
            return cacheFresh(c) && cached(c).contains(id) ? OK : OFFLINE;
        }
        return NOT_LINKED;
    }

    /**
     * A stale or never-fetched cache yields an empty array, so no id older than thirty days is
     * returned.
     */
    static JSONArray ownedIds(Context c) {
        JSONArray out = new JSONArray();
        if (cacheFresh(c)) {
            for (String id : cached(c)) {
                out.put(id);
            }
        }
        return out;
    }

    static boolean has(Context c, String id) {
        // Reads only the cache and never calls the network. Unlike check, it does not run the id
        // through ID.
        return FREE_THEME.equals(id) || (cacheFresh(c) && cached(c).contains(id));
    }

    /**
     * Unknown codes fall back to "offline".
     */
    static String status(int code) {
        switch (code) {
            case OK:
                return "ok";
            case NOT_ENTITLED:
                return "not_entitled";
            case OFFLINE:
                return "offline";
            case NOT_LINKED:
                return "not_linked";
            default:
                return "offline";
        }
    }

    /**
     * Returns Arabic or English text by the stored language. Unknown keys come back unchanged, so
     * a key with no text shows as the key itself.
     */
    static String msg(Context c, String key) {
        boolean ar = ar(c);
        switch (key) {
            case "applied":
                return ar ? "تم تطبيق الثيم. أهلاً بك في شاشتك الجديدة." : "Theme applied. Welcome to your new home.";
            case "not_entitled":
                return ar
                        ? "هذا الثيم ضمن باقة سكينلي. افتح المتجر لعرض الباقة."
                        : "This theme comes with the Fenvebex Package. Open the Store to view it.";
            case "offline":
                return ar
                        ? "لا يوجد اتصال بالإنترنت. حاول مرة أخرى بعد قليل."
                        : "You're offline. Try again in a moment.";
            case "not_linked":
                return ar
                        ? "اربط التلفزيون بحسابك من المتجر أولاً."
                        : "Link this TV to your account in the Store first.";
            case "noSettings":
                return ar
                        ? "الإعدادات غير متاحة على هذا الجهاز."
                        : "Settings are unavailable on this device.";
            case "noApp":
                return ar
                        ? "هذا التطبيق غير متاح."
                        : "That app is unavailable.";
            case "widgetAdded":
                return ar
                        ? "تمت إضافة الودجت إلى شاشتك."
                        : "Widget added to your home.";
            case "widgetRemoved":
                return ar
                        ? "تمت إزالة الودجت من شاشتك."
                        : "Widget removed from your home.";
            default:
                return key;
        }
    }
}
