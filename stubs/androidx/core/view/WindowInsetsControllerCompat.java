// Stand-in for androidx.core.view.WindowInsetsControllerCompat: drives the window's platform
// WindowInsetsController (bar appearance, showing and hiding system bars).
package androidx.core.view;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private final Window window;

    /**
     * The view is ignored, and only the API 30 platform controller is used. androidx falls back to
     * system UI flags on older levels.
     */
    public WindowInsetsControllerCompat(Window window, android.view.View view) {
        this.window = window;
    }

    private WindowInsetsController controller() {
        return window.getInsetsController();
    }

    public void setAppearanceLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    public boolean isAppearanceLightStatusBars() {
        WindowInsetsController c = controller();
        return c != null && (c.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    public void setAppearanceLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }

    public boolean isAppearanceLightNavigationBars() {
        WindowInsetsController c = controller();
        return c != null && (c.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0;
    }

    public void show(int types) {
        WindowInsetsController c = controller();
        if (c != null) c.show(types);
    }

    public void hide(int types) {
        WindowInsetsController c = controller();
        if (c != null) c.hide(types);
    }

    private void setAppearance(int flag, boolean on) {
        WindowInsetsController c = controller();
        if (c != null) c.setSystemBarsAppearance(on ? flag : 0, flag);
    }
}
