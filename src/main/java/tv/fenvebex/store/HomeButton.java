/*
 * Reports whether the app is currently acting as the TV's home screen, and keeps a paused flag and
 * a failure counter in the same preferences file that Ent uses. Home status is checked in a fixed
 * order: the default HOME resolution, then this app's accessibility service in secure settings,
 * then the stored paused flag. shownAt and homeResumed are volatile, so a write on one thread is
 * seen on others.
 */
package tv.fenvebex.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Tracks how Fenvebex serves as home: as the default HOME app, through the
 * HomeButtonService accessibility override, or paused.
 */
final class HomeButton {
    static final String GOOGLE_LAUNCHER = "com.google.android.apps.tv.launcherx";
    static final int MAX_FAILURES = 3;

    /** Uptime recorded by the last shown() call. */
    static volatile long shownAt;
    static volatile boolean homeResumed;

    private static final String P_PAUSED = "hb.paused";
    private static final String P_PAUSED_AT = "hb.pausedAt";
    private static final String P_FAILS = "hb.failures";

    private HomeButton() {
    }

    static void shown() {
        // Uses uptime, which does not jump when the wall clock changes.
        shownAt = SystemClock.uptimeMillis();
    }

    static ComponentName service(Context c) {
        return new ComponentName(c, HomeButtonService.class);
    }

    /**
     * True only if accessibility is switched on and this app's service is in the colon-separated
     * enabled list. For example, "a/.X:tv.fenvebex.store/tv.fenvebex.store.HomeButtonService" matches
     * on its second entry. Any settings error reads as false.
     */
    static boolean enabled(Context c) {
        try {
            int on = Settings.Secure.getInt(c.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (on != 1) {
                return false;
            }
            String enabled = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (TextUtils.isEmpty(enabled)) {
                return false;
            }
            ComponentName me = service(c);
            for (String part : enabled.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(part.trim());
                if (cn != null && cn.equals(me)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when this app is the default HOME app. */
    static boolean isDefaultHome(Context c) {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo r = c.getPackageManager().resolveActivity(home,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Compares only the package of the activity that HOME resolves to.
            return r != null && r.activityInfo != null
                    && c.getPackageName().equals(r.activityInfo.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /** none | default | override | paused */
    static String status(Context c) {
        // The order matters. A default home that also has the service on reports "default", and
        // "paused" is reported only when neither is active.
        if (isDefaultHome(c)) {
            return "default";
        }
        if (enabled(c)) {
            return "override";
        }
        if (paused(c)) {
            return "paused";
        }
        return "none";
    }

    /** True when Fenvebex is the default home or the accessibility override is on. */
    static boolean effectivelyHome(Context c) {
        return isDefaultHome(c) || enabled(c);
    }

    private static SharedPreferences prefs(Context c) {
        return Ent.prefs(c);
    }

    static boolean paused(Context c) {
        return prefs(c).getBoolean(P_PAUSED, false);
    }

    static void pause(Context c) {
        // Records the pause time and zeroes the failure count.
        prefs(c).edit()
                .putBoolean(P_PAUSED, true)
                .putLong(P_PAUSED_AT, System.currentTimeMillis())
                .putInt(P_FAILS, 0)
                .apply();
    }

    static void reset(Context c) {
        // Clears the flag and the count but leaves P_PAUSED_AT as it was.
        prefs(c).edit()
                .putBoolean(P_PAUSED, false)
                .putInt(P_FAILS, 0)
                .apply();
    }

    static int failure(Context c) {
        // Counts up from the stored value, so the first failure after pause or reset returns 1,
        // then 2.
        int n = prefs(c).getInt(P_FAILS, 0) + 1;
        prefs(c).edit().putInt(P_FAILS, n).apply();
        return n;
    }
}
