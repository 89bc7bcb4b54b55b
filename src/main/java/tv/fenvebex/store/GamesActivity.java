/*
 * A full-screen web host for the bundled games. A WebView loads the games page; requests to the
 * games host are answered from app assets, and navigation to any other host is refused. A
 * JavaScript bridge named FenvebexNative lets the page read the version, language and ownership
 * data, open the Store, and run a LAN server whose connection events are pushed back into the
 * page. Background threads reach the WebView only through a main-looper handler; on destroy the
 * server is stopped and pending posts are dropped. The page loads at once, while a background
 * entitlement refresh asks the page to resync if it succeeds.
 */
package tv.fenvebex.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamesActivity extends Activity {
    /**
     * Every launch starts on this page. A valid game slug may be appended as ?game=.
     */
    static final String START_URL = "https://play.example/index.html";
    /** Optional launch extra naming a game slug to open directly. */
    static final String EXTRA_GAME = "tv.fenvebex.extra.GAME";

    /** Games sold through the Store. */
    static final List<String> SOLD = Arrays.asList("faz3a", "whos-out", "act-it", "bluff", "hot-seat",
            "kids-quiz");

    private WebView web;
    /**
     * Created lazily by netStart on first use. netSend and netStop read it without the lock,
     * copying it to a local first.
     */
    private LanServer lan;
    /**
     * Bound to the main looper, where every WebView call is made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Forwards LAN server events into the page as calls on window.FazNet, skipped when the page
     * has not defined it. The message text is quoted as a JS string literal, so quotes or newlines
     * in it do not break the expression.
     */
    private final LanServer.Listener lanListener = new LanServer.Listener() {
        @Override public void onOpen(final int id) {
            js("window.FazNet&&FazNet.onOpen(" + id + ")");
        }
        @Override public void onMessage(final int id, final String txt) {
            js("window.FazNet&&FazNet.onMessage(" + id + "," + JSONObject.quote(txt) + ")");
        }
        @Override public void onClose(final int id) {
            js("window.FazNet&&FazNet.onClose(" + id + ")");
        }
    };

    /**
     * The game to open, if the launch named one. A malformed slug is dropped
     * here rather than trusted into a URL.
     */
    private static String startUrl(final Intent intent) {
        final String game = intent == null ? null : intent.getStringExtra(EXTRA_GAME);
        // A null intent or a missing extra gives the plain page. "bluff" gives
        // START_URL?game=bluff, while "Bluff!" gives START_URL.
        return game != null && game.matches("[a-z0-9-]{1,40}")
                ? START_URL + "?game=" + game
                : START_URL;
    }

    @Override protected void onCreate(final Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff090b10);
        // Turns off remote debugging of WebView contents for the whole process.
        WebView.setWebContentsDebuggingEnabled(false);
        web = WebHost.create(this, 0xff090b10, false);
        web.addJavascriptInterface(new Bridge(), "FenvebexNative");
        // Requests to the games host are served from bundled assets; navigation elsewhere is blocked.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                final Uri uri = request.getUrl();
                // Returning null for other hosts lets the WebView fetch them itself.
                return "play.example".equals(uri.getHost()) ? WebHost.serve(getAssets(), uri) : null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning true cancels the navigation, so only links inside the games host load.
                return !"play.example".equals(request.getUrl().getHost());
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WebHost.hideSystemBars(this);
        web.requestFocus();

        web.loadUrl(startUrl(getIntent()));
        // Runs the network call off the main thread. On OK, the page's entitlement sync hook is
        // run through js, which posts it back to the main thread.
        new Thread(() -> {
            if (Ent.refresh(this) == Ent.OK) {
                js("window.SG&&SG.Entitlements&&SG.Entitlements.sync&&SG.Entitlements.sync()");
            }
        }, "FenvebexGamesSync").start();
    }

    /** Reloads when a new launch names a game. */
    @Override protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it.
        setIntent(intent);
        final String game = intent.getStringExtra(EXTRA_GAME);
        // Without a valid game, the current page is left as it is.
        if (game != null && game.matches("[a-z0-9-]{1,40}") && web != null) {
            web.loadUrl(startUrl(intent));
        }
    }

    private void js(final String expr) {
        // Safe to call from any thread. The expression runs later on the main thread, and its
        // result is discarded.
        handler.post(() -> { if (web != null) web.evaluateJavascript(expr, null); });
    }

    @Override public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back is consumed on both down and up, so the system never handles it. Only the up event
        // asks the page. The activity finishes when the page's hook is absent or returns anything
        // other than true.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // The page handles back first; finish unless it reports it did.
                web.evaluateJavascript("(window.fenvebexBack?window.fenvebexBack():false)", value -> {
                    if (!"true".equals(value)) finish();
                });
            }
            return true;
        }
        // Sends D-pad input back to the WebView if focus has moved elsewhere.
        if (!web.hasFocus()) web.requestFocus();
        return super.dispatchKeyEvent(event);
    }

    @Override protected void onResume() {
        super.onResume();
        web.onResume();
        web.evaluateJavascript("window.fenvebexResume&&window.fenvebexResume()", null);
        WebHost.hideSystemBars(this);
    }

    @Override protected void onPause() {
        // The page's pause hook runs before the WebView itself is paused.
        web.evaluateJavascript("window.fenvebexPause&&window.fenvebexPause()", null);
        web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Stops the LAN server and drops queued posts before destroying the WebView, so a pending
        // js call does not reach a destroyed view.
        if (lan != null) lan.stop();
        handler.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    /**
     * WebView calls these methods on a background thread, not the main thread. Anything that
     * touches the window or starts an activity is therefore posted to handler.
     */
    final class Bridge {
        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface public void keepScreenOn(final boolean on) {
            handler.post(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
        @JavascriptInterface public void exit() { handler.post(() -> finish()); }

        /** Private directory for game packs. */
        @JavascriptInterface public String packsDir() {
            return new File(getFilesDir(), "packs").getAbsolutePath();
        }

        /** Cached owned ids as a JSON array; empty when the cache is stale. */
        @JavascriptInterface public String ownedGames() {
            return Ent.ownedIds(GamesActivity.this).toString();
        }

        /** The app's own language. */
        @JavascriptInterface public String appLang() {
            return Ent.ar(GamesActivity.this) ? "ar" : "en";
        }

        /** Games sold through the Store. */
        @JavascriptInterface public String soldGames() {
            return new JSONArray(SOLD).toString();
        }

        /** Opens the Store at a game's product page, or at the games row otherwise. */
        @JavascriptInterface public void openStore(final String game) {
            // A null or invalid slug routes to the games row. For example, "act-it" gives the
            // route "product:act-it".
            handler.post(() -> startActivity(new Intent(GamesActivity.this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_ROUTE,
                            game != null && game.matches("[a-z0-9-]{1,40}")
                                    ? "product:" + game : "games")));
        }

        /**
         * Returns JSON with ok, ip and port. ok is true only with a positive port and a known LAN
         * address; any exception returns {"ok":false}.
         */
        @JavascriptInterface public String netStart() {
            try {
                // Locks on the activity so two concurrent calls create only one server.
                synchronized (GamesActivity.this) {
                    if (lan == null) lan = new LanServer(getAssets(), lanListener);
                }
                final int port = lan.start();
                final String ip = LanServer.lanIp();
                final JSONObject o = new JSONObject();
                o.put("ok", port > 0 && ip != null);
                o.put("ip", ip == null ? JSONObject.NULL : ip);
                o.put("port", port);
                return o.toString();
            } catch (Exception e) {
                return "{\"ok\":false}";
            }
        }
        @JavascriptInterface public void netSend(final String id, final String text) {
            final LanServer l = lan;
            if (l == null || text == null) return;
            // id is a connection number, sent as text, from the ones passed to FazNet.onOpen. A
            // non-numeric id is ignored.
            try { l.send(Integer.parseInt(id), text); } catch (NumberFormatException ignored) {}
        }
        @JavascriptInterface public void netStop() {
            final LanServer l = lan;
            // Stops the server but keeps the instance, so a later netStart calls start on the same
            // object.
            if (l != null) l.stop();
        }
    }
}
