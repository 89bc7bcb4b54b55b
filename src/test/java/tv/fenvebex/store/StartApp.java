package tv.fenvebex.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.Stubs;

/**
 * Starts the app the way Android does, with the stubs/ servers running (see the README):
 * -Dapp=HOME (the default) resolves the HOME intent, -Dapp=LAUNCHER the TV launcher intent, and any
 * other value names an activity of the manifest. It prints what the activity loaded and saves its
 * window as target/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Stubs.start();
        String app = System.getProperty("app", "HOME");
        Intent intent = "HOME".equals(app) ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                : "LAUNCHER".equals(app) ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                : new Intent().setComponent(new ComponentName(BuildConfig.APPLICATION_ID, getClass().getPackage().getName() + "." + app));
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (ri == null) throw new IllegalArgumentException("The manifest has no activity for " + app);
        Class<? extends Activity> type = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the activity's timers run, HomeActivity's watchdog included, as a page with no script engine would.
        ShadowLooper.idleMainLooper(HomeActivity.WATCHDOG_MS, TimeUnit.MILLISECONDS);
        WebView web = AppTest.web(a);
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        System.out.println("Started " + ri.activityInfo.name + " for " + intent);
        if (url != null) {
            System.out.println("Loaded " + url + " (" + AppTest.served(web, url).length() + " characters served from the assets)");
        }
        View root = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved its window as " + png.getAbsolutePath());
    }
}
