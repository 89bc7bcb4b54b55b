/*
 * Builds a panel theme's look from the "themes" table in a JSON asset and turns it into colours,
 * pixel sizes, fonts, icons and two kinds of Drawable. load() parses the table once into the
 * static specs and builds a PanelStyle for the requested theme or for "paper-sky". The constructor
 * and look() convert colours through col and dp values through dp using the display density.
 * background() returns a Surface that paints flat colour, a cover-cropped wallpaper, a tint, a
 * wash, a procedural texture and an edge strip. row() returns a RowBox that stacks glow, shadow,
 * ring, fill, focus effects, bars, border and caret from one Look; fonts and wallpapers are cached
 * statically, icons per instance.
 */
package tv.fenvebex.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A panel theme's skin: the display fonts, the tinted backdrop and the row boxes, read from
 * the asset home/tv/themes/panel-specs.json.
 *
 * Each theme defines a `rest` and a `focus` look (fill, ink, border, glow, ring, shadow, caret,
 * shimmer, burst, bars), and icons can be looked up per key. Absent keys fall back to soft
 * defaults, and unknown themes fall back to "paper-sky".
 */
final class PanelStyle {

    private static final String TAG = "FenvebexPanelStyle";

    /** One row state. A colour of 0 means "skip that layer". */
    static final class Look {
        int fill;                                  // row fill (0 = transparent)
        int text;                                  // label colour
        int borderW, borderC;                      // solid outline
        int glowR, glowC;                          // outer glow
        int ringW, ringC;                          // ring around the row
        int shadowDx, shadowDy, shadowC;           // offset shadow
        int cursor;                                // caret colour (0 = off)
        int shimmer;                               // light sweep colour
        int burst;                                 // burst lines near the trailing edge
        float scale = 1f;                          // scale
        float rotate;                              // rotation
        float tilt;                                // tilt
        /**
         * Both are converted from dp in look(), unlike scale, rotate and tilt, which keep their
         * raw JSON values.
         */
        float lift, nudge;                         // translate (already px)
        int underW, underC;                        // bottom underline
        int barW, barC;                            // leading accent bar
        int ruleW, ruleC;                          // bottom rule
    }

    /**
     * The parsed "themes" object, read on the first load() and kept for the life of the process;
     * later calls only look up theme ids in it.
     */
    private static JSONObject specs;
    /**
     * Wallpaper bitmaps keyed "id:WxH". A null result is stored too, so a wallpaper that failed to
     * decode is not retried for the same key.
     */
    private static final Map<String, Bitmap> WALL = new HashMap<>();
    /**
     * Typefaces keyed by font name and shared by every instance; a font that failed to load is
     * stored as Typeface.DEFAULT, so it is never retried.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    private final Context ctx;
    /**
     * Per-instance icon cache that also stores null for keys with no usable image.
     */
    private final Map<String, Drawable> icons = new HashMap<>();

    final String id, layout, texture;
    /**
     * ARGB colours resolved through col with built-in fallbacks; accent2 falls back to the
     * resolved accent, so a theme with one accent uses it for both.
     */
    final int bg, plate, ink, muted, accent, accent2, line;
    final Look rest, focus;
    /**
     * Corner radius in pixels, or -1 for a pill whose radius is half the row height. For example,
     * 12 dp at density 2 gives 24 px.
     */
    final int radius;
    final Typeface display, body;
    final float displayScale, bodyScale;
    final float density;
    final String wallpaper;
    final int[] tint;
    final boolean pixelated;
    /**
     * Edge strip width in pixels and its colour; both are 0 when the theme has no "edge" array,
     * which turns the strip off.
     */
    final int edgeW, edgeC;
    final String nameEn, nameAr;
    /**
     * Maps icon keys to PNG file stems under the theme's panel folder; null when the theme has no
     * "icons" object.
     */
    private final JSONObject iconKeys;

