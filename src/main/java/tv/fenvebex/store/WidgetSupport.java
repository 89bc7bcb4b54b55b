package tv.fenvebex.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetSupport {
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    private static final Set<String> CITIES =
        new HashSet<>(Arrays.asList("", "amman", "dubai", "riyadh", "doha", "cairo", "beirut",
            "london", "new-york", "paris", "tokyo", "sydney"));
    private static final Set<String> CLOCKS =
        new HashSet<>(Arrays.asList("", "sans", "serif", "mono", "analog", "flip", "stack",
            "orbit", "scoreboard", "zen", "editorial"));
    private static final Set<String> ZONES =
        new HashSet<>(Arrays.asList("Asia/Amman", "Asia/Dubai", "Europe/London",
            "America/New_York", "Asia/Tokyo"));
    private static final List<String> ACTIONS =
        Arrays.asList("status", "weather", "stocks", "sports", "football", "football-status", "geocode");

    private WidgetSupport() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("fenvebex-widgets", Context.MODE_PRIVATE);
    }

    static String read(Context context) {
        return prefs(context).getString("preferences", "{}");
    }

    private static JSONArray list(JSONObject source, String key, String[] allowedValues, int max)
        throws Exception {
        JSONArray input = source.optJSONArray(key);
        JSONArray output = new JSONArray();
        Set<String> seen = new HashSet<>();
        Set<String> allowed = new HashSet<>(Arrays.asList(allowedValues));
        if (input != null) {
            if (input.length() > max) throw new IOException("Too many selections");
            for (int i = 0; i < input.length(); i++) {
                String value = input.getString(i);
                if (!allowed.contains(value)) throw new IOException("Unsupported selection");
                if (seen.add(value)) output.put(value);
            }
        }
        return output;
    }

    private static JSONObject football(JSONObject input) throws Exception {
        JSONObject source = input.optJSONObject("football");
        if (source == null) return null;
        JSONObject output = new JSONObject();
        output.put("enabled", source.optBoolean("enabled", false));
        String design = source.optString("design", "matchday");
        String size = source.optString("size", "large");
        String position = source.optString("position", "bottom");
        String lang = source.optString("lang", "");
        if (!Arrays.asList("matchday", "strip", "fanwall", "hub").contains(design)
            || !Arrays.asList("small", "large").contains(size)
            || !Arrays.asList("top", "bottom").contains(position)) {
            throw new IOException("Unsupported football widget");
        }
        output.put("design", design).put("size", size).put("position", position);
        if ("ar".equals(lang) || "en".equals(lang)) output.put("lang", lang);
        JSONArray teams = source.optJSONArray("teams");
        JSONArray validTeams = new JSONArray();
        if (teams != null) {
            if (teams.length() > 3) throw new IOException("Too many teams");
            for (int i = 0; i < teams.length(); i++) {
                String team = teams.getString(i);
                if (!team.matches("[a-z0-9-]{1,40}")) throw new IOException("Invalid team");
                validTeams.put(team);
            }
        }
        output.put("teams", validTeams);
        String sport = source.optString("sport", "football");
        String league = source.optString("league", "");
        output.put("sport", "basketball".equals(sport) ? "basketball" : "football");
        if (league.matches("[0-9]{1,8}")) output.put("league", league);
        return output;
    }

    // Strips control characters and angle brackets, trims, and caps the length at 60.
    private static String clean(String value) {
        String out = value == null ? "" : value.replaceAll("[\\u0000-\\u001f<>]", "").trim();
        return out.length() > 60 ? out.substring(0, 60) : out;
    }

    // Validates and normalizes a saved location.
    static JSONObject place(JSONObject source) {
        try {
            JSONObject input = source.optJSONObject("place");
            if (input == null) return null;
            if (input.optBoolean("auto", false)) return new JSONObject().put("auto", true);
            String name = clean(input.optString("name", ""));
            double lat = input.optDouble("lat", Double.NaN);
            double lon = input.optDouble("lon", Double.NaN);
            if (name.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)
                || Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
            JSONObject out = new JSONObject()
                .put("name", name)
                .put("lat", Math.round(lat * 100.0) / 100.0)
                .put("lon", Math.round(lon * 100.0) / 100.0);
            String ar = clean(input.optString("ar", ""));
            if (!ar.isEmpty() && !ar.matches(".*[A-Za-z].*")) out.put("ar", ar);
            String cc = input.optString("cc", "");
            if (cc.matches("[A-Z]{2}")) out.put("cc", cc);
            return out;
        } catch (Exception error) {
            return null;
        }
    }

    static boolean save(Context context, String json) {
        try {
            if (json == null || json.length() > 8192) return false;
            JSONObject input = new JSONObject(json);
            JSONObject output = new JSONObject();
            for (String key : new String[]{"weather", "stocks", "sports", "worldClock", "calendar", "countdown"}) {
                output.put(key, input.optBoolean(key, false));
            }
            String city = input.optString("city", "");
            String clock = input.optString("clock", "");
            String zone = input.optString("zone", "Europe/London");
            String units = input.optString("units", "c");
            if (!CITIES.contains(city) || !CLOCKS.contains(clock) || !ZONES.contains(zone)
                || !Arrays.asList("c", "f").contains(units)) return false;
            String countdownAt = input.optString("countdownAt", "");
            if (!countdownAt.isEmpty() && !countdownAt.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) return false;
            if (output.optBoolean("countdown") && countdownAt.isEmpty()) return false;
            output.put("countdownAt", countdownAt);
            output.put("city", city).put("clock", clock).put("zone", zone).put("units", units);
            output.put("symbols", list(input, "symbols", new String[]{"AAPL", "MSFT", "NVDA", "GOOGL", "AMZN", "TSLA", "META", "SPY"}, 3));
            output.put("favouriteSports", list(input, "favouriteSports", new String[]{"football", "basketball", "motorsport", "sailing"}, 4));
            output.put("teams", list(input, "teams", new String[]{"real-madrid", "barcelona", "bayern", "man-united", "liverpool", "arsenal", "man-city", "lakers", "celtics", "warriors"}, 3));
            JSONObject footballPrefs = football(input);
            if (footballPrefs != null) output.put("football", footballPrefs);
            JSONObject placePrefs = place(input);
            if (placePrefs != null) output.put("place", placePrefs);
            return prefs(context).edit().putString("preferences", output.toString()).commit();
        } catch (Exception error) {
            return false;
        }
    }

    // Pins or unpins a widget tile on the Home screen by updating the saved preferences.
    static boolean setOnHome(Context context, String id, boolean pinned) {
        try {
            JSONObject prefs = new JSONObject(read(context));
            if ("football-widgets".equals(id)) {
                JSONObject football = prefs.optJSONObject("football");
                if (football == null) {
                    football = new JSONObject()
                        .put("design", "hub")
                        .put("size", "large")
                        .put("position", "bottom")
                        .put("teams", new JSONArray());
                }
                football.put("enabled", pinned);
                prefs.put("football", football);
            } else if ("weather-clock".equals(id)) {
                prefs.put("weather", pinned);
                prefs.put("worldClock", pinned);
                // Default to a built-in city when no location is saved yet.
                if (pinned && prefs.optString("city", "").isEmpty()
                    && prefs.optJSONObject("place") == null) {
                    prefs.put("city", "amman");
                }
            } else {
                return false;
            }
            return save(context, prefs.toString());
        } catch (Exception error) {
            return false;
        }
    }

    // Whether a given widget tile is currently pinned to the Home screen.
    static boolean isOnHome(Context context, String id) {
        try {
            JSONObject prefs = new JSONObject(read(context));
            if ("football-widgets".equals(id)) {
                JSONObject football = prefs.optJSONObject("football");
                return football != null && football.optBoolean("enabled", false);
            }
            if ("weather-clock".equals(id)) {
                return prefs.optBoolean("weather", false) || prefs.optBoolean("worldClock", false);
            }
            return false;
        } catch (Exception error) {
            return false;
        }
    }

    static void request(Activity activity, WebView web, String optionsJson, String requestId) {
        if (requestId == null || !requestId.matches("w[0-9]{1,8}")
            || optionsJson == null || optionsJson.length() > 2048) return;
        String apiBase = Ent.apiBase(activity);
        NETWORK.execute(() -> {
            HttpURLConnection connection = null;
            JSONObject output;
            try {
                JSONObject options = new JSONObject(optionsJson);
                String action = options.optString("action", "");
                if (!ACTIONS.contains(action)) throw new IOException("Unsupported widget");
                connection = (HttpURLConnection) new URL(apiBase + "/widget-api.php").openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(options.toString().getBytes(StandardCharsets.UTF_8));
                }
                InputStream raw = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
                if (raw == null) throw new IOException("Data service unavailable");
                try (InputStream stream = raw; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = stream.read(buffer)) != -1) {
                        if (bytes.size() + count > 262144) throw new IOException("Invalid widget response");
                        bytes.write(buffer, 0, count);
                    }
                    output = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (Exception error) {
                output = new JSONObject();
                try {
                    output.put("error", "Widget data unavailable. Check your connection or provider setup.");
                } catch (Exception ignored) {}
            } finally {
                if (connection != null) connection.disconnect();
            }
            JSONObject result = output;
            activity.runOnUiThread(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    web.evaluateJavascript("window.fenvebexWidgetResult&&window.fenvebexWidgetResult("
                        + JSONObject.quote(requestId) + "," + result.toString() + ")", null);
                }
            });
        });
    }

    static boolean openSportsHub(Activity activity) {
        try {
            String packageName = "dev.retainly.sportshub";
            Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) return false;
            activity.startActivity(intent); return true;
        } catch (Exception error) { return false; }
    }
}
