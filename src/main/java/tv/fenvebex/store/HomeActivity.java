/*
 * Hosts the launcher home screen: a WebView shows a page whose requests are answered from the
 * app's assets, a JavaScript bridge lets that page read theme, app and widget data and open native
 * screens, and a native fallback layout replaces the page when it cannot be shown. Control runs
 * from onCreate or onNewIntent into load(), which posts a watchdog and loads the start URL;
 * onPageFinished injects HOOKS and flushes scripts queued by js(), and Bridge.ready cancels the
 * watchdog. The launches map is shared state: queryApps rewrites it on each app listing, and
 * appArt and launch act only on packages found in it. Theme state is read and written through Ent,
 * while shownTheme records what was last pushed to the page so onResume re-applies only when the
 * stored theme differs. Intent extras are one-shot directives, stripped from the intent after use.
 */
package tv.fenvebex.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Fenvebex home screen: renders the bundled {@code tv/index.html} themed
 * home in a local WebView.
 *
 * <p>If the page fails to load, its renderer dies, or it does not report
 * ready within {@link #WATCHDOG_MS}, a plain native fallback home is shown
 * with system actions and the launcher app grid.</p>
 */
public class HomeActivity extends Activity {

    static final String TAG = "FenvebexHome";
    /**
     * Base page address; load() appends the lang query and, once, the QA theme, and its host is
     * the one shouldInterceptRequest checks before routing art paths to appArt.
     */
    static final String START = "https://home.skinlytv.invalid/tv/index.html";
    /**
     * handle() only checks that this value is a valid id; the theme it pushes is re-read from
     * Ent.theme, not taken from the extra.
     */
    static final String EXTRA_APPLIED = "fenvebex.applied"; // theme id to apply live
    /**
     * Visual QA: one theme id to render for the next page load only. Only
     * ids matching Ent.ID are accepted.
     */
    static final String EXTRA_TEST_THEME = "fenvebex.testTheme";
    /**
     * Visual QA: switch to the native fallback home immediately, exercising
     * the real fallback path.
     */
    static final String EXTRA_TEST_FALLBACK = "fenvebex.testFallback";
    /**
     * Only the value "allapps" has an effect in handle().
     */
    static final String EXTRA_VIEW = "fenvebex.view";     // open this page section afterwards
    /**
     * Must arrive together with EXTRA_WIDGET_OP; for "edit", the value "football-widgets" opens
     * the page's sports menu and any other value opens the weather menu.
     */
    static final String EXTRA_WIDGET = "fenvebex.widget";   // widget provider that launched us
    static final String EXTRA_WIDGET_OP = "fenvebex.widgetOp"; // "added" | "removed" | "edit"

    /** How long the page has to report ready before the native fallback
     *  home is shown. */
    static final long WATCHDOG_MS = 12_000;

    /** A resolved leanback app: its launch intent plus display label. */
    static final class App {
        /**
         * pkg is the key into launches and into the /__fenvebex/ art paths; label is what the
         * fallback grid shows and sorts by.
         */
        final String pkg, label;
        /**
         * True when the activity or its application declares a banner; apps() adds a banner path
         * only then.
         */
        final boolean banner;
        /**
         * Kept so the fallback grid can load the icon of this exact resolved component.
         */
        final ResolveInfo ri;
        /**
         * Explicit component intent, the same object that queryApps stores in the launches map.
         */
        final Intent launch;
        App(String pkg, String label, boolean banner,
            ResolveInfo ri, Intent launch) {
            this.pkg = pkg; this.label = label; this.banner = banner;
            this.ri = ri; this.launch = launch;
        }
    }

    /** Settings packages, kept out of the app list (settings open through
     *  the Settings action instead). */
    static final String[] SETTINGS_PKGS = {
        "com.android.tv.settings",        // Android TV settings
        "com.android.settings",           // AOSP/Android settings
    };

    /** Id fragments marking factory, setup, test, demo and provisioning
     *  launchers; matched anywhere in "package/class|label", lower-cased. */
    static final Pattern JUNK = Pattern.compile(
        "factory|setupwizard|setup_wizard|setup\\.wizard|tvsetup|tv_setup"
        + "|testmenu|test_menu|factorytest|hiddenmenu|hidden_menu|servicemenu|service_menu"
        + "|engineermode|engineer_mode|engmode|wspkdemo|storedemo|retaildemo|demomode"
        + "|demo_mode|burnin|burn_in|agingtest|aging_test|\\boobe\\b|provision|testharness");

    /** Factory/setup/demo launcher packages that are always hidden. */
    static final String[] JUNK_PKGS = {
        "com.homwee.factory",            // factory menu
        "com.mediatek.wwtv.setupwizard", // MediaTek setup wizard
        "com.mediatek.wspkdemo",         // MediaTek store-demo launcher
        "com.google.android.tungsten.setupwraith", // Google first-run setup
        "com.android.provision",         // device provisioning
        "com.google.android.tvsetup",    // TV setup onboarding
    };

    /**
     * Null after destroyWeb(); load() recreates it through createWeb().
     */
    private WebView web;
    /**
     * Holds the WebView at index 0 and, while shown, the fallback layout on top of it.
     */
    private FrameLayout root;
    /** Fallback home; its tag records the reason it was shown. NULL while
     *  the themed page shows. */
    private View fallback;
    /**
     * Main-looper handler: bridge methods and the FenvebexRevalidate and FenvebexChoose threads post
     * here so view and WebView calls run on the UI thread; the watchdog is scheduled on it too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Launch intents of the apps last handed out, keyed by package. */
    private final Map<String, Intent> launches =
        Collections.synchronizedMap(new LinkedHashMap<>());
    /** Scripts queued before the page has finished loading. */
    private final List<String> pending = new ArrayList<>();
    /**
     * Set by onPageFinished, unlike pageReady, which only the page's own ready() call sets; js()
     * queues scripts while this is false.
     */
    private boolean ready; // current page has finished loading
    /**
     * Written on the main thread and on background threads alike; onResume compares Ent.theme
     * against it to decide between a re-apply and a prefs refresh.
     */
    private String shownTheme;
    /**
     * Either "ar" or "en"; onResume and onNewIntent compare the current language against it to
     * decide on a reload.
     */
    private String loadedLang;
    private String testTheme;   // visual-QA override for the next load

    /**
     * Null until catalog() first runs; stays an empty array if the asset could not be read.
     */
    private JSONArray catalog;     // home/catalog.json

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new FrameLayout(this);
        root.setBackgroundColor(WebHost.dark());
        setContentView(root);
        // Called again in onResume, since system bars can come back after another activity was in
        // front.
        WebHost.hideSystemBars(this);
        testTheme = testTheme(getIntent());
        createWeb();
        // js() posts, and by the time the post runs load() has set ready to false, so every script
        // queued here waits in pending until onPageFinished.
        handle(getIntent());
        // This branch never calls load(), so no watchdog is posted and the WebView stays empty
        // behind the fallback.
        if (getIntent() != null
            && getIntent().getBooleanExtra(EXTRA_TEST_FALLBACK, false)) {
            // QA: show the genuine fallback home.
            showFallback("test");
        } else {
            load();
        }
    }

    /**
     * Reads the QA theme extra and strips it from the intent so the same intent does not trigger
     * it again; an id that fails Ent.ID is dropped, while a valid one first starts
     * QuickPanel.preview and is then returned.
     */
    private static String testTheme(Intent i) {
        String id = i == null ? null : i.getStringExtra(EXTRA_TEST_THEME);
        if (i != null) i.removeExtra(EXTRA_TEST_THEME);
        // Prepare a preview of the requested theme when the id is valid.
        if (id != null && Ent.ID.matcher(id).matches()) {
            QuickPanel.preview(id);
        }
        return id != null && Ent.ID.matcher(id).matches() ? id : null;
    }

    private void createWeb() {
        // A static setting, so it turns off remote inspection for every WebView in the process,
        // not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
        web = WebHost.create(this, WebHost.dark(), false);
        // The name the page scripts and HOOKS call, as FenvebexNative.store() or
        // FenvebexNative.playGame('').
        web.addJavascriptInterface(new Bridge(), "FenvebexNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest req) {
                Uri u = req.getUrl();
                // Art paths on the page host are generated from installed apps by appArt; every
                // other request, on any host, is answered by WebHost.serve from the assets.
                if ("home.skinlytv.invalid".equals(u.getHost())
                    && u.getPath() != null && u.getPath().startsWith("/__fenvebex/")) {
                    return appArt(u.getPath());
                }
                return WebHost.serve(getAssets(), u);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on each finished load, so HOOKS is injected into every new page; its
                // __fenvebexHooks guard turns a second injection into the same page into a no-op.
                ready = true;
                web.evaluateJavascript(HOOKS, null);
                // Queued scripts run in the order js() received them and are then cleared so the
                // next page does not replay them.
                for (String s : pending) web.evaluateJavascript(s, null);
                pending.clear();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest req) {
                // Returning true cancels every navigation the page starts, so the WebView only
                // shows pages loaded through load().
                return true; // fully local page
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                    WebResourceError err) {
                // Main-frame load failure → the native fallback.
                if (req.isForMainFrame()) {
                    handler.post(() -> showFallback("load error"));
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                Log.w(TAG, "render process gone");
                handler.post(() -> {
                    // The dead WebView is torn down first so web is null, which makes the next
                    // onResume or the retry action build a fresh one through load().
                    destroyWeb();
                    showFallback("renderer gone");
                });
                // Returning false here would make the platform end the app's process along with
                // the renderer.
                return true; // the app survives; the WebView is recreated on the next load
            }
        });
        // Index 0 keeps it under the fallback layout, which showFallback adds later.
        root.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        web.requestFocus();
    }

    /**
     * Removes the interface, detaches and destroys the view, swallowing errors from a dying
     * WebView, then clears web and both ready flags so js() drops scripts and load() knows to
     * rebuild.
     */
    private void destroyWeb() {
        if (web == null) return;
        try {
            web.removeJavascriptInterface("FenvebexNative");
            root.removeView(web);
            web.destroy();
        } catch (Exception ignored) {
        }
        web = null;
        ready = false;
        pageReady = false;
    }

    /** (Re)loads the themed page in the current language; the watchdog
     *  switches to the fallback home if the page never reports ready. */
    private void load() {
        // Covers the cases where destroyWeb() ran after a renderer crash.
        if (web == null) createWeb();
        ready = false;
        pageReady = false;
        // Language is fixed per load; for example, with Ent.ar true the URL gets "?lang=ar" and
        // loadedLang becomes "ar".
        loadedLang = Ent.ar(this) ? "ar" : "en";
        shownTheme = Ent.theme(this);
        String url = START + "?lang=" + loadedLang;
        // With a QA id set, the URL gets "&testTheme=" plus the id after the lang query, and the
        // field is cleared so the next load is normal again.
        if (testTheme != null) { // consumed once
            url += "&testTheme=" + testTheme;
            testTheme = null;
        }
        // Removing before posting keeps at most one watchdog pending; it fires
        // showFallback("timeout") after WATCHDOG_MS (12 seconds) unless Bridge.ready or pageFailed
        // removes it first.
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, WATCHDOG_MS);
        web.loadUrl(url);
    }

    /**
     * Callable from any thread, because the whole decision is posted to the main thread: no
     * WebView means the script is dropped, a finished page runs it now, and otherwise it waits in
     * pending for onPageFinished.
     */
    private void js(String script) {
        handler.post(() -> {
            if (web == null) return;
            if (ready) web.evaluateJavascript(script, null);
            else pending.add(script);
        });
    }

    /** Message shown inside the themed page; native toast if the page
     *  is gone or the fallback shows. */
    private void toast(String msg) {
        // In fallback mode the WebView is hidden, so a page message would never be seen; a native
        // long toast is used instead.
        if (fallback != null || web == null) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        // JSONObject.quote turns the message into a quoted, escaped JavaScript string literal; the
        // 700 ms delay and the fenvebexMessage guard give the page time to define its message
        // handler.
        js("setTimeout(function(){window.fenvebexMessage&&fenvebexMessage("
            + JSONObject.quote(msg) + ")},700)");
    }

    /** One-shot directives carried by launch intents; each is removed once
     *  consumed so it does not re-apply later. */
    private void handle(Intent intent) {
        // Reads up to three independent directives from one intent: an applied theme, a widget
        // change, and a view to open.
        if (intent == null) return;
        String applied = intent.getStringExtra(EXTRA_APPLIED);
        if (applied != null && Ent.ID.matcher(applied).matches()) {
            shownTheme = Ent.theme(this); // suppress onResume double-apply
            js("window.fenvebexApply&&fenvebexApply(" + themeJson(shownTheme) + ")");
            toast(Ent.msg(this, "applied"));
        }
        String widget = intent.getStringExtra(EXTRA_WIDGET);
        String op = intent.getStringExtra(EXTRA_WIDGET_OP);
        if (widget != null && op != null) {
            // Refresh the page's widgets so they reflect the change.
            js("window.fenvebexPrefs&&fenvebexPrefs()");
            // Each op other than "edit" only shows a toast after the prefs refresh that was queued
            // above.
            if ("added".equals(op)) toast(Ent.msg(this, "widgetAdded"));
            else if ("removed".equals(op)) toast(Ent.msg(this, "widgetRemoved"));
            else if ("edit".equals(op)) {
                // Open the widget's menu in the page once it has had time to
                // load; otherwise click the first widget element.
                js("setTimeout(function(){if(window.FenvebexWidgetMenu)FenvebexWidgetMenu"
                    + ".open('" + ("football-widgets".equals(widget) ? "sports" : "weather")
                    + "');else{var h=document.querySelector('.fbw-engine-host');"
                    + "var e=h&&h.firstElementChild;if(e)e.click()}},1200)");
            }
        }
        // The script clicks the allapps action after 250 ms and, once per page (flag
        // __fenvebexKeepView), wraps fenvebexPrefs and fenvebexApps so that if the view was allapps
        // before a call, it clicks that action again after the call returns.
        if ("allapps".equals(intent.getStringExtra(EXTRA_VIEW))) {
            // Open the page's All-apps section and re-open it whenever a later
            // prefs/apps push moves the page off that view.
            js("(function(){var go=function(){var b="
                + "document.querySelector('[data-action=\\\"allapps\\\"]');if(b)b.click()};"
                + "if(!window.__fenvebexKeepView){window.__fenvebexKeepView=1;"
                + "['fenvebexPrefs','fenvebexApps'].forEach(function(n){var f=window[n];"
                + "if(typeof f!=='function')return;window[n]=function(){"
                + "var c=document.querySelector('.tv-canvas[data-view]'),v=c&&c.dataset.view,"
                + "r=f.apply(this,arguments);if(v==='allapps')go();return r}})}"
                + "setTimeout(go,250)})()");
        }
        // Removed whether or not they were acted on, so a later getIntent() or re-delivery does
        // not repeat them.
        intent.removeExtra(EXTRA_VIEW);
        intent.removeExtra(EXTRA_APPLIED);
        intent.removeExtra(EXTRA_WIDGET);
        intent.removeExtra(EXTRA_WIDGET_OP);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The order matters: the QA extras are stripped and acted on first, and both QA branches
        // return before handle(), so a QA intent's other directives are not processed.
        super.onNewIntent(intent);
        HomeButton.shown();
        // Keep the newest intent so launchedAsHome() sees the current launch.
        setIntent(intent);
        String theme = testTheme(intent);
        if (intent.getBooleanExtra(EXTRA_TEST_FALLBACK, false)) {
            intent.removeExtra(EXTRA_TEST_FALLBACK);
            showFallback("test");
            return;
        }
        if (theme != null) { // QA re-render with the requested theme
            testTheme = theme;
            load();
            return;
        }
        // Reload if the language changed since the page was loaded.
        if (web != null
            && !(Ent.ar(this) ? "ar" : "en").equals(loadedLang)) load();
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HomeButton.shown();
        // Paired with onPause, which clears it, so the flag is true only while this screen is in
        // front.
        HomeButton.homeResumed = true;
        WebHost.hideSystemBars(this);
        // In fallback mode the WebView is left alone; only the app grid and the entitlement check
        // are refreshed.
        if (fallback != null) {
            // Fallback mode: refresh the app grid in the current language.
            refreshFallback();
            revalidate();
            return;
        }
        // The WebView was destroyed, by a renderer crash for example; load() rebuilds it and
        // restarts the watchdog.
        if (web == null) {
            load();
            return;
        }
        // Resumes the WebView that onPause paused.
        web.onResume();
        // The page bakes its language into the URL: reload on a change.
        if (!(Ent.ar(this) ? "ar" : "en").equals(loadedLang)) {
            load();
            return;
        }
        // Re-push data (store visits may have changed entitlements or apps).
        if (ready) {
            // apps() also rewrites the launches map, so launch and art requests afterwards match
            // the apps installed now.
            web.evaluateJavascript(
                "window.fenvebexApps&&fenvebexApps(" + apps() + ")", null);
            String now = Ent.theme(this);
            if (!now.equals(shownTheme)) {
                shownTheme = now;
                web.evaluateJavascript(
                    "window.fenvebexApply&&fenvebexApply(" + themeJson(now) + ")", null);
            } else {
                // Let the page re-read widget preferences.
                web.evaluateJavascript("window.fenvebexPrefs&&fenvebexPrefs()", null);
            }
        }
        // Runs on every resume, in fallback mode as well as with the page showing.
        revalidate();
    }

    /** Background entitlement revalidation. Falls back to the default theme
     *  when the refresh reports status 3, or status 0 while the active theme
     *  is missing from the cached entitlements; otherwise a status 0 just
     *  refreshes the page's widget preferences. */
    private void revalidate() {
        // The active theme is captured on the main thread before the thread starts, so the check
        // below is made against the theme at the time of resume.
        final String active = Ent.theme(this);
        new Thread(() -> {
            int check = Ent.refresh(this);
            // Ent.refresh runs on this background thread; for example, with active theme "x", a
            // result of 3 resets to paper-sky, a 0 with "x" missing from the cache also resets, a
            // 0 with "x" cached only refreshes prefs, and any other result does nothing; paper-sky
            // itself is never reset.
            if (!"paper-sky".equals(active)
                && (check == 3
                    || (check == 0 && !Ent.cached(this).contains(active)))) {
                Ent.setTheme(this, "paper-sky");
                // Recording the reset theme here keeps the next onResume from applying it a second
                // time.
                shownTheme = "paper-sky";
                js("window.fenvebexApply&&fenvebexApply(" + themeJson("paper-sky") + ")");
            } else if (check == 0) {
                js("window.fenvebexPrefs&&fenvebexPrefs()");
            }
        }, "FenvebexRevalidate").start();
    }

    @Override
    protected void onPause() {
        HomeButton.homeResumed = false;
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the watchdog and any posted runnables so none of them touch views after
        // destruction, then tears down the WebView.
        handler.removeCallbacksAndMessages(null);
        destroyWeb();
        super.onDestroy();
    }

    /** True only when this activity was launched with the HOME category. */
    private boolean launchedAsHome() {
        // Relies on onNewIntent calling setIntent, so the categories checked are those of the
        // latest launch.
        Intent i = getIntent();
        return i != null && i.getCategories() != null
            && i.getCategories().contains(Intent.CATEGORY_HOME);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // BACK and ESCAPE are always consumed, on both key down and key up, but acted on only at
        // key up, so one press triggers one step.
        if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_ESCAPE) {
            // The page handles back-navigation first (dialogs, sub-views).
            // Only when it declines does BACK finish this activity, and never
            // when running as the launcher.
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (fallback == null && web != null) {
                    // The callback receives the script's result as a string; only "true" means the
                    // page handled it, and any other result finishes the activity unless it was
                    // launched as the home screen.
                    web.evaluateJavascript(BACK_LADDER, v -> {
                        if (!"true".equals(v) && !launchedAsHome()) finish();
                    });
                } else if (!launchedAsHome()) {
                    finish();
                }
            }
            return true;
        }
        // Runs for every other key while the page shows, so focus lost to another view comes back
        // before the key is delivered.
        if (fallback == null && web != null && !web.hasFocus()) {
            // Keep key input on the page.
            web.requestFocus();
        }
        return super.dispatchKeyEvent(e);
    }
    /**
     * Installed once per page (flag __fenvebexHooks): a capturing click listener on the document
     * catches store and games elements, matched by data-app or data-view, before the page's own
     * handlers, cancels the click and sends store to FenvebexNative.store() and games to
     * FenvebexNative.playGame(''); after wrapping refresh it calls fenvebexPrefs once so the widgets
     * are refreshed through the wrapper.
     */
    private static final String HOOKS = "(function(){if(window.__fenvebexHooks)return;"
        + "window.__fenvebexHooks=1;"
        + "document.addEventListener('click',function(e){"
        + "var b=e.target&&e.target.closest&&e.target.closest("
        + "'[data-app=\"store\"],[data-app=\"games\"],[data-view=\"store\"],[data-view=\"games\"]');"
        + "if(!b)return;e.preventDefault();e.stopImmediatePropagation();"
        + "if((b.dataset.app||b.dataset.view)==='store')FenvebexNative.store();"
        + "else FenvebexNative.playGame('');},true);"
        // Installed once per page: after every widgets refresh, re-attach the
        // widget engine host if the refresh detached it, and keep Enter inside
        // a widget dialog from propagating further.
        + "var W=window.FenvebexWidgets;if(W&&!W.__fbwKeep){W.__fbwKeep=1;"
        + "var r=W.refresh;W.refresh=async function(){var row=document.getElementById('home-widgets'),"
        + "h=row&&row.querySelector(':scope>.fbw-engine-host'),out=await r.apply(this,arguments);"
        + "if(h&&!h.isConnected){var n=document.getElementById('home-widgets');"
        + "if(n)n.prepend(h)}return out};window.fenvebexPrefs&&fenvebexPrefs()}"
        + "window.addEventListener('keydown',function(e){"
        + "if(e.key==='Enter'&&e.target&&e.target.closest&&"
        + "e.target.closest('.fbw-dialog'))e.stopPropagation()},true)})()";

    /** Lazily loads the bundled theme catalog. */
    private synchronized JSONArray catalog() {
        if (catalog == null) {
            try {
                catalog = new JSONArray(new String(
                    WebHost.read(getAssets().open("home/catalog.json")),
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                catalog = new JSONArray();
            }
        }
        return catalog;
    }

    /** The catalog entry for an id (fallback: the default record). */
    String themeJson(String id) {
        // A single pass returns the first entry whose id matches and remembers the paper-sky entry
        // on the way; with no match the paper-sky entry is returned, or, if the catalog lacks it
        // (an empty catalog, say), a minimal object holding only that id.
        JSONArray a = catalog();
        JSONObject def = null;
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (t == null) continue;
            if (id.equals(t.optString("id"))) return t.toString();
            if ("paper-sky".equals(t.optString("id"))) def = t;
        }
        return def != null ? def.toString() : "{\"id\":\"paper-sky\"}";
    }

    /**
     * The exact package lists are checked first, then the pattern over "package/class|label" in
     * lower case; for example, a class ending in SetupWizardActivity matches "setupwizard", while
     * a label "Setup Wizard" does not, because the space fits none of the alternatives.
     */
    static boolean isJunk(String pkg, String cls, String label) {
        for (String p : JUNK_PKGS) if (p.equals(pkg)) return true;
        for (String p : SETTINGS_PKGS) if (p.equals(pkg)) return true;
        return JUNK.matcher(
            (pkg + "/" + cls + "|" + label).toLowerCase(Locale.ROOT)).find();
    }

    /** The leanback launcher apps, one entry per package (the first
        component found), excluding this app and junk entries. When a map is
        given, it is replaced with the launch intents of the returned apps. */
    static List<App> queryApps(Context ctx, Map<String, Intent> launches) {
        // Static and context-based so it can be used without this activity; passing a null map
        // leaves every launch map untouched.
        PackageManager pm = ctx.getPackageManager();
        Map<String, Intent> seen = new LinkedHashMap<>();
        List<App> out = new ArrayList<>();
        Intent q = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        for (ResolveInfo ri
            : pm.queryIntentActivities(q, 0)) {
            // Skipped entries are not recorded in seen, so a junk first component does not hide a
            // later component of the same package.
            if (ri.activityInfo == null) continue;
            String pkg = ri.activityInfo.packageName;
            // Our own package is never listed, and only the first kept component of each package
            // is used.
            if (pkg.equals(ctx.getPackageName()) || seen.containsKey(pkg))
                continue;
            String name;
            // A label that fails to load or is blank becomes the package name, so every App label
            // is non-empty.
            try { name = String.valueOf(ri.loadLabel(pm)).trim(); }
            catch (Exception e) { name = pkg; }
            if (name.isEmpty()) name = pkg;
            if (isJunk(pkg, ri.activityInfo.name, name)) continue;
            // An explicit component intent; NEW_TASK lets it start from a non-activity context,
            // and RESET_TASK_IF_NEEDED brings an existing task back to its root.
            Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setComponent(new ComponentName(pkg,
                    ri.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            seen.put(pkg, launch);
            // A banner on either the activity or its application counts.
            boolean banner = ri.activityInfo.banner != 0
                || ri.activityInfo.applicationInfo.banner != 0;
            out.add(new App(pkg, name, banner, ri, launch));
        }
        // The lock is the synchronized map's own monitor, which its get() calls also take, so
        // readers never see the map half cleared.
        if (launches != null) synchronized (launches) {
            launches.clear();
            launches.putAll(seen);
        }
        return out;
    }

    /** The launcher apps, in platform order; also refreshes the launch map
     *  that launch() and appArt() accept packages from. */
    private List<App> appList() { return queryApps(this, launches); }

    /**
     * Builds the JSON array the page receives from fenvebexApps and getApps; an app whose object
     * fails to build is left out rather than failing the whole list.
     */
    private String apps() {
        JSONArray a = new JSONArray();
        for (App r : appList()) {
            try {
                JSONObject o = new JSONObject();
                o.put("package", r.pkg).put("label", r.label);
                // A few package-name fragments get fixed glyphs, and any other app gets its
                // label's first character in upper case, e.g. "music" gives "M"; the label is
                // never empty here because queryApps substitutes the package name.
                o.put("symbol", r.pkg.contains("youtube") ? "▶"
                    : r.pkg.contains("netflix") ? "N"
                    : r.pkg.contains("spotify") ? "♫"
                    : r.pkg.contains("settings") ? "⚙"
                    : r.label.substring(0, 1).toUpperCase(Locale.ROOT));
                // Icons and banners are served by appArt() through the
                // intercepted /__fenvebex/ paths.
                o.put("icon", "/__fenvebex/icon/" + r.pkg + ".png");
                // The icon path is always set, while the banner path is only set when App.banner
                // is true, matching what appArt can draw.
                if (r.banner) o.put("banner", "/__fenvebex/banner/" + r.pkg + ".png");
                a.put(o);
            } catch (Exception ignored) {
            }
        }
        return a.toString();
    }

    /**
     * Turns an art path into a PNG drawn from the registered component's icon or banner; paths
     * outside ART, packages not in launches, a missing drawable or any error give
     * WebHost.notFound().
     */
    private WebResourceResponse appArt(String path) {
        Matcher m = ART.matcher(path);
        if (!m.matches()) return WebHost.notFound();
        // For example, "/__fenvebex/banner/com.example.app.png" yields the kind "banner" and the
        // package "com.example.app".
        String kind = m.group(1), pkg = m.group(2);
        // Only packages we handed out are served (the launch map is that set).
        Intent reg = launches.get(pkg);
        if (reg == null || reg.getComponent() == null) return WebHost.notFound();
        try {
            PackageManager pm = getPackageManager();
            ActivityInfo ai
                = pm.getActivityInfo(reg.getComponent(), 0);
            Drawable d;
            int w, h;
            if ("banner".equals(kind)) {  // activity banner, else application banner
                d = ai.loadBanner(pm);
                if (d == null) d = ai.applicationInfo.loadBanner(pm);
                // Banners are drawn at 320x180, a 16:9 frame; icons below are drawn square at
                // 128x128.
                w = 320; h = 180;
            } else {
                d = ai.loadIcon(pm);
                w = 128; h = 128;
            }
            if (d == null) return WebHost.notFound();
            Bitmap bmp = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
            // The drawable is stretched to the full bitmap; PNG is lossless, so the quality value
            // of 100 has no effect on the output.
            d.setBounds(0, 0, w, h);
            d.draw(new Canvas(bmp));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            bmp.recycle();
            Map<String, String> headers = new HashMap<>();
            // Lets the page cache each image for an hour instead of re-requesting it on every
            // render.
            headers.put("Cache-Control", "max-age=3600");
            return new WebResourceResponse("image/png", null, 200, "OK", headers,
                new ByteArrayInputStream(out.toByteArray()));
        } catch (Exception e) {
            return WebHost.notFound();
        }
    }

    /** Paths whose PNGs are generated from app icons and banners. */
    private static final Pattern ART
        = Pattern.compile("^/__fenvebex/(icon|banner)/([A-Za-z0-9_.]{1,200})\\.png$");

    /**
     * Only packages in the latest launch map can start; an unknown package or a failed start shows
     * the "noApp" message.
     */
    private void launch(String pkg) {
        Intent it = launches.get(pkg);
        if (it == null) { toast(Ent.msg(this, "noApp")); return; }
        try { startActivity(it); }
        catch (Exception e) { toast(Ent.msg(this, "noApp")); }
    }

    /**
     * The routes passed here are "home", "account", "library" and "product:" plus an id.
     */
    private void openStore(String route) {
        startActivity(new Intent(this, MainActivity.class)
            .putExtra(MainActivity.EXTRA_ROUTE, route));
    }

    private void openSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            toast(Ent.msg(this, "noSettings"));
        }
    }

    /** Picker of the TV's passthrough inputs plus an input-settings entry;
        with no passthrough inputs, input settings open directly. A chosen
        input opens its passthrough channel. */
    private void openInputs() {
        // Inputs that fail isPassthroughInput are left out; any error while listing inputs leaves
        // the list empty, which leads straight to input settings.
        final boolean ar = Ent.ar(this);
        final List<TvInputInfo> choices = new ArrayList<>();
        try {
            TvInputManager tim = (TvInputManager)
                getSystemService(Context.TV_INPUT_SERVICE);
            if (tim != null) for (TvInputInfo in
                : tim.getTvInputList()) {
                if (in.isPassthroughInput()) choices.add(in);
            }
        } catch (Exception ignored) { // input subsystem unavailable → settings
        }
        if (choices.isEmpty()) { openInputSettings(); return; }
        List<CharSequence> labels = new ArrayList<>();
        for (TvInputInfo in : choices) {
            CharSequence l = null;
            try { l = in.loadLabel(this); } catch (Exception ignored) {
            }
            // An input with no usable label is shown by its input id.
            labels.add(l == null || l.length() == 0 ? in.getId() : l);
        }
        labels.add(ar ? "إعدادات المداخل" : "Input settings");
        new AlertDialog.Builder(this)
            .setTitle(ar ? "المداخل" : "Inputs")
            .setItems(labels.toArray(new CharSequence[0]), (d, which) -> {
                // The settings entry is the last item, so its index equals the number of inputs;
                // with two inputs, items 0 and 1 tune inputs and item 2 opens settings.
                if (which >= choices.size()) { openInputSettings(); return; }
                // Builds the platform channel URI for that passthrough input and views it; a
                // failed start falls back to input settings.
                Uri uri = TvContract.buildChannelUriForPassthroughInput(
                    choices.get(which).getId());
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception e) { openInputSettings(); }
            }).show();
    }

    /** Platform input setup, with general Settings as the next choice; a
        failed launch falls through to the next one. */
    private void openInputSettings() {
        // Only ActivityNotFoundException and SecurityException move on to the next intent; the
        // message is shown only after both have failed.
        for (Intent it : new Intent[] {
            new Intent("android.media.tv.action.SETUP_INPUTS"),
            new Intent(Settings.ACTION_SETTINGS) }) {
            try { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return; }
            catch (ActivityNotFoundException
                | SecurityException e) { // try the next one
            }
        }
        toast(Ent.msg(this, "noSettings"));
    }

    /**
     * Page-side back handling, in order: a dialog closed by fenvebexDialogClose, then an open widget
     * dialog closed through FenvebexFootball, then any view other than home left by sending Escape
     * to the screen element; each returns true, and false means nothing was handled.
     */
    private static final String BACK_LADDER =
        "(function(){if(window.fenvebexDialogClose&&fenvebexDialogClose())return true;"
        + "if(document.querySelector('.fbw-dialog')){"
        + "window.FenvebexFootball&&FenvebexFootball.closeDialog();return true}"
        + "var c=document.querySelector('.tv-canvas[data-view]'),"
        + "s=document.getElementById('screen');"
        + "if(c&&s&&c.dataset.view!=='home'){"
        + "s.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));"
        + "return true}return false})()";

    /** Set when the page reports ready; cleared on every (re)load. */
    private boolean pageReady;
    /**
     * Kept in a field so removeCallbacks can find the same instance that load() posted.
     */
    private final Runnable watchdog = () -> showFallback("timeout");

    /** Native fallback home, shown on a main-frame load error, a renderer
     *  crash, a page that does not report ready in time, or the QA intent.
     *  Offers system actions and the app grid, laid out for the current
     *  language (RTL for Arabic). */
    private void showFallback(String reason) {
        // Any path that shows the fallback cancels the watchdog; if a fallback is already up, only
        // its grid is refreshed and the first reason stays in its tag.
        handler.removeCallbacks(watchdog);
        if (fallback != null) { refreshFallback(); return; }
        Log.w(TAG, "showing native fallback: " + reason);
        boolean ar = Ent.ar(this);
        // muted is white at alpha 0x99, 153 of 255, about 60% opaque.
        int fg = 0xFFFFFFFF, muted = 0x99FFFFFF, dark = WebHost.dark();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(dark);
        // RTL makes the action row and the grid run right to left for Arabic.
        col.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL
            : View.LAYOUT_DIRECTION_LTR);
        // Values are in dp; at a density of 2.0, dp(40) becomes 80 pixels.
        int pad = dp(40);
        col.setPadding(pad, dp(28), pad, dp(16));

        TextView title = new TextView(this);
        title.setText(ar ? "سكينلي · الشاشة الرئيسية" : "Fenvebex · Home screen");
        title.setTextColor(fg);
        title.setTextSize(26);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);

        // DPAD-reachable system actions first, then apps.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(10), 0, dp(10));
        // Both language tables share the same ids in a[0]; only the labels differ, and the id
        // travels in the button tag to fallbackAction.
        String[][] bar = ar
            ? new String[][]{{"settings", "الإعدادات"}, {"inputs", "المداخل"},
                {"store", "المتجر"}, {"account", "الحساب"},
                {"retry", "إعادة المحاولة"}}
            : new String[][]{{"settings", "Settings"}, {"inputs", "Inputs"},
                {"store", "Store"}, {"account", "Account"},
                {"retry", "Try the themed home again"}};
        for (String[] a : bar) {
            Button b = new Button(this);
            b.setText(a[1]);
            b.setAllCaps(false);
            b.setTextSize(18);
            b.setTag(a[0]);
            b.setOnClickListener(v -> fallbackAction((String) v.getTag()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            // A margin on the end side, so the gap follows the layout direction.
            lp.setMarginEnd(dp(10));
            row.addView(b, lp);
        }
        // Lets the five buttons scroll sideways when they do not fit the width.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        col.addView(scroll);

        GridView grid = new GridView(this);
        grid.setNumColumns(6);
        grid.setVerticalSpacing(dp(10));
        grid.setHorizontalSpacing(dp(10));
        grid.setSelector(new ColorDrawable(0x55FFFFFF));
        grid.setDrawSelectorOnTop(false);
        // refreshFallback finds the grid by this tag.
        grid.setTag("grid");
        // The item is the App returned by the adapter's getItem, launched by package through the
        // launch map that refreshFallback has just rebuilt.
        grid.setOnItemClickListener((p, v, i, id) ->
            launch(((App) p.getItemAtPosition(i)).pkg));
        // Zero height with weight 1 gives the grid all the space left between the action row and
        // the hint.
        col.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView hint = new TextView(this);
        hint.setTextColor(muted);
        hint.setTextSize(13);
        // The hint ends with the reason passed in, e.g. "timeout" or "load error".
        hint.setText((ar
            ? "\u062a\u0639\u0630\u0651\u0631 \u0639\u0631\u0636 \u0627\u0644\u062b\u064a\u0645\u060c \u0647\u0630\u0647 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u0628\u0633\u064a\u0637\u0629 \u0628\u062f\u064a\u0644 \u0645\u0624\u0642\u062a. "
            : "The theme could not be shown; this plain screen is the "
              + "fallback. ") + reason);
        col.addView(hint);

        fallback = col;
        // Bridge.ready reads this tag to decide whether a late ready report may dismiss the
        // fallback.
        col.setTag(reason);
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden rather than destroyed, so the retry action can show the same WebView again.
        if (web != null) web.setVisibility(View.GONE);
        refreshFallback(); // fill the grid before focusing the first action
        row.getChildAt(0).requestFocus();
    }

    /** (Re)populates the fallback home's app grid, sorted by label for the
     *  current language. A no-op outside fallback mode. */
    private void refreshFallback() {
        // Installs a new adapter on each call, re-querying the apps and rebuilding the launch map
        // along the way.
        if (fallback == null) return;
        GridView grid = fallback.findViewWithTag("grid");
        if (grid == null) return;
        List<App> list = appList();
        // Collator orders labels by the rules of the chosen language rather than by raw character
        // codes.
        Collator c = Collator.getInstance(Ent.ar(this)
            ? new Locale("ar") : Locale.ENGLISH);
        Collections.sort(list, (a, b) -> c.compare(a.label, b.label));
        PackageManager pm = getPackageManager();
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return list.size(); }
            public Object getItem(int i) { return list.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup p) {
                LinearLayout cell;
                // Recycled cells are reused as they are; both branches keep the icon at child 0
                // and the name at child 1, which the two lines below rely on.
                if (v instanceof LinearLayout) cell = (LinearLayout) v;
                else {
                    cell = new LinearLayout(HomeActivity.this);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setGravity(Gravity.CENTER);
                    cell.setPadding(dp(8), dp(12), dp(8), dp(12));
                    cell.setBackgroundColor(0xFF1C2330);
                    ImageView icon = new ImageView(HomeActivity.this);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cell.addView(icon, new LinearLayout.LayoutParams(
                        dp(56), dp(56)));
                    TextView name = new TextView(HomeActivity.this);
                    name.setTextColor(0xFFFFFFFF);
                    name.setTextSize(14);
                    name.setMaxLines(1);
                    name.setGravity(Gravity.CENTER);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams nlp = new LinearLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    nlp.topMargin = dp(6);
                    cell.addView(name, nlp);
                }
                App r = list.get(i);
                Drawable d = null;
                // An icon that fails to load leaves the cell's image empty instead of breaking the
                // grid.
                try { d = r.ri.loadIcon(pm); } catch (Exception ignored) {
                }
                ((ImageView) cell.getChildAt(0)).setImageDrawable(d);
                ((TextView) cell.getChildAt(1)).setText(r.label);
                return cell;
            }
        });
    }

    /** Fallback-home actions; "retry" removes the fallback and reloads the
     *  themed page. */
    private void fallbackAction(String action) {
        // Actions other than the five listed fall through the switch and do nothing.
        switch (action) {
            case "settings": openSettings(); break;
            case "inputs": openInputs(); break;
            case "store": openStore("home"); break;
            case "account": openStore("account"); break;
            case "retry":
                // The fallback is removed first so the WebView is shown again; load() then
                // rebuilds the WebView if it was destroyed and starts a new watchdog.
                hideFallback();
                load();
                break;
        }
    }

    private void hideFallback() {
        if (fallback == null) return;
        root.removeView(fallback);
        fallback = null;
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
        }
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density and rounds to the nearest pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** JavaScript interface exposed to the page as FenvebexNative. */
    final class Bridge {
        @JavascriptInterface
        public String getTheme() {
            return themeJson(Ent.theme(HomeActivity.this));
        }

        @JavascriptInterface
        public String getApps() {
            return apps();
        }

        @JavascriptInterface
        public void ready(String version) {
            handler.post(() -> {
                pageReady = true;
                handler.removeCallbacks(watchdog);
                // Only a watchdog fallback is dismissed by a late ready
                // report; other fallbacks stay.
                if (fallback != null && "timeout".equals(fallback.getTag()))
                    hideFallback();
            });
        }

        @JavascriptInterface
        public void pageFailed(String reason) {
            handler.post(() -> {
                handler.removeCallbacks(watchdog);
                // The page shows its own plain grid in this case.
                Log.w(TAG, "themed page failed, page shows its plain grid: "
                    + reason);
            });
        }

        @JavascriptInterface
        public String getOwnedThemes() {
            JSONArray a = new JSONArray();
            JSONArray c = catalog();
            for (int i = 0; i < c.length(); i++) {
                String id = c.optJSONObject(i) == null ? ""
                    : c.optJSONObject(i).optString("id");
                if (Ent.has(HomeActivity.this, id)) a.put(id);
            }
            return a.toString();
        }

        @JavascriptInterface
        public void chooseTheme(String id) {
            if (id == null || !Ent.ID.matcher(id).matches()) return;
            new Thread(() -> {
                int g = Ent.check(HomeActivity.this, id);
                if (g == 0) {
                    Ent.setTheme(HomeActivity.this, id);
                    shownTheme = id;
                    js("window.fenvebexApply&&fenvebexApply(" + themeJson(id) + ")");
                    toast(Ent.msg(HomeActivity.this, "applied"));
                } else if (g == 1) {
                    js("window.fenvebexLocked&&fenvebexLocked("
                        + JSONObject.quote(id) + ")");
                } else {
                    toast(Ent.msg(HomeActivity.this, Ent.status(g)));
                }
            }, "FenvebexChoose").start();
        }

        /**
         * Maps the page's widget names to entitlement ids; any other name returns false.
         */
        @JavascriptInterface public boolean hasWidgetEntitlement(String widget) {
            if ("football".equals(widget))
                return Ent.has(HomeActivity.this, "football-widgets");
            if ("weather".equals(widget))
                return Ent.has(HomeActivity.this, "weather-clock");
            return false;
        }

        /** Focuses the WebView and asks for the soft keyboard. */
        @JavascriptInterface public void showKeyboard() {
            handler.post(() -> {
                if (web == null) return;
                web.requestFocus();
                InputMethodManager imm =
                    (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(web,
                    InputMethodManager.SHOW_IMPLICIT);
            });
        }

        /**
         * Posted to the main thread and gated by the same launch map as the fallback grid.
         */
        @JavascriptInterface public void launch(String pkg) {
            handler.post(() -> HomeActivity.this.launch(pkg));
        }

        @JavascriptInterface public void playGame(String game) {
            // A null game becomes an empty string, the same value HOOKS passes for the games
            // entry.
            handler.post(() -> startActivity(new Intent(HomeActivity.this,
                GamesActivity.class).putExtra(GamesActivity.EXTRA_GAME,
                game == null ? "" : game)));
        }

        @JavascriptInterface
        public void products() {
            handler.post(() -> openStore("library"));
        }

        @JavascriptInterface
        public void account() {
            handler.post(() -> openStore("account"));
        }

        /**
         * Redeem and import open the same account route as account().
         */
        @JavascriptInterface
        public void redeem() {
            handler.post(() -> openStore("account"));
        }

        @JavascriptInterface
        public void importTheme() {
            handler.post(() -> openStore("account"));
        }

        @JavascriptInterface
        public void shop(String id) {
            // A valid id opens that product's page; anything else opens the store home.
            handler.post(() -> openStore(id != null
                && Ent.ID.matcher(id).matches()
                ? "product:" + id : "home"));
        }

        @JavascriptInterface
        public void store() {
            handler.post(() -> openStore("home"));
        }

        @JavascriptInterface
        public void settings() {
            handler.post(() -> openSettings());
        }

        @JavascriptInterface
        public void inputs() {
            handler.post(() -> openInputs());
        }

        @JavascriptInterface
        public void widgets() {
            handler.post(() -> startActivity(new Intent(HomeActivity.this,
                WidgetActivity.class)));
        }

        @JavascriptInterface
        public void sports() {
            // Same screen as widgets(), with the "section" extra set to "sports".
            handler.post(() -> startActivity(new Intent(HomeActivity.this,
                WidgetActivity.class).putExtra("section", "sports")));
        }

        /** Widget preferences are read and saved through WidgetSupport. */
        @JavascriptInterface public String getWidgetPrefs() {
            return WidgetSupport.read(HomeActivity.this);
        }

        /**
         * The boolean result is handed straight back to the page script.
         */
        @JavascriptInterface public boolean saveWidgetPrefs(String json) {
            return WidgetSupport.save(HomeActivity.this, json);
        }

        @JavascriptInterface public void widgetData(String host, String json) {
            // Not posted to the main thread; the WebView is passed along as it is and the call is
            // skipped once it has been destroyed.
            if (web != null) WidgetSupport.request(HomeActivity.this, web, json, host);
        }
    }
}
