/*
 * Hosts a single-page store UI in a full-screen WebView and links it to native features. Requests
 * to the virtual origin are answered from bundled assets through WebHost, and navigation to any
 * other host is refused. If the main frame fails to load, a built-in offline page replaces it. The
 * page calls the Bridge methods; checks run on their own threads and report back through the
 * page's fenvebexNativeResult, while activity starts and finishes are posted to the main-thread
 * handler. Back keys, new intents and resumes are passed to the page hooks fenvebexBack, fenvebexRoute
 * and fenvebexResume when the page defines them.
 */
package tv.fenvebex.store;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Same key that takeRoute reads and then removes.
     */
    static final String EXTRA_ROUTE = "fenvebex.route";

    // Virtual origin whose requests are served from the bundled assets.
    static final String ORIGIN_HOST = "store.app.example";
    /**
     * First page loaded; because its host is the virtual origin, shouldInterceptRequest answers it
     * from assets instead of the network.
     */
    static final String START_URL = "https://" + ORIGIN_HOST + "/index.html";

    /**
     * Bound to the main looper so that bridge and worker threads can hand UI work, such as
     * startActivity, finish and evaluateJavascript, to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private AssetManager assets;
    private String apiBase;
    private String pendingRoute; // set only by route NAMES, never a URL

    // ─── life cycle ────────────────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assets = getAssets();
        Intent intent = getIntent();
        // Both values are read before the page loads, so apiBase() and startRoute() already hold
        // them when the page boots.
        apiBase = resolveApiBase(intent);
        pendingRoute = takeRoute(intent);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // File and content URLs are off; page assets come only through request interception.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Registered before loadUrl so the interface is present on the first page load.
        web.addJavascriptInterface(new Bridge(), "FenvebexNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView fetch other hosts itself. Virtual-origin
                // requests never reach the network.
                if (!ORIGIN_HOST.equals(u.getHost())) return null; // other hosts load normally
                return WebHost.serve(assets, u);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // navigation to any host other than the virtual origin is blocked
                return !ORIGIN_HOST.equals(req.getUrl().getHost());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Errors on subresources are ignored; only a failed page load replaces the
                // content.
                if (req.isForMainFrame()) showOffline();
            }
        });

        // The WebView fills the root.
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        hideSystemBars();
        web.requestFocus();
        web.loadUrl(START_URL);
    }

    /** Fixed API base baked into the build. */
    private String resolveApiBase(Intent intent) {
        // Ignores the intent and always returns the value from baked().
        return baked();
    }

    private static String baked() {
        return "https://api.app.example";
    }

    // ─── presentation helpers ──────────────────────────────────────────────
    private void showOffline() {
        // The Arabic locale gets right-to-left layout and Arabic text; every other language gets
        // English.
        boolean ar = "ar".equals(Locale.getDefault().getLanguage());
        String page = "<html dir='" + (ar ? "rtl" : "ltr")
                + "'><body style='margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
                + "font-family:sans-serif;background:#fff;color:#101427'><div style='text-align:center'>"
                + "<h1 style='font-size:48px'>" + (ar ? "تعذّر فتح المتجر" : "The store could not open") + "</h1>"
                + "<p style='font-size:26px;color:#5d6275'>"
                + (ar ? "اضغط رجوع ثم افتح التطبيق مرة أخرى." : "Press Back, then open the app again.")
                + "</p></div></body></html>";
        // A null base URL means this page is not on the virtual origin.
        web.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    private void callback(String act, String id, int status) {
        // act and id are escaped with JSONObject.quote. For example, callback("theme", "t1", 0)
        // produces
        // {"act":"theme","id":"t1","status":"<Ent.status(0)>","home":"<HomeButton.status>"}.
        String json = "{\"act\":" + JSONObject.quote(act)
                + ",\"id\":" + JSONObject.quote(id)
                + ",\"status\":\"" + Ent.status(status)
                + "\",\"home\":\"" + HomeButton.status(this) + "\"}";
        // Posted because callers run on worker or bridge threads, and WebView calls belong on the
        // UI thread.
        handler.post(() -> {
            if (web != null) web.evaluateJavascript(
                    "window.fenvebexNativeResult&&fenvebexNativeResult(" + json + ")", null);
        });
    }

    private void showHome(String extra, String id, String op) {
        Intent it = new Intent(this, HomeActivity.class);
        if (extra != null) it.putExtra(extra, id);
        if (op != null) it.putExtra(HomeActivity.EXTRA_WIDGET_OP, op);
        // Posted so that bridge-thread callers never start an activity off the main thread.
        handler.post(() -> startActivity(it));
    }

    private String takeRoute(Intent intent) {
        String r = intent == null ? null : intent.getStringExtra(EXTRA_ROUTE);
        // Removing the extra means a later read of the same intent yields no route.
        if (intent != null) intent.removeExtra(EXTRA_ROUTE);
        if (r == null) return null;
        // String.matches requires the whole string to match. For example, "product:abc-1" passes,
        // while "product:ABC", a slug longer than 40 characters, or any URL returns null.
        return r.matches("(home|library|games|themes|widgets|account|homebutton|product:[a-z0-9-]{1,40})")
                ? r : null;
    }

    private void hideSystemBars() {
        // API 30 and later use WindowInsetsController; older releases fall back to the
        // immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    // ─── input ───────────────────────────────────────────────────────────
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        // Back and Escape are consumed on both key down and key up so the system never handles
        // them, but only key up asks the page.
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                // The callback gets the result as JSON text, so the activity stays open only when
                // fenvebexBack returns boolean true. If the hook is missing, the expression yields
                // false and the activity finishes.
                web.evaluateJavascript("(window.fenvebexBack?window.fenvebexBack():false)", r -> {
                    if (!"true".equals(r)) finish();
                });
            }
            return true;
        }
        // Focus is moved back to the WebView so D-pad keys reach the page.
        if (!web.hasFocus()) web.requestFocus();
        return super.dispatchKeyEvent(e);
    }

    // ─── second launch / warm resume ──────────────────────────────────────
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A warm launch sends its route to the running page instead of updating pendingRoute, so
        // startRoute() keeps returning the route from the first launch.
        String r = takeRoute(intent);
        if (r != null && web != null) {
            web.evaluateJavascript("window.fenvebexRoute&&fenvebexRoute(" + JSONObject.quote(r) + ")", null);
        }
        String b = resolveApiBase(intent);
        // The WebView reloads only when the resolved base differs from the stored one.
        if (!b.equals(apiBase)) { apiBase = b; web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.reload(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Lets the SPA refresh when the activity returns to the foreground.
        web.evaluateJavascript("window.fenvebexResume&&window.fenvebexResume()", null);
        // System bars are hidden again on every resume, not only at creation.
        hideSystemBars();
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops posted activity starts and page callbacks so none of them run after destruction.
        handler.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    // ─── the bridge ────────────────────────────────────────────────────────
    final class Bridge {
        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }

        /** API base the SPA talks to. */
        @JavascriptInterface public String apiBase() { return apiBase; }

        /** Persists the device token handed over by the SPA. */
        @JavascriptInterface public void setDeviceToken(String token) { Ent.setToken(MainActivity.this, token); }

        /** Records the UI language. */
        @JavascriptInterface public void setLang(String code) { Ent.setLang(MainActivity.this, code); }

        /**
         * Route NAME the SPA renders on boot, taken from the launch intent;
         * empty when there is none.
         */
        @JavascriptInterface public String startRoute() { return pendingRoute == null ? "" : pendingRoute; }

        /**
         * Apply a theme. The SPA supplies only an id matching Ent.ID, never a URL.
         */
        @JavascriptInterface
        public void applyTheme(String id) {
            // The id is validated before the thread starts, so malformed ids get no callback at
            // all.
            if (id == null || !Ent.ID.matcher(id).matches()) return;
            new Thread(() -> {
                // The check runs on its own thread, so the bridge call returns at once.
                int s = Ent.check(MainActivity.this, id);
                if (s == 0) Ent.setTheme(MainActivity.this, id); // saved only when the check passed
                // The page is called back with the status whether or not the check passed.
                callback("theme", id, s);
            }, "FenvebexApply").start();
        }

        /** Launch a game in GamesActivity once the check for this id passes. */
        @JavascriptInterface
        public void play(String id) {
            // Same validation and threading as applyTheme; GamesActivity opens only when the
            // status is 0.
            if (id == null || !Ent.ID.matcher(id).matches()) return;
            new Thread(() -> {
                int s = Ent.check(MainActivity.this, id);
                if (s == 0) {
                    handler.post(() -> startActivity(new Intent(MainActivity.this, GamesActivity.class)
                            .putExtra(GamesActivity.EXTRA_GAME, id)));
                }
                callback("game", id, s);
            }, "FenvebexPlay").start();
        }

        /**
         * Add, edit or remove one of the home widgets, then open HomeActivity
         * with the resulting operation. Removing skips the entitlement check.
         */
        @JavascriptInterface
        public void widget(final String id, final String op) {
            // Only these two widget ids are accepted, and op may be any non-null string.
            if (id == null || !(id.equals("football-widgets") || id.equals("weather-clock")) || op == null) return;
            new Thread(() -> {
                // A status of 0 means passed; removal sets it directly without calling Ent.check.
                int s = "remove".equals(op) ? 0 : Ent.check(MainActivity.this, id);
                if (s == 0) {
                    if ("remove".equals(op)) {
                        WidgetSupport.setOnHome(MainActivity.this, id, false);
                        showHome(HomeActivity.EXTRA_WIDGET, id, "removed");
                    } else if ("add".equals(op)) {
                        WidgetSupport.setOnHome(MainActivity.this, id, true);
                        showHome(HomeActivity.EXTRA_WIDGET, id, "added");
                    } else {
                        // Edit puts the widget on home first if it is not there yet.
                        if (!WidgetSupport.isOnHome(MainActivity.this, id)) WidgetSupport.setOnHome(MainActivity.this, id, true);
                        showHome(HomeActivity.EXTRA_WIDGET, id, "edit");
                    }
                }
                // The action name carries the raw op, for example "widget:add", and is sent even
                // when the check failed.
                callback("widget:" + op, id, s);
            }, "FenvebexWidget").start();
        }

        /** Whether a widget is currently on the home screen. */
        @JavascriptInterface public boolean widgetOnHome(String id) { return id != null && WidgetSupport.isOnHome(MainActivity.this, id); }

        /** Opens HomeActivity. */
        @JavascriptInterface public void openHome() { showHome(null, null, null); }

        /** Whether this app is currently the default Android home app. */
        @JavascriptInterface public boolean isDefaultHome() { return HomeButton.isDefaultHome(MainActivity.this); }
        /**
         * Same string that callback puts in the "home" field.
         */
        @JavascriptInterface public String homeStatus() { return HomeButton.status(MainActivity.this); }
        /** whether the user has the home button override switched on */
        @JavascriptInterface public boolean isHomeOverrideOn() { return HomeButton.enabled(MainActivity.this); }

        /**
         * Open Accessibility settings. Returns whether the settings screen
         * could be resolved.
         */
        @JavascriptInterface
        public boolean openAccessibilitySettings() {
            Intent it = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Returns true once the settings screen resolves; a later failure of startActivity is
            // swallowed and not reported.
            if (it.resolveActivity(getPackageManager()) == null) return false;
            handler.post(() -> { try { startActivity(it); } catch (Exception ignored) {} });
            return true;
        }

        /** Open Android's home app selection. */
        @JavascriptInterface
        public boolean setAsHome() {
            // Candidates are tried in order, and the first one that resolves is used.
            Intent[] cands = new Intent[] {
                new Intent(android.provider.Settings.ACTION_HOME_SETTINGS),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            };
            for (Intent c : cands) {
                if (c.resolveActivity(getPackageManager()) != null) {
                    // Only the home-category intent has categories, so only it is wrapped in a
                    // chooser; the home-settings intent is started directly.
                    final Intent x = c.getCategories() != null
                        ? Intent.createChooser(c, null) : c;
                    handler.post(() -> {
                        try { startActivity(x); } catch (Exception ignored) {}
                    });
                    // The return value reports that an intent resolved, not that it launched.
                    return true;
                }
            }
            return false;
        }

        /** Closes the store activity. */
        @JavascriptInterface public void exit() { handler.post(() -> finish()); }

        /** Markers the SPA can query. */
        @JavascriptInterface public boolean merged() { return true; }
        /**
         * Returns the build's version code, not a value read from the package manager.
         */
        @JavascriptInterface public int versionCode() { return BuildConfig.VERSION_CODE; }
    }
}
