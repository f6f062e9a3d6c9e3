// Stand-in for androidx.appcompat.app.AppCompatDelegate: the app-wide night mode, with the real
// MODE_NIGHT_* values. AppCompatActivity applies it to its resources; changing it recreates the
// running AppCompatActivities whose day/night appearance changes.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AppCompatDelegate {
    public static final int MODE_NIGHT_AUTO_TIME = 0;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;
    public static final int MODE_NIGHT_AUTO_BATTERY = 3;
    public static final int MODE_NIGHT_FOLLOW_SYSTEM = -1;
    public static final int MODE_NIGHT_UNSPECIFIED = -100;

    private static int defaultNightMode = MODE_NIGHT_UNSPECIFIED;
    private static final List<WeakReference<AppCompatActivity>> activities = new ArrayList<>();

    AppCompatDelegate() {
    }

    public static void setDefaultNightMode(int mode) {
        switch (mode) {
            case MODE_NIGHT_NO:
            case MODE_NIGHT_YES:
            case MODE_NIGHT_FOLLOW_SYSTEM:
            case MODE_NIGHT_AUTO_TIME:
            case MODE_NIGHT_AUTO_BATTERY:
                break;
            default:
                Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode");
                return;
        }
        if (defaultNightMode == mode) return;
        defaultNightMode = mode;
        for (AppCompatActivity activity : liveActivities()) {
            int wanted = nightUiModeFor(activity.getApplicationContext());
            if (wanted == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                wanted = activity.getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            }
            int shown = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Recreates even when the activity declares that it handles uiMode changes itself. The
            // library then updates the resources in place and calls onConfigurationChanged.
            if (wanted != shown && !activity.isFinishing()) activity.recreate();
        }
    }

    public static int getDefaultNightMode() {
        return defaultNightMode;
    }

    /** The uiMode night bits the current mode forces, or UI_MODE_NIGHT_UNDEFINED to follow the system. */
    static int nightUiModeFor(Context context) {
        switch (defaultNightMode) {
            case MODE_NIGHT_YES:
                return Configuration.UI_MODE_NIGHT_YES;
            case MODE_NIGHT_NO:
                return Configuration.UI_MODE_NIGHT_NO;
            case MODE_NIGHT_AUTO_BATTERY: {
                PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return power != null && power.isPowerSaveMode() ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
            }
            // MODE_NIGHT_AUTO_TIME falls through to here and follows the system setting. The
            // library picks night from the time of day.
            default:
                return Configuration.UI_MODE_NIGHT_UNDEFINED;
        }
    }

    static synchronized void track(AppCompatActivity activity) {
        activities.add(new WeakReference<>(activity));
    }

    static synchronized void untrack(Activity activity) {
        for (Iterator<WeakReference<AppCompatActivity>> it = activities.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            if (a == null || a == activity) it.remove();
        }
    }

    private static synchronized List<AppCompatActivity> liveActivities() {
        List<AppCompatActivity> live = new ArrayList<>();
        for (WeakReference<AppCompatActivity> ref : activities) {
            AppCompatActivity a = ref.get();
            // another Application's activities belong to a process that has ended
            if (a != null && !a.isDestroyed() && a.getApplication() == ActivityThread.currentApplication()) live.add(a);
        }
        return live;
    }
}