    private PanelStyle(Context ctx, String id, JSONObject o) {
        this.ctx = ctx;
        this.id = id;
        density = ctx.getResources().getDisplayMetrics().density;
        layout = o.optString("layout", "");
        texture = o.optString("texture", "none");
        bg = col(o.optString("bg"), 0xFF101519);
        plate = col(o.optString("plate"), 0xFF1B2128);
        ink = col(o.optString("ink"), 0xFFFFFFFF);
        muted = col(o.optString("muted"), 0xB3FFFFFF);
        accent = col(o.optString("accent"), 0xFF70F6EF);
        accent2 = col(o.optString("accent2"), accent);
        line = col(o.optString("line"), 0x33FFFFFF);
        int r = o.optInt("radius", 12);
        // Any negative JSON radius collapses to the -1 pill sentinel, so -5 and -1 behave the
        // same.
        radius = r < 0 ? -1 : dp(r);

        String fd = o.optString("fontDisplay", "sans"), fb = o.optString("fontBody", "sans");
        display = font(ctx, fd);
        body = font(ctx, fb);

        // Per-font scale factors: the pixel faces are scaled down, the hand face up,
        // everything else stays at its authored size.
        displayScale = "caveat".equals(fd) ? 1.35f : "silkscreen".equals(fd) ? 0.82f
                : "bungee".equals(fd) ? 0.90f : 1f;
        bodyScale = "silkscreen".equals(fb) ? 0.80f
                : "mono".equals(fb) ? 0.92f : 1f;
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // wallpaper null and turns off every wallpaper layer in Surface.
        wallpaper = o.isNull("wallpaper") ? null : o.optString("wallpaper", null);
        JSONArray t = o.optJSONArray("tint");
        tint = new int[t == null ? 0 : t.length()];
        // Each tint entry goes through col with 0 as the fallback. The gradient is drawn only when
        // there are at least two entries.
        for (int i = 0; i < tint.length; i++) tint[i] = col(t.optString(i), 0);
        pixelated = o.optBoolean("pixelated");

        JSONArray e = o.optJSONArray("edge");
        // "edge" is read as [width in dp, colour]; optInt on a missing index yields 0, which
        // leaves the strip off.
        edgeW = e == null ? 0 : dp(e.optInt(0));
        edgeC = e == null ? 0 : col(e.optString(1), 0);

        // Both states get the theme ink as their default label colour, so a state with no JSON
        // object still has readable text.
        rest = look(o.optJSONObject("rest"), ink);
        focus = look(o.optJSONObject("focus"), ink);

        JSONObject nm = o.optJSONObject("name");
        nameEn = nm == null ? "Fenvebex" : nm.optString("en", "Fenvebex");
        nameAr = nm == null ? "سكينلي" : nm.optString("ar", "سكينلي");
        iconKeys = o.optJSONObject("icons");
    }

    /**
     * Returns null when the asset cannot be read or parsed, or when neither the requested theme
     * nor "paper-sky" exists, so every caller must handle null.
     */
    static PanelStyle load(Context ctx, String id) {
        try {
            if (specs == null)
                try (InputStream in = ctx.getAssets().open("home/tv/themes/panel-specs.json")) {
                    specs = new JSONObject(new String(WebHost.read(in), StandardCharsets.UTF_8))
                            .getJSONObject("themes");
                }
            // A null id becomes the empty key. That key falls through to "paper-sky" unless the
            // table has an entry under "".
            JSONObject o = specs.optJSONObject(id == null ? "" : id);
            if (o == null) o = specs.optJSONObject("paper-sky");
            // The spec's own "id" field wins over the requested one. This matters after a
            // fallback, because the id then builds icon paths and wallpaper cache keys.
            return o == null ? null : new PanelStyle(ctx, o.optString("id", id), o);
        } catch (Exception e) {
            Log.w(TAG, "panel spec unavailable: " + e);
            return null;
        }
    }

    /**
     * With no state object, every colour stays 0 and scale stays 1, so RowBox skips every layer
     * and only the text colour is set.
     */
    private Look look(JSONObject o, int ink) {
        Look l = new Look();
        if (o == null) { l.text = ink; return l; }
        l.fill = col(o.optString("fill"), 0);
        l.text = col(o.optString("text"), ink);
        int[] bd = pair(o, "border"); l.borderW = bd[0]; l.borderC = bd[1];
        int[] rg = pair(o, "ring"); l.ringW = rg[0]; l.ringC = rg[1];
        int[] gl = pair(o, "glow"); l.glowR = gl[0]; l.glowC = gl[1];
        int[] bar = pair(o, "bar"); l.barW = bar[0]; l.barC = bar[1];
        int[] un = pair(o, "underline"); l.underW = un[0]; l.underC = un[1];
        int[] rl = pair(o, "rule"); l.ruleW = rl[0]; l.ruleC = rl[1];
        JSONArray sh = o.optJSONArray("shadow");
        // A shadow needs exactly three entries, [dx dp, dy dp, colour]; any other length leaves
        // the shadow off.
        if (sh != null && sh.length() == 3) {
            l.shadowDx = dp(sh.optInt(0)); l.shadowDy = dp(sh.optInt(1));
            l.shadowC = col(sh.optString(2), 0);
        }
        l.cursor = col(o.optString("cursor"), 0);
        l.shimmer = col(o.optString("shimmer"), 0);
        l.burst = col(o.optString("burst"), 0);
        // optDouble defaults keep an absent key neutral: scale 1 and no rotation or tilt.
        l.scale = (float) o.optDouble("scale", 1.0);
        l.rotate = (float) o.optDouble("rotate", 0.0);
        l.tilt = (float) o.optDouble("tilt", 0.0);
        l.lift = dp((float) o.optDouble("lift", 0.0));
        l.nudge = dp((float) o.optDouble("nudge", 0.0));
        return l;
    }

