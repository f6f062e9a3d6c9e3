// Stand-in for androidx.webkit.WebSettingsCompat: dark-mode settings applied through the platform
// WebSettings; a feature WebViewFeature reports unsupported throws UnsupportedOperationException.
package androidx.webkit;

import android.webkit.WebSettings;

public class WebSettingsCompat {
    public static final int FORCE_DARK_OFF = 0;
    public static final int FORCE_DARK_AUTO = 1;
    public static final int FORCE_DARK_ON = 2;
    public static final int DARK_STRATEGY_USER_AGENT_DARKENING_ONLY = 0;
    public static final int DARK_STRATEGY_WEB_THEME_DARKENING_ONLY = 1;
    public static final int DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING = 2;

    private WebSettingsCompat() {
    }

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }

    @SuppressWarnings("deprecation")
    public static int getForceDark(WebSettings settings) {
        return settings.getForceDark();
    }

    /**
     * The strategy is never applied: FORCE_DARK_STRATEGY is reported unsupported, so the check
     * always throws.
     */
    public static void setForceDarkStrategy(WebSettings settings, int forceDarkStrategy) {
        requireFeature(WebViewFeature.FORCE_DARK_STRATEGY);
    }

    public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
        settings.setAlgorithmicDarkeningAllowed(allow);
    }

    private static void requireFeature(String feature) {
        if (!WebViewFeature.isFeatureSupported(feature)) {
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
    }
}
