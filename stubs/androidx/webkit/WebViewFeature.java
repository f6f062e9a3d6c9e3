// Stand-in for androidx.webkit.WebViewFeature: which WebSettingsCompat features this device's
// platform WebView API provides. FORCE_DARK maps to WebSettings.setForceDark; FORCE_DARK_STRATEGY
// has no platform API, so it is reported unsupported.
package androidx.webkit;

public class WebViewFeature {
    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String FORCE_DARK_STRATEGY = "FORCE_DARK_STRATEGY";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return FORCE_DARK.equals(feature) || ALGORITHMIC_DARKENING.equals(feature);
    }
}
