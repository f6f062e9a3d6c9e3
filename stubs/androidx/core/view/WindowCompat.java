// Stand-in for androidx.core.view.WindowCompat: the platform Window calls behind it.
package androidx.core.view;

import android.view.View;
import android.view.Window;

public final class WindowCompat {
    private WindowCompat() {
    }

    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        // Calls the API 30 platform method directly with no fallback for older levels, unlike
        // androidx.
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
