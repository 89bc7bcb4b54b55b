/*
 * Builds and runs a D-pad driven side drawer as an accessibility overlay window. show() reads the
 * theme, builds the header, rule, scrolling list and hint, fills the list, then adds the window
 * with a slide-in; hide() slides it out and removes it. onKey moves one focus index over the
 * parallel items and rows lists and activates the focused Item when OK is released. Activation
 * hands off to the Host, swaps in the passthrough TV inputs sub-view, or closes the panel and
 * starts the item's Intent. A main-thread Handler drives the clock tick and the idle close, and
 * each key that reaches onKey while the window is up re-arms the idle timer.
 */
package tv.fenvebex.store;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The quick-access panel: an edge drawer shown over whatever app is playing, holding
 * Fenvebex Home, All Apps, the installed apps, Settings and an Inputs switcher.
 *
 * It is an accessibility overlay window listing apps from {@link HomeActivity#queryApps}.
 * D-pad Up/Down moves focus, OK activates, Back closes (or leaves the inputs sub-view).
 * Auto-dismisses after 10 s idle.
 *
 * Styling follows the active home theme (read from the theme's tokens and component kit).
 * The panel is left-anchored in Arabic and right-anchored in English, with its layout
 * direction flipped to match.
 */
final class QuickPanel {

    /** Callbacks out to the service. */
    interface Host {
        /** Route a deep link into the home (surface = allapps | null). */
        void openHome(String surface);
    }

    private static final String TAG = "FenvebexQuickPanel";
    /** Whether the panel window takes key focus. */
    static final boolean FOCUSABLE = true;
    /**
     * How far ahead touch() posts the idle close, so the panel closes 10 s after the last key.
     */
    static final long IDLE_MS = 10_000L;

    /**
     * Bilingual pairs: index 0 is English and index 1 Arabic, picked by t() from the ar flag.
     */
    static final String[] T_HOME = {"Fenvebex Home", "رئيسية سكينلي"};
    static final String[] T_ALL = {"All apps", "كل التطبيقات"};
    static final String[] T_SETTINGS = {"Settings", "الإعدادات"};
    static final String[] T_HINT = {"OK opens · Home: Fenvebex home · Back closes",
            "موافق يفتح · الرئيسية: سكينلي · رجوع يغلق"};

    private final AccessibilityService svc;
    private final Host host;
    /**
     * Main-looper handler shared by the clock tick, the idle close and the scroll posts; hide()
     * cancels the first two by removing them from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Icon cache by package name. */
    private final Map<String, Drawable> icons = new HashMap<>();

    /**
     * Refreshed at the start of each show(), before theme() runs; it picks text from each pair,
     * the window side, layout and slide direction, and the theme name.
     */
    private boolean ar;
    /**
     * Reset and recomputed by theme() on each show(); cOnAccent is derived last from the other
     * colours.
     */
    private int cBg, cInk, cMuted, cAccent, cOnAccent;
    private int radius;
    private String themeName = "Fenvebex";
    private String themeId;
    /** Per-button view styling from the theme's component kit, or null for default. */
    private PanelStyle style;

    /**
     * window doubles as the showing flag: set while building in show(), and nulled by hide()
     * before the exit animation ends or by a failed addView.
     */
    private WindowManager wm;
    private FrameLayout window;
    private LinearLayout panel, list;
    private ScrollView scroll;
    private TextView clock, hint;
    /** Refreshes the panel clock every 15 s. */
    private final Runnable tick = new Runnable() {
        // Runs once directly from show() and then reposts itself; show() removes any queued copy
        // first, so only one chain runs.
        @Override public void run() { updateClock(); handler.postDelayed(this, 15_000L); }
    };

    /**
     * fill() rebuilds items and rows together in the same order, so focus indexes into both.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<View> rows = new ArrayList<>();
    /**
     * Index of the highlighted row; kept in range by move() and fill().
     */
    private int focus;

    private boolean inputs;       // showing the inputs sub-view
    private int mainFocus;        // restored when leaving inputs

    QuickPanel(AccessibilityService svc, Host host) {
        this.svc = svc;
        this.host = host;
    }

    /**
     * True from the start of show() until hide() runs or addView fails.
     */
    boolean showing() { return window != null; }

    // ------------------------------------------------------------------ lifecycle

    /** Build, theme, and show the panel. */
    void show() {
        // A second show() while the panel is up only restarts the idle timer instead of building
        // another window.
        if (window != null) { touch(); return; }
        long t = SystemClock.uptimeMillis();
        // ar must be set before theme(), which chooses the theme name by language.
        ar = Ent.ar(svc);
        theme();

        wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        // If the real size cannot be read, a 1920×1080 screen is assumed.
        try { wm.getDefaultDisplay().getRealSize(screen); } catch (Exception e) { screen.set(1920, 1080); }
        // 30% of the screen width, but never under 300 dp; e.g. a 1920 px screen at density 1
        // gives max(300, 576) = 576 px.
        int width = Math.max(dp(300), Math.round(screen.x * 0.30f));

        window = new FrameLayout(svc);

        panel = new LinearLayout(svc);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutDirection(ar ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // A kit supplies a side-aware background; otherwise the flat, mostly opaque cBg is used.
        if (style != null) panel.setBackground(style.background(ar));
        else panel.setBackgroundColor(cBg);
        int effectBite = style == null ? 0 : style.effectMargin();
        // The kit's effect margin is taken out of the 22 dp side padding, capped at 12 dp, so the
        // sides never drop below 10 dp; e.g. an 8 dp margin leaves 14 dp.
        panel.setPadding(dp(22) - Math.min(effectBite, dp(12)), dp(26),
                dp(22) - Math.min(effectBite, dp(12)), dp(18));

        // Header: theme name and the panel's own clock. The clock sits at the layout end,
        // so at the right in English and the left in Arabic.
        LinearLayout header = new LinearLayout(svc);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the title take the spare width, which pushes the clock to the layout end.
        TextView title = text(themeName, 17, cMuted, false);
        title.setLetterSpacing(0.04f);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Created empty; the first tick.run() in show() sets the time.
        clock = text("", 22, cInk, true);
        header.addView(clock);
        if (style != null) {
            // Themed headers wear the kit's display face.
            title.setTypeface(style.display);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19 * style.displayScale);
            clock.setTypeface(android.graphics.Typeface.create(style.display, android.graphics.Typeface.BOLD));
            clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26 * style.displayScale);
            // The same capped margin as the panel padding, so the header lines up with the rule
            // and the hint.
            int h = Math.min(style.effectMargin(), dp(12));
            header.setPadding(h, 0, h, 0);
        }
        panel.addView(header);

        View rule = new View(svc);
        rule.setBackgroundColor(cAccent);
        // These three kit layouts get a wider, thicker rule: 64×6 dp instead of 36×3 dp.
        boolean themedRule = style != null && ("manga".equals(style.layout)
                || "cartridges".equals(style.layout) || "bento".equals(style.layout));
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(
                dp(themedRule ? 64 : 36), dp(themedRule ? 6 : 3));
        ruleParams.topMargin = dp(10);
        ruleParams.bottomMargin = dp(10);
        if (style != null) ruleParams.setMarginStart(Math.min(style.effectMargin(), dp(12)));
        // The manga rule takes the kit's ink colour.
        if (style != null && "manga".equals(style.layout)) rule.setBackgroundColor(style.ink);
        panel.addView(rule, ruleParams);

        scroll = new ScrollView(svc);
        scroll.setVerticalScrollBarEnabled(false);
        // The ScrollView stays out of focus; the focus index and row painting mark the current
        // row, and setFocus() scrolls by hand.
        scroll.setFocusable(false);
        list = new LinearLayout(svc);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 makes the list fill the space between header and hint and scroll
        // inside it.
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Text is set by fill(), which picks the main or the inputs hint.
        hint = text("", 13, cMuted, false);
        hint.setPaddingRelative(style == null ? 0 : Math.min(style.effectMargin(), dp(12)), dp(12), 0, 0);
        if (style != null) {
            hint.setTypeface(style.body);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * style.bodyScale);
        }
        panel.addView(hint);

        window.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Reset so a reopened panel starts in the main list, with the main hint chosen by fill().
        inputs = false;
        // fill() needs list, scroll and hint to exist, so it runs after they are built and before
        // the window is added.
        fill(mainItems(), 0);

        // Full height at the computed width; FLAG_NOT_TOUCH_MODAL lets touches outside the panel
        // reach the app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // Panel side: left in Arabic, right in English. It is a drawer, so it hangs off
        // the top corner and runs to the bottom.
        params.gravity = (ar ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        params.setTitle("FenvebexQuickApps");
        // With the constant set, the root can take focus, in touch mode too, and requests it once
        // attached.
        if (FOCUSABLE) {
            window.setFocusable(true);
            window.setFocusableInTouchMode(true);
        }
        // On failure window goes back to null so showing() is false, and the host opens home
        // instead; no timer has been started yet at this point.
        try {
            wm.addView(window, params);
        } catch (Exception e) {
            // Window refused: fall back to opening home.
            Log.w(TAG, "addView failed: " + e);
            window = null;
            host.openHome(null);
            return;
        }
        if (FOCUSABLE) window.requestFocus();

        // Slide in from the edge the panel hangs off (left in Arabic, right in English).
        panel.setTranslationX(ar ? -width : width);
        // Animates from the off-screen offset set just above to its resting place over 170 ms.
        panel.animate().translationX(0).setDuration(170).start();

        // Clearing any queued tick before running it keeps a single 15 s chain.
        handler.removeCallbacks(tick);
        tick.run();
        // Arms the first idle close.
        touch();
        Log.i(TAG, "shown, " + items.size() + " items in " + (SystemClock.uptimeMillis() - t) + " ms");
    }

    void hide(boolean animated) {
        // Both timers are cancelled even when already hidden, so a stray idle or tick post stops
        // here.
        handler.removeCallbacks(idle);
        handler.removeCallbacks(tick);
        FrameLayout w = window;
        if (w == null) return;
        // Cleared at once so showing() is false and onKey stops handling keys during the exit
        // animation; the captured w is removed when the animation ends.
        window = null;
        if (animated && panel != null) {
            // Slides out toward the edge it hangs off, by the panel's current width, over 140 ms.
            panel.animate().translationX(ar ? -panel.getWidth() : panel.getWidth()).setDuration(140)
                    .withEndAction(() -> remove(w)).start();
        } else remove(w);
        Log.i(TAG, "hidden");
    }

    private void remove(View v) {
        // The immediate variant detaches the view synchronously; any exception is swallowed.
        try { wm.removeViewImmediate(v); } catch (Exception e) { /* already gone */ }
    }

    /**
     * Posted by touch(); closes with the animation once IDLE_MS pass without a key.
     */
    private final Runnable idle = () -> {
        Log.i(TAG, "idle close");
        hide(true);
    };

    /**
     * Removes the pending idle close and posts it again, so the countdown always starts from the
     * last call.
     */
    private void touch() {
        handler.removeCallbacks(idle);
        handler.postDelayed(idle, IDLE_MS);
    }

    // ------------------------------------------------------------------ input

    /**
     * Key that went down while the panel was up. Down/Up move focus on each press and
     * autorepeat; OK and Back act on the release of that key. All handled keys are consumed.
     */
    private int downKey = -1;

    /**
     * Returns true when the key is consumed. downKey is set only on the first down of OK or Back
     * while the panel is up. An OK pressed before the panel opened, such as the one that opened
     * it, is consumed on release without activating anything, and autorepeat of a held OK never
     * triggers twice. The matching release is consumed even if the window closed in between.
     */
    boolean onKey(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Matches only the key recorded on its first down; releases of other keys fall through to
        // the switch below.
        if (!down && code == downKey) {
            downKey = -1;
            if (window == null) return true;
            touch();
            if (isOk(code)) activate();
            else if (isBack(code)) {
                // In the inputs sub-view, Back returns to the main list at the row that opened it;
                // in the main list it closes the panel.
                if (inputs) { inputs = false; fill(mainItems(), mainFocus); }
                else hide(true);
            }
            return true;
        }
        // With no window, every key except the tracked release passes through unconsumed.
        if (window == null) return false;
        touch();
        switch (code) {
            // Up and Down act on each down event, autorepeats included, and their releases are
            // consumed as well.
            case KeyEvent.KEYCODE_DPAD_DOWN: if (down) move(1); return true;
            case KeyEvent.KEYCODE_DPAD_UP: if (down) move(-1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: return true;   // the panel is a column
            default:
                if (isOk(code) || isBack(code)) {
                    // Only the first down is remembered; the action waits for the matching
                    // release.
                    if (down && e.getRepeatCount() == 0) downKey = code;
                    return true;
                }
                return false;
        }
    }

    private void move(int dir) {
        // Clamps to the list, so at either end next equals focus and nothing repaints; e.g. focus
        // 0 with dir -1 gives max(0, -1) = 0.
        int next = Math.max(0, Math.min(items.size() - 1, focus + dir));
        if (next == focus) return;
        setFocus(next);
    }

    private void setFocus(int next) {
        // Every row is repainted, not only the old and new ones, which clears any stale highlight.
        for (int i = 0; i < rows.size(); i++) paintRow(i, i == next);
        focus = next;
        // rows can be empty when fill() clamps an empty list to 0.
        View row = next < rows.size() ? rows.get(next) : null;
        if (row != null && scroll != null) {   // ride the list to the focused row
            // Posted so the row's top and bottom are read after the layout pass that fill() may
            // just have triggered.
            scroll.post(() -> {
                // Keeps the row 40 dp clear of both edges. E.g. at density 1, a row at 500–560 in
                // a 400 px view scrolled to 0: top = 460 is not above 0, bottom = 560 + 40 − 400 =
                // 200 > 0, so it scrolls to 200.
                int top = row.getTop() - dp(40), bottom = row.getBottom() + dp(40) - scroll.getHeight();
                int y = scroll.getScrollY();
                if (top < y) scroll.smoothScrollTo(0, Math.max(0, top));
                else if (bottom > y) scroll.smoothScrollTo(0, bottom);
            });
        }
    }

    private void activate() {
        // Guards against an out-of-range focus, such as on an empty list.
        if (focus < 0 || focus >= items.size()) return;
        Item it = items.get(focus);
        Log.i(TAG, "open " + it.kind);
        switch (it.kind) {
            case "home":
                // The window is removed at once, with no exit animation, before the host routes
                // into home.
                hide(false);
                host.openHome(null);
                return;
            case "allapps":
                hide(false);
                host.openHome("allapps");
                return;
            case "inputs":
                // Remembers the Inputs row for Back; inputs is set before fill() so the inputs
                // hint is shown, and the sub-view opens at its first entry.
                mainFocus = focus;
                inputs = true;
                fill(inputItems(), 0);
                return;
            default:
                // Leave the panel first, then start the entry's activity.
                hide(false);
                // Entries without an intent just close the panel.
                if (it.intent == null) return;
                try {
                    svc.startActivity(it.intent);
                } catch (android.content.ActivityNotFoundException | SecurityException e) {
                    Log.w(TAG, "start failed: " + e);
                    // Only kind input falls back to settings; a failed app or Settings start is
                    // only logged.
                    if ("input".equals(it.kind)) {
                        // The input could not be opened: fall back to system settings.
                        start(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    }
                }
        }
    }

    private void start(Intent intent) {
        try {
            // Adds NEW_TASK, which starting an activity from a service context requires, and
            // swallows any failure.
            svc.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w(TAG, "start failed: " + e);
        }
    }

    // ------------------------------------------------------------------ lists

    private List<Item> mainItems() {
        // Order: home, all apps, each app from HomeActivity.queryApps, Settings, then Inputs. The
        // first two and last two are always added, so the list is never empty.
        List<Item> out = new ArrayList<>();
        android.content.pm.PackageManager pm = svc.getPackageManager();
        Drawable fenvebexIcon;
        // The app's own icon is the second choice for the home row, before the drawn glyph.
        try { fenvebexIcon = pm.getApplicationIcon(svc.getPackageName()); }
        catch (Exception e) { fenvebexIcon = null; }
        // Icons come from the active theme's kit, falling back to the built-in glyphs.
        Drawable homeGlyph = style == null ? null : style.icon("home");
        Drawable appsGlyph = style == null ? null : style.icon("apps");
        out.add(new Item("home", t(T_HOME),
                homeGlyph != null ? homeGlyph : (fenvebexIcon != null ? fenvebexIcon : new Glyph(Glyph.HOME, cInk)),
                null));
        out.add(new Item("allapps", t(T_ALL),
                appsGlyph != null ? appsGlyph : new Glyph(Glyph.GRID, cInk), null));
        try {
            // A failure partway through keeps the apps already added and still appends Settings
            // and Inputs.
            for (HomeActivity.App a : HomeActivity.queryApps(svc, null)) {
                // The cache lives as long as this panel object, so each package's icon is loaded
                // once across shows; a failed load is not cached and is retried next time.
                Drawable icon = icons.get(a.pkg);
                if (icon == null) {
                    try { icon = a.ri.loadIcon(pm); } catch (Exception e) { icon = null; }
                    if (icon != null) icons.put(a.pkg, icon);
                }
                // Apps carry their launch intent, so activate() starts them through its default
                // branch.
                out.add(new Item("app", a.label, icon, a.launch));
            }
        } catch (Exception e) {
            Log.w(TAG, "app list failed: " + e);
        }
        // Inputs is not an app: it opens its own switcher sub-view.
        Drawable gearGlyph = style == null ? null : style.icon("settings");
        out.add(new Item("settings", t(T_SETTINGS),
                gearGlyph != null ? gearGlyph : new Glyph(Glyph.GEAR, cInk),
                new Intent(android.provider.Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // No intent, because activate() handles the inputs kind itself.
        out.add(new Item("inputs", t(T_INPUTS), new Glyph(Glyph.INPUT, cInk), null));
        return out;
    }

    static final String[] T_INPUTS = {"Inputs", "المداخل"};
    static final String[] T_INPUT_SETTINGS = {"Input settings", "إعدادات المداخل"};
    static final String[] T_HINT_INPUTS = {"OK switches · Back returns", "موافق يبدّل · رجوع للقائمة"};
    static final String[] T_QUICK = {"Quick apps", "تطبيقات سريعة"};

    /** The inputs sub-view: the passthrough TV inputs, then an input settings entry. */
    private List<Item> inputItems() {
        // Lists only passthrough inputs, each labelled by its loaded label or, when that is empty
        // or fails, by its input id. The settings entry is always appended, so the sub-view has at
        // least one row.
        List<Item> out = new ArrayList<>();
        try {
            android.media.tv.TvInputManager tim =
                    (android.media.tv.TvInputManager) svc.getSystemService(Context.TV_INPUT_SERVICE);
            // With no TV input service the list is just the settings entry.
            if (tim != null) {
                for (android.media.tv.TvInputInfo in : tim.getTvInputList()) {
                    if (!in.isPassthroughInput()) continue;
                    String label;
                    try {
                        CharSequence l = in.loadLabel(svc);
                        label = (l == null || l.length() == 0) ? in.getId() : l.toString();
                    } catch (Exception e) { label = in.getId(); }
                    // Tune by viewing the input's passthrough channel uri.
                    Intent tune = new Intent(Intent.ACTION_VIEW,
                            android.media.tv.TvContract.buildChannelUriForPassthroughInput(in.getId()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Kind input means a failed start falls back to system settings in activate().
                    out.add(new Item("input", label, new Glyph(Glyph.INPUT, cInk), tune));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "inputs failed: " + e);
        }
        // Input setup, or system settings where nothing handles it.
        Intent setup = new Intent("android.media.tv.action.SETUP_INPUTS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Offers the setup action only if some activity resolves it.
        if (svc.getPackageManager().resolveActivity(setup, 0) == null)
            setup = new Intent(android.provider.Settings.ACTION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        out.add(new Item("input", t(T_INPUT_SETTINGS), new Glyph(Glyph.GEAR, cInk), setup));
        return out;
    }

    /**
     * Replaces the visible list and rebuilds items and rows in the same order. The hint follows
     * the inputs flag, so callers set inputs before calling. init is clamped into range; e.g. 7 on
     * a 3-row list gives focus 2.
     */
    private void fill(List<Item> next, int init) {
        items.clear();
        items.addAll(next);
        rows.clear();
        list.removeAllViews();
        // Each row holds the icon at child 0 and the label at child 1; both paint methods read the
        // label by that index.
        for (Item it : items) {
            LinearLayout row = new LinearLayout(svc);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Row padding takes the kit's effect margin, plus room for a cursor if it has one.
            int rowBite = style == null ? 0 : style.effectMargin();
            // The start side adds the effect margin and, for kits with a cursor, 22 dp more; e.g.
            // a 4 dp margin with a cursor gives 12 + 4 + 22 = 38 dp at the start and 16 dp at the
            // end.
            row.setPaddingRelative(dp(12) + rowBite + (style != null && style.hasCursor() ? dp(22) : 0),
                    (style == null ? dp(9) : dp(5)) + rowBite, dp(12) + rowBite,
                    (style == null ? dp(9) : dp(5)) + rowBite);
            // Themed rows draw in a software layer.
            if (style != null) row.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            ImageView iv = new ImageView(svc);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(it.icon);
            // Icons fit a fixed 40 dp square; a Glyph draws centred within those bounds.
            row.addView(iv, new LinearLayout.LayoutParams(dp(40), dp(40)));

            // 18 sp unthemed, scaled by the kit's body scale otherwise.
            TextView label = text(it.label, 18 * (style == null ? 1f : style.bodyScale), cInk, false);
            // Labels stay on one line, ellipsized at the end.
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMarginStart(dp(14));
            row.addView(label, lp);

            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Themed spacing is 6 dp less the kit's effect margin, offsetting the margin already
            // added to the row padding.
            rp.bottomMargin = style == null ? dp(4) : dp(6) - style.effectMargin();
            list.addView(row, rp);
            rows.add(row);
        }
        hint.setText(t(inputs ? T_HINT_INPUTS : T_HINT));

        // Clamps init; an empty list yields 0.
        focus = Math.max(0, Math.min(items.size() - 1, init));
        // Jumps to the top before setFocus() posts its own scroll to the focused row.
        scroll.scrollTo(0, 0);
        setFocus(focus);
    }

    private void paintRow(int i, boolean on) {
        // Kits replace the whole look; without one, the focused row gets an accent pill, bold text
        // and a 2% scale-up.
        if (style != null) { paintThemedRow(i, on); return; }
        View row = rows.get(i);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(radius);
        bg.setColor(on ? cAccent : 0x00000000);
        row.setBackground(bg);
        Item it = items.get(i);
        TextView label = (TextView) ((ViewGroup) row).getChildAt(1);
        label.setTextColor(on ? cOnAccent : cInk);
        label.setTypeface(on ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        // Glyphs are recoloured to match the text; loaded app icons keep their own colours.
        if (it.icon instanceof Glyph) ((Glyph) it.icon).setColor(on ? cOnAccent : cInk);
        row.setScaleX(on ? 1.02f : 1f);
        row.setScaleY(on ? 1.02f : 1f);
    }

    /** Paints a row with the theme kit's rest or focus look. */
    private void paintThemedRow(int i, boolean on) {
        View row = rows.get(i);
        // The kit's focus look or its rest look, chosen by focus.
        PanelStyle.Look L = on ? style.focus : style.rest;
        row.setBackground(style.row(on, ar));
        Item it = items.get(i);
        TextView label = (TextView) ((ViewGroup) row).getChildAt(1);
        // A text colour of 0 in the look counts as unset and falls back to ink.
        label.setTextColor(L.text != 0 ? L.text : cInk);
        label.setTypeface(on ? android.graphics.Typeface.create(style.body, android.graphics.Typeface.BOLD)
                : style.body);
        if (it.icon instanceof Glyph) ((Glyph) it.icon).setColor(L.text != 0 ? L.text : cInk);
        // Rotation and tilt from the kit; the pivot sits at the reading start.
        row.setPivotX(ar ? row.getWidth() : 0);
        row.setPivotY(row.getHeight() / 2f);
        row.setScaleX(L.scale);
        row.setScaleY(L.scale);
        // A focused row takes the focus look's rotation; resting rows alternate the rest tilt by
        // index. E.g. tilt 2: row 0 at -2°, row 1 at +2°, row 2 at -2°.
        row.setRotation(on ? L.rotate : (style.rest.tilt == 0f ? 0f : ((i % 2 == 0) ? -style.rest.tilt : style.rest.tilt)));
        row.setTranslationY(on ? -L.lift : 0);
        // The focused row nudges along the reading direction.
        row.setTranslationX(on ? (ar ? -L.nudge : L.nudge) : 0);
        // A small elevation draws the focused row above neighbours it may overlap after scaling or
        // rotation.
        row.setTranslationZ(on ? dp(2) : 0);
    }

    /** Temporary theme override, used by theme() in place of the configured theme. */
    private static volatile String previewId;
    private static volatile long previewUntil;

    /**
     * Static, so it holds across panel instances; theme() uses id until the window expires, and
     * calling again restarts the 10 minutes.
     */
    static void preview(String id) {
        previewId = id;
        previewUntil = SystemClock.elapsedRealtime() + 600_000;   // 10 min
    }

    // ------------------------------------------------------------------ theme

    /** Read the active home theme's public tokens + name from the bundled assets. */
    private void theme() {
        // Uses the same clock as preview(); an absent or expired preview falls back to the
        // configured theme.
        boolean fresh = previewId != null && SystemClock.elapsedRealtime() < previewUntil;
        String id = fresh ? previewId : Ent.theme(svc);
        // Defaults are restored on every call, so a missing token or a failed read never keeps the
        // previous theme's value.
        cBg = 0xF2101519;
        cInk = 0xFFFFFFFF;
        cMuted = 0xB3FFFFFF;
        cAccent = 0xFF70F6EF;
        radius = dp(12);
        themeName = "Fenvebex";
        // Any failure, such as a missing asset or bad JSON, keeps the defaults above and leaves
        // themeId unchanged.
        try {
            String json = new String(WebHost.read(svc.getAssets().open("home/tv/themes/" + id + "/theme.json")),
                    StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(json);
            JSONObject t = o.optJSONObject("tokens");
            if (t != null) {
                // Keeps the token's RGB but sets a fixed alpha of 0xF5, whatever alpha the token
                // carried.
                cBg = (color(t.optString("bg"), cBg) & 0x00FFFFFF) | 0xF5000000;   // panel needs opacity
                cInk = opaque(color(t.optString("ink"), cInk));
                cMuted = opaque(color(t.optString("muted"), cMuted));
                cAccent = opaque(color(t.optString("accent"), cAccent));
                // Strips units and halves, capped at 16; e.g. 12px gives 6 dp and 40px gives
                // min(16, 20) = 16 dp. An empty or unparseable value keeps 12 dp.
                String r = t.optString("radius", "12px").replaceAll("[^0-9.]", "");
                try { radius = dp(Math.min(16, Math.round(Float.parseFloat(r) / 2f))); } catch (Exception ignored) { /* default */ }
            }
            JSONObject names = o.optJSONObject("name");
            // A name object gives per-language names; a plain string name is used only in English.
            if (names != null) {
                String n = names.optString(ar ? "ar" : "en");
                if (!n.isEmpty()) themeName = n;
            } else if (!ar) themeName = o.optString("name", themeName);
            themeId = id;
        } catch (Exception e) {
            Log.w(TAG, "theme tokens unavailable for " + id + ": " + e);
        }
        if (ar && "Fenvebex".equals(themeName)) themeName = "سكينلي";   // themes without ar names
        // A theme with a component kit replaces the look: opaque bg and the kit's colours and name.
        style = PanelStyle.load(svc, id);
        if (style != null) {
            cBg = style.bg | 0xFF000000;
            cInk = style.ink;
            cMuted = style.muted;
            cAccent = style.accent;
            themeName = ar ? style.nameAr : style.nameEn;
        }
        // Text on the accent: the higher-contrast of bg and ink; if that is still below 3.0,
        // black or white by the accent's luminance.
        cOnAccent = contrast(cAccent, opaque(cBg)) >= contrast(cAccent, cInk) ? opaque(cBg) : cInk;
        // Above 0.4 luminance the accent counts as light and gets black text. E.g. a white accent
        // on a black bg with white ink: bg gives 21:1 against 1:1 for ink, so black is kept and
        // this fallback is skipped.
        if (contrast(cAccent, cOnAccent) < 3.0) cOnAccent = lum(cAccent) > 0.4 ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Forces full alpha and keeps the RGB.
     */
    private static int opaque(int c) { return 0xFF000000 | (c & 0x00FFFFFF); }

    /** Parse a theme color token: #rgb / #rrggbb / #rrggbbaa. */
    static int color(String s, int def) {
        // Null, or anything not in one of the three forms, returns def, so bad tokens fall back
        // without error.
        if (s == null) return def;
        s = s.trim();
        if (!s.matches("#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{8}")) return def;
        String h = s.substring(1);
        // The short form doubles each digit; e.g. abc becomes aabbcc.
        if (h.length() == 3) {
            StringBuilder b = new StringBuilder();
            for (char c : h.toCharArray()) b.append(c).append(c);
            h = b.toString();
        }
        // Parsed as a long so eight hex digits cannot overflow.
        long v = Long.parseLong(h, 16);
        // Six digits get full alpha; eight are reordered from rrggbbaa to aarrggbb, e.g. 11223344
        // becomes 0x44112233.
        if (h.length() == 6) v = 0xFF000000 | v;
        else v = (v & 0xFF) << 24 | (v >> 8);   // #rrggbbaa → argb
        // The cast keeps the low 32 bits, which is the signed ARGB int Android expects.
        return (int) v;
    }

    private static double lum(int c) {
        // Each channel is linearised from sRGB and then weighted, giving 0 for black up to 1 for
        // white.
        double[] ch = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) ch[i] = ch[i] <= 0.03928 ? ch[i] / 12.92 : Math.pow((ch[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * ch[0] + 0.7152 * ch[1] + 0.0722 * ch[2];
    }

    /** WCAG contrast ratio. */
    private static double contrast(int a, int b) {
        double la = lum(a), lb = lum(b);
        // Ranges from 1 for equal luminance to 21 for black against white: (1 + 0.05) / (0 + 0.05)
        // = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    // ------------------------------------------------------------------ helpers

    /** Formats the clock per the system 24-hour preference. */
    private void updateClock() {
        // Null until the first show() builds the clock.
        if (clock == null) return;
        boolean h24 = android.text.format.DateFormat.is24HourFormat(svc);
        // Locale.ENGLISH keeps Latin digits in Arabic; the 12-hour pattern has no AM/PM marker.
        clock.setText(new java.text.SimpleDateFormat(h24 ? "HH:mm" : "h:mm", Locale.ENGLISH).format(new java.util.Date()));
    }

    private String t(String[] pair) { return ar ? pair[1] : pair[0]; }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(svc);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setTypeface(bold ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        // Direction follows the locale and alignment the view start, so in Arabic text sits at the
        // right.
        tv.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return tv;
    }

    /**
     * Rounds to whole pixels; e.g. 22 dp at density 1.5 is 33 px.
     */
    private int dp(int v) {
        return Math.round(v * svc.getResources().getDisplayMetrics().density);
    }

    /**
     * Remote, keyboard and gamepad forms of Back are treated alike; isOk does the same for OK.
     */
    private static boolean isBack(int code) {
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE
                || code == KeyEvent.KEYCODE_BUTTON_B;
    }

    private static boolean isOk(int code) {
        return code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_BUTTON_A;
    }

    /**
     * kind selects activate()'s branch; only the default branch uses intent.
     */
    private static final class Item {
        final String kind;    // home | allapps | app | settings | inputs | input
        final String label;
        final Drawable icon;
        final Intent intent;   // null for entries handled in the panel
        Item(String kind, String label, Drawable icon, Intent intent) {
            this.kind = kind; this.label = label; this.icon = icon; this.intent = intent;
        }
    }

    /** A small programmatic line icon. */
    static final class Glyph extends Drawable {
        /**
         * kind selects the shape; any other value draws nothing.
         */
        static final int HOME = 0, GRID = 1, GEAR = 2, INPUT = 3;
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Glyph(int kind, int color) {
            this.kind = kind;
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Recolours in place and invalidates, so a focus change shows without a new drawable; each
         * Item gets its own Glyph, so rows never share a colour.
         */
        void setColor(int color) { paint.setColor(color); invalidateSelf(); }

        @Override public void draw(Canvas c) {
            float w = getBounds().width(), h = getBounds().height();
            // Shapes use a centred square of side min(w, h); e.g. 40×30 bounds give s = 30,
            // shifted 5 px in x.
            float s = Math.min(w, h);
            float ox = getBounds().left + (w - s) / 2, oy = getBounds().top + (h - s) / 2;
            // Stroke width is 8% of the square's side.
            paint.setStrokeWidth(s * 0.08f);
            Path p = new Path();
            switch (kind) {
                case HOME:
                    paint.setStyle(Paint.Style.STROKE);
                    p.moveTo(ox + s * 0.15f, oy + s * 0.48f);
                    p.lineTo(ox + s * 0.5f, oy + s * 0.18f);
                    p.lineTo(ox + s * 0.85f, oy + s * 0.48f);
                    p.moveTo(ox + s * 0.25f, oy + s * 0.42f);
                    p.lineTo(ox + s * 0.25f, oy + s * 0.82f);
                    p.lineTo(ox + s * 0.75f, oy + s * 0.82f);
                    p.lineTo(ox + s * 0.75f, oy + s * 0.42f);
                    c.drawPath(p, paint);
                    break;
                case GRID:
                    paint.setStyle(Paint.Style.FILL);
                    // Three 0.18s cells and two 0.1s gaps span 0.74s, leaving off = 0.13s on each
                    // side; e.g. s = 40 gives 7.2 px cells and a 5.2 px margin.
                    float d = s * 0.18f, gap = s * 0.1f;
                    float off = (s - (d * 3 + gap * 2)) / 2;
                    for (int gx = 0; gx < 3; gx++)
                        for (int gy = 0; gy < 3; gy++)
                            c.drawRoundRect(new RectF(ox + off + gx * (d + gap), oy + off + gy * (d + gap),
                                    ox + off + gx * (d + gap) + d, oy + off + gy * (d + gap) + d),
                                    d * 0.25f, d * 0.25f, paint);
                    break;
                case GEAR:
                    paint.setStyle(Paint.Style.STROKE);
                    // A ring of radius 0.22s and a hub, then eight teeth every 45° from 0.27s to
                    // 0.36s, drawn with a thicker stroke.
                    float cx = ox + s / 2, cy = oy + s / 2, r = s * 0.22f;
                    c.drawCircle(cx, cy, r, paint);
                    c.drawCircle(cx, cy, s * 0.07f, paint);
                    paint.setStrokeWidth(s * 0.1f);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        c.drawLine(cx + (float) Math.cos(a) * s * 0.27f, cy + (float) Math.sin(a) * s * 0.27f,
                                cx + (float) Math.cos(a) * s * 0.36f, cy + (float) Math.sin(a) * s * 0.36f, paint);
                    }
                    break;
                case INPUT:
                    paint.setStyle(Paint.Style.STROKE);
                    // A screen outline, a stand line beneath it, and a right-pointing arrow
                    // inside.
                    c.drawRoundRect(new RectF(ox + s * 0.14f, oy + s * 0.22f, ox + s * 0.86f, oy + s * 0.7f),
                            s * 0.05f, s * 0.05f, paint);
                    p.moveTo(ox + s * 0.36f, oy + s * 0.84f);
                    p.lineTo(ox + s * 0.64f, oy + s * 0.84f);
                    p.moveTo(ox + s * 0.34f, oy + s * 0.46f);
                    p.lineTo(ox + s * 0.62f, oy + s * 0.46f);
                    p.moveTo(ox + s * 0.52f, oy + s * 0.36f);
                    p.lineTo(ox + s * 0.62f, oy + s * 0.46f);
                    p.lineTo(ox + s * 0.52f, oy + s * 0.56f);
                    c.drawPath(p, paint);
                    break;
            }
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * Always reported as translucent, since the strokes leave most of the bounds clear.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * A 64 px intrinsic square; the rows scale it into their 40 dp image views.
         */
        @Override public int getIntrinsicWidth() { return 64; }
        @Override public int getIntrinsicHeight() { return 64; }
    }
}
