/*
 * Robolectric tests that start each WebView activity from an intent and check, through shadows,
 * the URL it loads, what its WebViewClient serves for virtual URLs and what its FenvebexNative
 * bridge returns. The games test also drives the LAN server over real loopback sockets with the
 * JDK HTTP and WebSocket clients, so its results arrive on background threads and are polled for.
 * The static helpers are shared with JobsTest.
 */
package tv.fenvebex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The three web hosts, started as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, so its page has been loaded
        // when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first; returns the first WebView under v, or null if there is none.
     */
    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = web(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static WebView web(Activity a) {
        return web(a.getWindow().getDecorView());
    }

    /** What the page's WebViewClient answers for url. */
    static String served(WebView web, String url) throws Exception {
        // Calls the client's shouldInterceptRequest directly with a minimal GET request, so no
        // page load or network is involved.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        // A 404 collapses to the string "404"; any other answer is decoded as UTF-8.
        return r.getStatusCode() == 404 ? "404" : new String(WebHost.read(r.getData()), StandardCharsets.UTF_8);
    }

    static String lastJs(WebView web) {
        // Runs what is queued on the main looper first, so script evaluations queued there are
        // recorded before the last one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void storeServesItsPageAndBridgeAnswers() throws Exception {
        MainActivity a = start(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_ROUTE, "product:neon-night"));
        WebView web = web(a);
        assertEquals(MainActivity.START_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(served(web, MainActivity.START_URL).contains("fenvebexNativeResult"));
        // The ".." path is refused with a 404 even though it points at another asset folder.
        assertEquals("404", served(web, "https://store.app.example/../play/index.html"));
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        assertEquals("tv.fenvebex.store:drawable/banner", a.getResources().getResourceName(R.drawable.banner));
        assertEquals(BuildConfig.VERSION_NAME, b.version());
        assertEquals("product:neon-night", b.startRoute());
        assertEquals("default", b.homeStatus()); // the only HOME activity installed
    }

    @Test public void gamesServesTheChosenGameAndRelaysPhones() throws Exception {
        GamesActivity a = start(GamesActivity.class, new Intent().putExtra(GamesActivity.EXTRA_GAME, "bluff"));
        WebView web = web(a);
        assertEquals(GamesActivity.START_URL + "?game=bluff", shadowOf(web).getLastLoadedUrl());
        assertTrue(served(web, GamesActivity.START_URL).contains("FazNet"));
        GamesActivity.Bridge b = (GamesActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        JSONObject net = new JSONObject(b.netStart());
        int port = net.getInt("port");
        // A second netStart returns the same port, since start hands back the running server's
        // port.
        assertEquals(port, new JSONObject(b.netStart()).getInt("port"));

        HttpClient http = HttpClient.newHttpClient();
        // A plain request has no WebSocket key, so the server answers lan/index.html.
        HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("WebSocket"));
        assertEquals(404, http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/missing.html")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        // Completed by the phone's listener when the TV's text reaches it.
        CompletableFuture<String> heard = new CompletableFuture<>();
        WebSocket phone = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        heard.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        phone.sendText("left \"A\"", true).get(5, TimeUnit.SECONDS);
        String js = null;
        // The message is handled on a peer thread, so this polls up to 100 times 20 ms for the
        // bridge's script.
        for (int i = 0; i < 100 && (js == null || !js.contains("onMessage")); i++) {
            Thread.sleep(20);
            js = lastJs(web);
        }
        // The first phone is peer 1, and its quotes arrive escaped inside a JavaScript string.
        assertEquals("window.FazNet&&FazNet.onMessage(1,\"left \\\"A\\\"\")", js);
        // The peer id is passed as a string, as the page would.
        b.netSend("1", "your turn");
        assertEquals("your turn", heard.get(5, TimeUnit.SECONDS));
        // Closes the server socket and the phone's connection so their threads end.
        b.netStop();
        a.finish();
    }

    @Test public void homeServesThePageThemesAndFallsBack() throws Exception {
        // Started as a HOME intent, as the system starts a launcher.
        HomeActivity a = start(HomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        WebView web = web(a);
        assertEquals(HomeActivity.START + "?lang=en", shadowOf(web).getLastLoadedUrl());
        assertTrue(served(web, HomeActivity.START).contains("fenvebexWidgetResult"));
        HomeActivity.Bridge b = (HomeActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        assertEquals("paper-sky", new JSONObject(b.getTheme()).getString("id"));
        assertEquals("[\"paper-sky\"]", b.getOwnedThemes());
        // The host's first label selects the home asset folder.
        assertTrue(served(web, "https://home.skinlytv.invalid/tv/themes/panel-specs.json").contains("neon-night"));
        // No ready() within the watchdog: the native fallback home shows.
        ShadowLooper.idleMainLooper(HomeActivity.WATCHDOG_MS, TimeUnit.MILLISECONDS);
        // The WebView is hidden once the fallback home is shown.
        assertEquals(View.GONE, web.getVisibility());
    }
}
