/*
 * The Home button override. When Home brings up the system launcher, it opens HomeActivity in its
 * place; if HomeActivity does not show, it counts a failure, and after HomeButton.MAX_FAILURES it
 * pauses until the service is switched on again. A Home press that reaches the service opens the
 * QuickPanel, and while the panel shows it gets the keys.
 */
package tv.fenvebex.store;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class HomeButtonService extends AccessibilityService implements QuickPanel.Host {
    /** How long HomeActivity has to show after it was started. */
    static final long SHOW_MS = 2_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private QuickPanel panel;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        // Switching the service on again ends a pause.
        HomeButton.reset(this);
        panel = new QuickPanel(this, this);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || !HomeButton.GOOGLE_LAUNCHER.equals(String.valueOf(e.getPackageName()))
                || HomeButton.paused(this)) return;
        final long asked = SystemClock.uptimeMillis();
        openHome(null);
        handler.postDelayed(() -> {
            if (HomeButton.homeResumed || HomeButton.shownAt >= asked) {
                HomeButton.reset(this);
            } else if (HomeButton.failure(this) >= HomeButton.MAX_FAILURES) {
                HomeButton.pause(this);
            }
        }, SHOW_MS);
    }

    @Override protected boolean onKeyEvent(KeyEvent e) {
        if (panel == null || HomeButton.paused(this)) return false;
        if (e.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (panel.showing()) { panel.hide(false); openHome(null); }
                else panel.show();
            }
            return true;
        }
        return panel.onKey(e);
    }

    @Override public void onInterrupt() {
        if (panel != null) panel.hide(false);
    }

    @Override public void openHome(String surface) {
        Intent it = new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (surface != null) it.putExtra(HomeActivity.EXTRA_VIEW, surface);
        startActivity(it);
    }
}
