package org.welvavio.mobile.activities;

import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.support.AppBrowserSupport;

/**
 * The scanner offered before sign-in: it reads only team and event join codes (AppService turns
 * every other code away for this scanner) and opens the code's sign-in page in the in-app
 * browser.
 */
public class LoginQRScannerActivity extends QRScannerActivity {

    @Override
    protected void handleUrl(IJSONObject json) {
        if ("join-group".equals(json.getString("type"))) {
            new AppBrowserSupport(this).launchInApp(json.getString("signinUrl"));
            finish();
        } else {
            resumeScanning();
        }
    }

    @Override
    protected String getContextName() {
        return "LOGIN-QR-SCANNER";
    }
}