    /** A [width, colour] spec; [0,0] = absent. */
    private int[] pair(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        if (a == null || a.length() < 2) return new int[]{0, 0};
        int w = a.optInt(0);
        return new int[]{w == 0 ? 0 : Math.max(1, dp(w)), col(a.optString(1), 0)};
    }

    /**
     * Rounds to the nearest pixel. For example, 2.2 dp at density 1.5 is round(3.3) = 3 px.
     */
    int dp(float v) { return Math.round(v * density); }
    /**
     * All colour parsing goes through QuickPanel.color, with d as the fallback value passed along.
     */
    static int col(String hex, int d) { return QuickPanel.color(hex, d); }

    boolean hasCursor() { return focus.cursor != 0; }

    /** A ring, shadow or glow grows OUTSIDE the row rect, so the row reserves this much
     *  room on every side. */
    int effectMargin() {
        // Only the focus look is measured, so rest and focus rows are inset by the same amount and
        // the box keeps its place when focus moves. At density 2, with ring 6 px and shadow (4, 8)
        // px, m = 8; a glow raises it to dp(6) = 12, and the result is max(8, 12 + 4) = 16 px.
        int m = Math.max(focus.ringW, Math.max(Math.abs(focus.shadowDx), Math.abs(focus.shadowDy)));
        if (focus.glowR > 0) m = Math.max(m, dp(6));
        return Math.max(dp(4), m + dp(2));
    }

