/*
 * Robolectric tests of entitlements, widget data and prefs, the widget screen, the Home button
 * service and its quick panel. Each test first starts the stub servers, and tests seed
 * Stubs.LIBRARY, a map from device token to owned ids, to decide what the store reports. Work that
 * ends on background threads is awaited by polling with 20 ms sleeps for up to about five seconds,
 * through result, waitFor or inline loops. The Home button tests set HomeButton's static
 * homeResumed and shownAt first, so that no earlier Home showing counts toward the delayed check.
 */
package tv.fenvebex.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.fenvebex.store.AppTest.lastJs;
import static tv.fenvebex.store.AppTest.served;
import static tv.fenvebex.store.AppTest.start;
import static tv.fenvebex.store.AppTest.web;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import stubs.Stubs;

/** Entitlements and widgets against the stubs/ servers, the widget screen, the Home button and the quick panel. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void servers() throws Exception {
        // Runs before each test, so every test finds the stub servers up.
        Stubs.start();
    }

    @Test public void entitlementsFollowTheStoreServer() {
        // Both tokens are 64 characters; unknown is never put in Stubs.LIBRARY, so the store does
        // not know it.
        String unknown = "0".repeat(64), linked = "a".repeat(64);
        Ent.setToken(app, unknown);
        assertEquals(Ent.NOT_LINKED, Ent.refresh(app));
        // A refresh that comes back NOT_LINKED also clears the stored token.
        assertNull(Ent.token(app));

        Stubs.LIBRARY.put(linked, new HashSet<>());
        Ent.setToken(app, linked);
        assertEquals(Ent.OK, Ent.refresh(app));
        // The free theme is OK even with an empty library.
        assertEquals(Ent.OK, Ent.check(app, Ent.FREE_THEME));
        assertEquals(Ent.NOT_ENTITLED, Ent.check(app, "neon-night"));
        Stubs.LIBRARY.get(linked).add("neon-night");
        // The next check already sees the id added to the stub library.
        assertEquals(Ent.OK, Ent.check(app, "neon-night"));
        assertTrue(Ent.has(app, "neon-night"));
    }

    @Test public void storeChecksPurchasesBeforeThemesAndWidgets() throws Exception {
        String token = "d".repeat(64);
        Stubs.LIBRARY.put(token, new HashSet<>());
        MainActivity a = start(MainActivity.class, new Intent());
        WebView web = web(a);
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        // The token goes in through the bridge, as the page would set it.
        b.setDeviceToken(token);
        b.applyTheme("neon-night");
        // result waits for the page callback, since the check answers asynchronously.
        assertTrue(result(web, "\"theme\"").contains("\"status\":\"not_entitled\""));
        b.widget("weather-clock", "add");
        assertTrue(result(web, "\"widget:add\"").contains("\"status\":\"not_entitled\""));
        // A refused add leaves the widget off the home screen.
        assertFalse(b.widgetOnHome("weather-clock"));

        Stubs.LIBRARY.get(token).add("weather-clock");
        b.widget("weather-clock", "add");
        assertTrue(result(web, "\"widget:add\",\"id\":\"weather-clock\",\"status\":\"ok\"").length() > 0);
        assertTrue(b.widgetOnHome("weather-clock"));
        // A successful add starts HomeActivity carrying the operation and the widget id.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals("added", home.getStringExtra(HomeActivity.EXTRA_WIDGET_OP));
        assertEquals("weather-clock", home.getStringExtra(HomeActivity.EXTRA_WIDGET));
    }

    /** Waits for the page's fenvebexNativeResult call that contains part. */
    static String result(WebView web, String part) throws InterruptedException {
        String js = "";
        // lastJs holds only the newest script, so this waits up to 250 times 20 ms until that
        // script is a fenvebexNativeResult call containing part.
        for (int i = 0; i < 250 && !(js.startsWith("window.fenvebexNativeResult") && js.contains(part)); i++) {
            Thread.sleep(20);
            js = String.valueOf(lastJs(web));
        }
        // On failure the message shows the last script seen.
        assertTrue(js, js.contains(part));
        return js;
    }

    @Test public void homeRevalidatesThePaidThemeOnResume() throws Exception {
        String token = "e".repeat(64);
        Stubs.LIBRARY.put(token, new HashSet<>(java.util.Arrays.asList("neon-night")));
        Ent.setToken(app, token);
        Ent.setTheme(app, "neon-night");
        org.robolectric.android.controller.ActivityController<HomeActivity> home =
                Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        // Waits until the library fetched on start is cached.
        waitFor(() -> Ent.cached(app).contains("neon-night"));
        assertEquals("neon-night", Ent.theme(app));
        // The store no longer lists it: the next resume goes back to the free theme.
        Stubs.LIBRARY.get(token).clear();
        // Pause then resume makes HomeActivity check the paid theme again.
        home.pause().resume();
        waitFor(() -> Ent.FREE_THEME.equals(Ent.theme(app)));
        assertEquals(Ent.FREE_THEME, Ent.theme(app));
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Returns quietly after about five seconds; callers assert the condition themselves
        // afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
    }

    @Test public void gamesSyncOwnedGamesIntoThePage() throws Exception {
        String token = "f".repeat(64);
        Stubs.LIBRARY.put(token, new HashSet<>(java.util.Arrays.asList("bluff")));
        Ent.setToken(app, token);
        GamesActivity a = start(GamesActivity.class, new Intent().putExtra(GamesActivity.EXTRA_GAME, "bluff"));
        WebView web = web(a);
        GamesActivity.Bridge b = (GamesActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        String[] js = {""};
        // The array lets the lambda keep the last script for the assertion message.
        waitFor(() -> (js[0] = String.valueOf(lastJs(web))).contains("SG.Entitlements.sync()"));
        assertTrue(js[0], js[0].contains("SG.Entitlements.sync()"));
        assertEquals("[\"bluff\"]", b.ownedGames());
    }

    @Test public void widgetDataReachesThePage() throws Exception {
        HomeActivity a = start(HomeActivity.class, new Intent());
        WebView web = web(a);
        HomeActivity.Bridge b = (HomeActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        b.widgetData("w1", "{\"action\":\"weather\",\"city\":\"amman\"}");
        String js = "";
        for (int i = 0; i < 250 && !js.startsWith("window.fenvebexWidgetResult"); i++) {
            Thread.sleep(20);
            js = String.valueOf(lastJs(web));
        }
        // Cuts window.fenvebexWidgetResult("w1",{...}) after the first comma and before the
        // closing parenthesis, leaving the JSON object.
        JSONObject result = new JSONObject(js.substring(js.indexOf(',') + 1, js.length() - 1));
        assertTrue(js, js.contains("(\"w1\","));
        assertEquals("Amman", result.getString("place"));
        assertEquals("Asia/Amman", result.getString("zone"));
    }

    @Test public void installedAppArtIsServed() throws Exception {
        ComponentName tv = new ComponentName("com.example.music", "com.example.music.Main");
        // Registers a fake app as a TV launcher activity, so getApps lists it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tv);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory("android.intent.category.LEANBACK_LAUNCHER");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tv, f);
        HomeActivity a = start(HomeActivity.class, new Intent());
        WebView web = web(a);
        HomeActivity.Bridge b = (HomeActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        String icon = new org.json.JSONArray(b.getApps()).getJSONObject(0).getString("icon");
        // Icons are given as site paths under /__fenvebex/icon/ named by package.
        assertEquals("/__fenvebex/icon/com.example.music.png", icon);
        // PNG files start with byte 0x89 then "PNG"; decoding 0x89 as UTF-8 yields U+FFFD, so this
        // checks the PNG signature.
        assertTrue(served(web, "https://home.skinlytv.invalid" + icon).startsWith("\uFFFDPNG"));
        // A package that is not installed gets a 404.
        assertEquals("404", served(web, "https://home.skinlytv.invalid/__fenvebex/icon/com.example.other.png"));
    }

    @Test public void widgetScreenSavesGoodPrefsAndRefusesBadOnes() throws Exception {
        WidgetActivity w = start(WidgetActivity.class, new Intent().putExtra("section", "sports"));
        View root = w.getWindow().getDecorView();
        // With section=sports the posted requestFocus has run during setup, so the sports switch
        // holds focus.
        CheckBox sports = (CheckBox) root.findFocus();
        assertEquals("sports", sports.getText().toString());
        sports.setChecked(true);
        w.save();
        assertTrue(w.isFinishing());
        // The saved prefs are read back through a second HomeActivity's bridge.
        HomeActivity.Bridge b = (HomeActivity.Bridge) shadowOf(web(start(HomeActivity.class, new Intent())))
                .getJavascriptInterface("FenvebexNative");
        assertTrue(new JSONObject(b.getWidgetPrefs()).getBoolean("sports"));

        WidgetActivity bad = start(WidgetActivity.class, new Intent());
        ((CheckBox) bad.getWindow().getDecorView().findFocus()).setChecked(true); // weather
        // Weather together with countdown is a set that WidgetSupport.save refuses, as the
        // assertions below show.
        find(bad.getWindow().getDecorView(), "countdown").performClick();
        bad.save();
        assertFalse(bad.isFinishing());
        assertEquals("Those settings can't be saved. Check the values.", ShadowToast.getTextOfLatestToast());
        // The refused save left the stored weather switch off.
        assertFalse(new JSONObject(b.getWidgetPrefs()).getBoolean("weather"));
    }

    @Test public void homeButtonOpensHomeAndPausesAfterFailures() {
        HomeButtonService s = Robolectric.setupService(HomeButtonService.class);
        s.onServiceConnected();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(HomeButton.GOOGLE_LAUNCHER);
        HomeButton.homeResumed = false;
        HomeButton.shownAt = 0;
        // Each round starts HomeActivity; nothing reports it shown, so the check after SHOW_MS
        // counts one failure, and after MAX_FAILURES rounds the service is paused.
        for (int i = 0; i < HomeButton.MAX_FAILURES; i++) {
            assertFalse(HomeButton.paused(s));
            s.onAccessibilityEvent(e);
            Intent started = shadowOf(s).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
            // Runs the check posted SHOW_MS after the event.
            ShadowLooper.idleMainLooper(HomeButtonService.SHOW_MS, TimeUnit.MILLISECONDS);
        }
        assertTrue(HomeButton.paused(s));
        s.onAccessibilityEvent(e);
        // While paused, the launcher event starts nothing.
        assertNull(shadowOf(s).getNextStartedActivity());
        // Reconnecting resets the failure state, ending the pause.
        s.onServiceConnected();
        assertFalse(HomeButton.paused(s));
    }

    @Test public void quickPanelShowsThemedAndOpensHome() {
        HomeButtonService s = Robolectric.setupService(HomeButtonService.class);
        s.onServiceConnected();
        // Home down is consumed without action; Home up opens the panel.
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        List<View> windows = windows(s);
        // The panel is a single window added through the window manager.
        assertEquals(1, windows.size());
        // The panel shows the current theme's name, here the free theme.
        assertTrue(find(windows.get(0), "Paper Sky") != null);
        // While the panel shows, it consumes the keys.
        assertTrue(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        Intent home = shadowOf(s).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // OK on the first item opens Home with no view extra.
        assertFalse(home.hasExtra(HomeActivity.EXTRA_VIEW));
    }

    @Test public void entitlementCacheRules() {
        String first = "b".repeat(64);
        Ent.setToken(app, first);
        // Fills the cache directly: the owned ids and the time they were fetched.
        Ent.prefs(app).edit().putString("owned", "[\"neon-night\"]").putLong("ownedAt", System.currentTimeMillis()).commit();
        assertTrue(Ent.has(app, "neon-night"));
        assertEquals(1, Ent.ownedIds(app).length());
        // Thirty-one days old: stale, so nothing is granted from it.
        Ent.prefs(app).edit().putLong("ownedAt", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        assertFalse(Ent.has(app, "neon-night"));
        assertEquals(0, Ent.ownedIds(app).length());
        // An id that is not well formed is NOT_ENTITLED.
        assertEquals(Ent.NOT_ENTITLED, Ent.check(app, "Bad ID"));
        // A new token drops the ids fetched under the old one; a bad one unlinks.
        Ent.prefs(app).edit().putLong("ownedAt", System.currentTimeMillis()).commit();
        // The fetch time is fresh again, so only the token change can drop the cached id here.
        Ent.setToken(app, "c".repeat(64));
        assertFalse(Ent.has(app, "neon-night"));
        // A malformed token is not stored and leaves the device unlinked.
        Ent.setToken(app, "not a token");
        assertNull(Ent.token(app));
        assertEquals(Ent.NOT_LINKED, Ent.check(app, "neon-night"));
        // The free theme stays OK without a linked token.
        assertEquals(Ent.OK, Ent.check(app, Ent.FREE_THEME));
    }

    @Test public void widgetPrefsRules() throws Exception {
        // Each of these six saves is refused as a whole, so nothing from them is stored.
        assertFalse(WidgetSupport.save(app, "{\"city\":\"atlantis\"}"));
        assertFalse(WidgetSupport.save(app, "{\"zone\":\"Mars/Base\"}"));
        assertFalse(WidgetSupport.save(app, "{\"units\":\"k\"}"));
        assertFalse(WidgetSupport.save(app, "{\"countdownAt\":\"25:00\"}"));
        assertFalse(WidgetSupport.save(app, "{\"symbols\":[\"AAPL\",\"XXX\"]}"));
        // Four symbols are refused where two were accepted below.
        assertFalse(WidgetSupport.save(app, "{\"symbols\":[\"AAPL\",\"MSFT\",\"NVDA\",\"TSLA\"]}"));
        // Accepted: the duplicate symbol is dropped, the missing zone becomes Europe/London, the
        // angle brackets leave the name and the latitude is rounded to two decimals.
        assertTrue(WidgetSupport.save(app, "{\"symbols\":[\"AAPL\",\"AAPL\",\"MSFT\"],"
                + "\"place\":{\"name\":\"<Amman>\",\"lat\":31.9539,\"lon\":35.9106}}"));
        JSONObject saved = new JSONObject(WidgetSupport.read(app));
        assertEquals("[\"AAPL\",\"MSFT\"]", saved.getJSONArray("symbols").toString());
        assertEquals("Europe/London", saved.getString("zone"));
        assertEquals("Amman", saved.getJSONObject("place").getString("name"));
        assertEquals(31.95, saved.getJSONObject("place").getDouble("lat"), 0);
    }

    @Test public void widgetRequestErrorsReachThePage() throws Exception {
        HomeActivity a = start(HomeActivity.class, new Intent());
        WebView web = web(a);
        HomeActivity.Bridge b = (HomeActivity.Bridge) shadowOf(web).getJavascriptInterface("FenvebexNative");
        // The loop below waits for the first widget result and checks that it is the error for w2.
        b.widgetData("bad id", "{\"action\":\"weather\",\"city\":\"amman\"}");
        b.widgetData("w2", "{\"action\":\"weather\",\"city\":\"atlantis\"}");
        String js = "";
        for (int i = 0; i < 250 && !js.startsWith("window.fenvebexWidgetResult"); i++) {
            Thread.sleep(20);
            js = String.valueOf(lastJs(web));
        }
        assertTrue(js, js.contains("(\"w2\",{\"error\""));
        // An unknown action is answered with an error for that id.
        b.widgetData("w3", "{\"action\":\"launch-missiles\"}");
        for (int i = 0; i < 250 && !js.contains("\"w3\""); i++) {
            Thread.sleep(20);
            js = String.valueOf(lastJs(web));
        }
        assertTrue(js, js.contains("(\"w3\",{\"error\":\"Widget data unavailable"));
    }

    @Test public void homeButtonShownHomeResetsAndPanelKeys() {
        HomeButtonService s = Robolectric.setupService(HomeButtonService.class);
        s.onServiceConnected();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(HomeButton.GOOGLE_LAUNCHER);
        HomeButton.homeResumed = false;
        HomeButton.shownAt = 0;
        s.onAccessibilityEvent(e);
        // Marks HomeActivity as shown before the delayed check runs, so that check resets the
        // count.
        HomeButton.shown();
        ShadowLooper.idleMainLooper(HomeButtonService.SHOW_MS, TimeUnit.MILLISECONDS);
        // failure adds one and returns the new count, so 1 shows the count was zero after the
        // reset.
        assertEquals(1, HomeButton.failure(s)); // the shown Home reset the count
        e.setPackageName("com.example.other");
        // Drains the HomeActivity start from the event above.
        shadowOf(s).getNextStartedActivity();
        // Window changes from another package are ignored.
        s.onAccessibilityEvent(e);
        assertNull(shadowOf(s).getNextStartedActivity());

        // The panel: keys pass through while it is closed, Down then OK opens all apps, Back closes it.
        assertFalse(s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        // Home up alone opens the panel.
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Down then OK picks all apps, so HomeActivity starts with view allapps.
        assertEquals("allapps", shadowOf(s).getNextStartedActivity().getStringExtra(HomeActivity.EXTRA_VIEW));
        // Home up opens the panel again; had it still been showing, this would have hidden it and
        // started HomeActivity, which the last assertion rules out.
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling lets whatever the hide left queued finish before the window list is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(windows(s).isEmpty());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    static List<View> windows(HomeButtonService s) {
        // Views added through the service's window manager, as recorded by Robolectric's shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static View find(View v, String text) {
        // Depth-first search for a TextView, CheckBox and Button included, whose text equals text
        // exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
