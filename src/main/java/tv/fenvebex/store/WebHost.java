/*
 * Shared pieces of the three WebView hosts: answers virtual-origin requests from the assets, whose
 * first host label names the asset folder, builds the WebView they all use and hides the system
 * bars.
 */
package tv.fenvebex.store;

import android.app.Activity;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Static helpers with no state: read drains a stream into bytes, and serve turns a request URI
 * into an asset file and a MIME type, falling back to notFound. create sets up a WebView with
 * JavaScript and DOM storage on and file, content and mixed-content access off, and hideSystemBars
 * picks the insets API by SDK level.
 */
final class WebHost {
    private WebHost() {}

    /** Reads the whole stream and closes it. */
    static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the given stream even when a read fails.
        try (InputStream s = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** https://store.app.example/index.html is answered from store/index.html. */
    static WebResourceResponse serve(AssetManager assets, Uri uri) {
        String host = uri.getHost(), path = uri.getPath();
        // A missing host or path, or any "..", gives a 404 before an asset is opened.
        if (host == null || path == null || path.contains("..")) return notFound();
        if (path.endsWith("/")) path += "index.html";
        String file = host.split("\\.")[0] + path;
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension, which falls
        // to application/octet-stream.
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime;
        switch (ext) {
            case "html": mime = "text/html"; break;
            case "js": mime = "text/javascript"; break;
            case "css": mime = "text/css"; break;
            case "json": mime = "application/json"; break;
            case "svg": mime = "image/svg+xml"; break;
            case "png": mime = "image/png"; break;
            case "jpg": case "jpeg": mime = "image/jpeg"; break;
            case "webp": mime = "image/webp"; break;
            case "ttf": mime = "font/ttf"; break;
            case "woff2": mime = "font/woff2"; break;
            default: mime = "application/octet-stream";
        }
        try {
            // UTF-8 is declared for text types, JSON and SVG; binary types get no charset.
            return new WebResourceResponse(mime, mime.startsWith("text/") || mime.endsWith("json")
                    || mime.endsWith("xml") ? "UTF-8" : null, new ByteArrayInputStream(read(assets.open(file))));
        } catch (IOException e) {
            return notFound();
        }
    }

    static WebResourceResponse notFound() {
        // This constructor is the one that carries a status code, so the page sees a real 404.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null,
                new ByteArrayInputStream(new byte[0]));
    }

    /** Background of the home screen and its fallback. */
    static int dark() { return 0xFF101519; }

    /** A WebView for the bundled pages; mediaGesture keeps media from playing on its own. */
    static WebView create(Activity activity, int background, boolean mediaGesture) {
        WebView web = new WebView(activity);
        web.setBackgroundColor(background);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Fixed text zoom keeps the pages at their designed size whatever the system font scale.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(mediaGesture);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        return web;
    }

    static void hideSystemBars(Activity activity) {
        // From Android 11 the insets controller is used; older versions get the visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // A swipe shows the bars for a while, after which they hide again.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