    /** Per-key glyph from panel/<id>/<file>.png; cached, null when absent. */
    Drawable icon(String key) {
        // containsKey rather than a null check, because missing icons are cached as null.
        if (icons.containsKey(key)) return icons.get(key);
        Drawable d = null;
        String file = iconKeys == null ? null : iconKeys.optString(key, null);
        // A missing asset or a failed decode is logged and leaves d null. The path uses the
        // resolved id, not the id passed to load().
        if (file != null) try (InputStream in = ctx.getAssets().open("panel/" + id + "/" + file + ".png")) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b != null) {
                d = new BitmapDrawable(ctx.getResources(), b);
                // Pixel-art themes turn off bitmap filtering and anti-aliasing so scaled glyphs
                // keep hard pixel edges.
                if (pixelated) {
                    ((BitmapDrawable) d).setFilterBitmap(false);
                    ((BitmapDrawable) d).setAntiAlias(false);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "icon " + key + " for " + id + ": " + e);
        }
        // The result is cached even when null, so a missing icon is looked up only once per
        // instance.
        icons.put(key, d);
        return d;
    }

    /** The backdrop: flat bg, the wallpaper cropped to fill, an optional vertical tint,
     *  a darkening wash, the texture and an optional edge strip. */
    Drawable background(boolean rtl) {
        return new Surface(rtl);
    }

    /** One row box in the given state. */
    Drawable row(boolean focused, boolean rtl) {
        // A new drawable is built on each call; focused selects the focus look and also turns on
        // the focus-only layers.
        return new RowBox(focused ? focus : rest, focused, rtl);
    }

    // ── rendering ────────────────────────────────────────────────────────

    private final class Surface extends Drawable {
        private final boolean rtl;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Surface(boolean rtl) { this.rtl = rtl; }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            int w = b.width(), h = b.height();
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // The bg alpha is forced to opaque so the base layer matches the OPAQUE value returned
            // by getOpacity.
            p.setColor(bg | 0xFF000000);
            c.drawRect(b, p);

            // The wallpaper is prepared at exactly w×h, so drawing it into the bounds with a null
            // source rect does no further scaling.
            Bitmap wall = wallpaper(w, h);
            if (wall != null) {
                c.drawBitmap(wall, null, b, new Paint(pixelated ? 0 : Paint.FILTER_BITMAP_FLAG));
                if (tint.length >= 2) {
                    // Vertical tint gradient over the wallpaper.
                    int[] grad = tint.clone();
                    // Null positions spread the tint colours evenly from top to bottom.
                    p.setShader(new LinearGradient(0, 0, 0, h, grad, null, Shader.TileMode.CLAMP));
                    c.drawRect(b, p);
                    p.setShader(null);
                }
                // A wash of the bg hue at alpha 0xA8 (168 of 255, about 66%) darkens the wallpaper
                // toward the theme colour. It is drawn only when a wallpaper was drawn.
                p.setColor((bg & 0x00FFFFFF) | 0xA8000000);
                c.drawRect(b, p);
            }

            // The texture goes on after the wash, so its marks stay at full strength over the
            // wallpaper.
            texture(c, w, h);

            if (edgeW > 0 && edgeC != 0) {
                p.setColor(edgeC);
                // The strip sits on the leading side: the right in RTL layouts, the left
                // otherwise.
                if (rtl) c.drawRect(w - edgeW, 0, w, h, p);
                else c.drawRect(0, 0, edgeW, h, p);
            }
        }

        /** Deterministic texture dusting — same marks every frame, nothing animates. */
        private void texture(Canvas c, int w, int h) {
            p.setStyle(Paint.Style.FILL);
            // Any other texture name, including the "none" default, draws nothing because the
            // switch has no default case.
            switch (texture) {
                case "halftone": {                       // ink dots, shrinking downwards
                    int gap = dp(9);
                    for (int y = 0; y < h; y += gap) {
                        // The dot radius falls linearly to zero at the bottom. At density 2,
                        // dp(2.2f) = 4, so dots stop once y passes 85% of h, where r drops below
                        // 0.6.
                        float r = dp(2.2f) * (1f - (float) y / h);
                        if (r < 0.6f) break;
                        p.setColor((accent & 0x00FFFFFF) | 0x38000000);
                        // Odd rows start half a gap in, giving a staggered grid: with gap 18, row
                        // 1 starts at x = 9.
                        for (int x = (y / gap % 2) * gap / 2; x < w; x += gap) c.drawCircle(x, y, r, p);
                    }
                    break;
                }
                case "scanlines":                        // crt
                    p.setColor(0x26000000);
                    // Each 4 dp period has a dark band 2 dp tall, which covers half the height.
                    for (int y = 0; y < h; y += dp(4)) c.drawRect(0, y, w, y + dp(2), p);
                    break;
                case "led": {                            // dot matrix
                    p.setColor((ink & 0x00FFFFFF) | 0x14000000);
                    for (int y = dp(3); y < h; y += dp(8))
                        for (int x = dp(3); x < w; x += dp(8)) c.drawCircle(x, y, dp(1.4f), p);
                    break;
                }
                case "stars": {                          // night sky
                    // A fixed seed gives the same 90 stars with alpha 60 to 209 on every draw.
                    // Positions still scale with w and h, so resizing moves them.
                    Random r = new Random(7);
                    for (int i = 0; i < 90; i++) {
                        p.setColor(Color.argb(60 + r.nextInt(150), 255, 255, 255));
                        // Math.max(1, …) keeps the bound positive, because Random.nextInt(0)
                        // throws on empty bounds.
                        c.drawCircle(r.nextInt(Math.max(1, w)), r.nextInt(Math.max(1, h)),
                                dp(r.nextInt(3) == 0 ? 1.6f : 0.9f), p);
                    }
                    break;
                }
                case "dots":                             // speckle
                    p.setColor(0x4DFFFFFF);
                    // Rows alternate a dp(17) offset, half the 34 dp spacing, to stagger the
                    // speckle.
                    for (int y = dp(14); y < h; y += dp(34))
                        for (int x = dp(14) + ((y / dp(34)) % 2) * dp(17); x < w; x += dp(34))
                            c.drawCircle(x, y, dp(3), p);
                    break;
                case "lines":                            // paper ruling
                    p.setColor((line & 0x00FFFFFF) | 0x1A000000);
                    for (int y = dp(30); y < h; y += dp(30))
                        c.drawRect(0, y, w, y + Math.max(1, dp(1) / 2f + 0.5f), p);
                    break;
            }
        }

        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * Alpha and colour filters are ignored; the surface always paints as specified.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }

    private Bitmap wallpaper(int w, int h) {
        // Returns null without touching the cache when no wallpaper is set or the bounds are
        // empty.
        if (wallpaper == null || w <= 0 || h <= 0) return null;
        String key = id + ":" + w + "x" + h;
        if (WALL.containsKey(key)) return WALL.get(key);
        Bitmap out = null;
        try (InputStream in = ctx.getAssets().open(wallpaper)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decodes at half width and half height, a quarter of the pixels, before cropping and
            // scaling.
            o.inSampleSize = 2;
            Bitmap src = BitmapFactory.decodeStream(in, null, o);
            if (src != null) {
                // Cover-fit: take the frame's aspect from the right edge.
                int sw = src.getWidth(), sh = src.getHeight();
                // Example: the image decodes to 960×540 and the frame is 800×720. Then cw =
                // round(540 × 800 / 720) = 600, so columns 360–959 are kept. A frame wider than
                // the image aspect gives cw = sw and stretches the whole image.
                int cw = Math.min(sw, Math.round((float) sh * w / h));
                Bitmap crop = Bitmap.createBitmap(src, sw - cw, 0, cw, sh);
                // Filtering is off for pixel-art themes so upscaling keeps hard pixels.
                out = Bitmap.createScaledBitmap(crop, w, h, !pixelated);
                // Bitmap.createBitmap can return the source itself when the crop covers the whole
                // image; the check stops that bitmap from being recycled twice.
                if (crop != src) crop.recycle();
                src.recycle();
            }
        } catch (Exception e) {
            Log.w(TAG, "wallpaper " + wallpaper + ": " + e);
        }
        // Clearing before the put leaves at most one bitmap in the cache, across all themes and
        // sizes.
        WALL.clear();                                             // one panel at a time
        WALL.put(key, out);
        return out;
    }

    private final class RowBox extends Drawable {
        private final Look s;
        private final boolean on, rtl;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RowBox(Look s, boolean on, boolean rtl) { this.s = s; this.on = on; this.rtl = rtl; }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            // Every effect that can reach outside r (glow, shadow, ring) then stays inside the
            // drawable bounds.
            int m = effectMargin();
            RectF r = new RectF(b.left + m, b.top + m, b.right - m, b.bottom - m);
            float rr = radius < 0 ? r.height() / 2 : radius;
            p.setStyle(Paint.Style.FILL);
            // The one Paint is reused across draws and steps that change style, mask and shader,
            // so all three are reset at the start.
            p.setMaskFilter(null);
            p.setShader(null);

            // 1. outer glow (blurred plate below the fill)
            if (s.glowC != 0 && s.glowR > 0) {
                p.setColor(s.glowC);
                // OUTER blur paints only outside the shape, so the glow never tints the fill.
                // glowR is already in pixels from pair().
                p.setMaskFilter(new BlurMaskFilter(s.glowR, BlurMaskFilter.Blur.OUTER));
                c.drawRoundRect(r, rr, rr, p);
                p.setMaskFilter(null);
            }
            // 2. hard offset shadow (not blurred)
            if (s.shadowC != 0 && (s.shadowDx != 0 || s.shadowDy != 0)) {
                p.setColor(s.shadowC);
                RectF sh = new RectF(r);
                // The shadow offset is mirrored horizontally in RTL, so it falls on the same side
                // relative to the reading direction.
                sh.offset(rtl ? -s.shadowDx : s.shadowDx, s.shadowDy);
                c.drawRoundRect(sh, rr, rr, p);
            }
            // 3. ring
            if (s.ringW > 0 && s.ringC != 0) {
                p.setColor(s.ringC);
                RectF rg = new RectF(r);
                rg.inset(-s.ringW, -s.ringW);
                // The ring is a filled, grown rect behind the fill; only the fill hides its
                // middle. Its corner radius stays concentric: rr 24 with ring 6 gives 30, a square
                // corner stays 0, and a pill uses half the grown height.
                float rrr = radius < 0 ? rg.height() / 2 : rr + (rr > 0 ? s.ringW : 0);
                c.drawRoundRect(rg, rrr, rrr, p);
            }
            // 4. fill
            if (s.fill != 0) {
                p.setColor(s.fill);
                c.drawRoundRect(r, rr, rr, p);
            }
            // 5. shimmer / burst (focus only)
            if (on && s.shimmer != 0) {
                float x = r.left + r.width() * 0.35f;
                // The gradient runs diagonally from 35% to 65% of the width, so the bright band
                // peaks at about half width and fades to clear on both sides.
                p.setShader(new LinearGradient(x, r.top, x + r.width() * 0.3f, r.bottom,
                        new int[]{0x00000000, s.shimmer, 0x00000000}, null, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, rr, rr, p);
                p.setShader(null);
            }
            if (on && s.burst != 0) {
                // Burst lines use the burst hue at fixed alpha 0x55, about a third, whatever alpha
                // the theme gives.
                p.setColor((s.burst & 0x00FFFFFF) | 0x55000000);
                p.setStrokeWidth(dp(2));
                p.setStyle(Paint.Style.STROKE);
                float cx = rtl ? r.left + dp(18) : r.right - dp(18), cy = r.centerY();
                for (int i = -2; i <= 2; i++) {
                    c.drawLine(cx, cy + i * dp(7),
                            cx + (rtl ? -1 : 1) * dp(Math.abs(i) * 6 - 26), cy + i * dp(9), p);
                }
                p.setStyle(Paint.Style.FILL);
            }
            // 6. accent bars
            if (s.barW > 0 && s.barC != 0) {
                p.setColor(s.barC);
                // The accent bar hugs the leading edge: the right in RTL, the left otherwise.
                if (rtl) c.drawRect(r.right - s.barW, r.top, r.right, r.bottom, p);
                else c.drawRect(r.left, r.top, r.left + s.barW, r.bottom, p);
            }
            if (s.underW > 0 && s.underC != 0) {
                p.setColor(s.underC);
                c.drawRect(r.left, r.bottom - s.underW, r.right, r.bottom, p);
            }
            if (s.ruleW > 0 && s.ruleC != 0) {
                p.setColor(s.ruleC);
                // The rule and the underline fill the same bottom strip; when both are set, the
                // rule is drawn on top.
                c.drawRect(r.left, r.bottom - s.ruleW, r.right, r.bottom, p);
            }
            // 7. border
            if (s.borderW > 0 && s.borderC != 0) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(s.borderW);
                p.setColor(s.borderC);
                RectF rb = new RectF(r);
                // Insetting by half the stroke keeps the whole border inside r, and the reduced
                // radius, clamped at 0, keeps it parallel to the fill's corners.
                rb.inset(s.borderW / 2f, s.borderW / 2f);
                float brr = Math.max(0, rr - s.borderW / 2f);
                c.drawRoundRect(rb, brr, brr, p);
                p.setStyle(Paint.Style.FILL);
            }
            // 8. cursor caret near the leading edge (focus only)
            if (on && s.cursor != 0) {
                p.setColor(s.cursor);
                float u = dp(4), cy = r.centerY();
                float ox = rtl ? r.right - dp(10) : r.left + dp(10);
                int dir = rtl ? -1 : 1;
                for (int i = 0; i < 4; i++) {                      // four-step chevron
                    float x0 = ox + dir * i * u, x1 = ox + dir * (i + 1) * u;
                    // Bars step away from the leading edge, each u wide, with full heights 8u, 6u,
                    // 4u and 2u, forming a chevron pointing toward the label. At density 2, u = 8
                    // px, so the first bar is 64 px tall.
                    c.drawRect(Math.min(x0, x1), cy - (4 - i) * u,
                            Math.max(x0, x1), cy + (4 - i) * u, p);
                }
            }
        }

        /**
         * Rows may leave areas unpainted and draw partly transparent layers, so they report
         * TRANSLUCENT.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }

    // ── type ─────────────────────────────────────────────────────────────

    private static Typeface font(Context ctx, String key) {
        // containsKey is enough here, because failures are cached as DEFAULT rather than null.
        if (FONTS.containsKey(key)) return FONTS.get(key);
        Typeface t;
        try {
            switch (key) {
                case "silkscreen": case "bungee": case "caveat": case "fredoka":
                    // A missing or unreadable font asset throws out of createFromAsset; the outer
                    // catch logs it and uses Typeface.DEFAULT.
                    t = Typeface.createFromAsset(ctx.getAssets(), "panel-fonts/" + key + ".ttf");
                    break;
                case "serif": t = Typeface.SERIF; break;
                case "mono": t = Typeface.MONOSPACE; break;
                default:
                    try {
                        // Any key not matched above, including "sans", tries one bundled face and
                        // falls back to DEFAULT without logging.
                        t = Typeface.createFromAsset(ctx.getAssets(), "home/assets/google-sans-500.ttf");
                    } catch (Exception e) {
                        t = Typeface.DEFAULT;
                    }
            }
        } catch (Exception e) {
            Log.w(TAG, "font " + key + ": " + e);
            t = Typeface.DEFAULT;
        }
        // Both successes and fallbacks are cached, so each key is resolved once per process.
        FONTS.put(key, t);
        return t;
    }
}
