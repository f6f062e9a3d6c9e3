/*
 * Drives the sign-in screen through three panels (reporting opt-in, login/sign-up picker and a
 * completion state) and returns a success or error result to whoever started it. On creation it
 * picks the first panel from whether the opt-in was already seen and wires the buttons; the opt-in
 * buttons record the choice through AccountService and move to the picker. The sign-up and login
 * buttons open a sign-in URL in an in-app browser. The browser's return arrives as an ACTION_VIEW
 * intent whose query parameters finish the activation on a background thread. After that the
 * activity finishes with RESULT_OK, or shows an error dialog and finishes with
 * MainActivity.RESULT_ERROR.
 */
package org.welvavio.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.welvavio.base.util.URLUtil;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.R;
import org.welvavio.mobile.service.AccountService;
import org.welvavio.mobile.support.AppBrowserSupport;

public class LoginActivity extends SupportActivity {
    /**
     * Bundle keys for the two fields that onSaveInstanceState writes and onCreate reads back when
     * the activity is recreated.
     */
    private static final String HAS_SHOWN_REPORTING_OPT_IN_KEY = "hasShownReportingOptIn";
    private static final String CURRENT_VIEW_MODE_KEY = "currentViewMode";

    /**
     * Tracks which panel is visible; showReportingOptIn and onBackPressed branch on it.
     */
    private enum ViewMode {
        REPORTING_OPT_IN,
        LOGIN_OR_SIGNUP,
        LOGIN_COMPLETION
    }

    private AccountService accountService;

    /**
     * Set only when the opt-in panel is really displayed, so a back press from the picker returns
     * to the opt-in only if the user saw it earlier.
     */
    private boolean hasShownReportingOptIn = false;
    private ViewMode currentViewMode = ViewMode.REPORTING_OPT_IN;

    public LoginActivity() {
        super(R.layout.activity_login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service comes from the application's injector and must be set before any listener or
        // the seen-check below uses it.
        this.accountService = ((CTApplication)this.getApplication()).getApp().injector.accountService();
        this.findViewById(R.id.decline_reporting_button).setOnClickListener(view -> {
            this.accountService.recordReportingOptIn(false); // Clicked "No"
            showLogin();
        });
        this.findViewById(R.id.accept_reporting_button).setOnClickListener(view -> {
            this.accountService.recordReportingOptIn(true); // Clicked "Yes"
            showLogin();
        });
        findViewById(R.id.qr_quick_start).setOnClickListener(view -> startActivity(new Intent(this, LoginQRScannerActivity.class)));
        findViewById(R.id.sign_up_button).setOnClickListener(view -> startActivation(true, "Unable to determine sign-up URL"));
        findViewById(R.id.log_in_button).setOnClickListener(view -> startActivation(false, "Unable to determine login URL"));

        // The first panel comes from the stored "seen" flag, so a user who already answered goes
        // straight to the picker.
        final boolean hasSeenOptIn = this.accountService.hasSeenReportingOptIn().getBoolean("seen");
        if (hasSeenOptIn) {
            showLogin();
        } else {
            showReportingOptIn();
        }

        overridePendingTransition(R.anim.slide_in_bottom, 0);

        // A missing mode key falls back to REPORTING_OPT_IN, and valueOf turns the saved name back
        // into the enum constant.
        if (savedInstanceState != null) {
            this.hasShownReportingOptIn = savedInstanceState.getBoolean(HAS_SHOWN_REPORTING_OPT_IN_KEY);
            String mode = savedInstanceState.getString(CURRENT_VIEW_MODE_KEY, ViewMode.REPORTING_OPT_IN.name());
            this.currentViewMode = ViewMode.valueOf(mode);
        }

        // Only a fresh creation handles the launch intent, so recreating the activity does not run
        // the activation again for the same intent.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }

        // Let the app bounds extend into the system bar area.
        EdgeToEdge.enable(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Deep links that arrive while the activity is already open come through here rather than
        // through onCreate.
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Ignores anything that is not an ACTION_VIEW intent carrying a data URI, so a plain launch
     * just shows the panels.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;

        Uri uri = intent.getData();
        if (uri == null) return;

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Hides every panel before the background call so the user can't start another sign-in
        // while the activation is running.
        showLoginCompletion();
        support.onBackgroundThread(() -> {
            // The query string is split into a map; for example, a query of code=abc&name=Phone
            // passes "abc" and "Phone" to finishActivation.
            Map<String, String> params = URLUtil.parseQueryFromUrl(uri.toString());
            return this.accountService.finishActivation(params.get("code"), params.get("name"));
        }, message -> {
            finishLogin(true);
        }, error -> {
            finishLoginWithError(error.getMessage());
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_SHOWN_REPORTING_OPT_IN_KEY, this.hasShownReportingOptIn);
        outState.putString(CURRENT_VIEW_MODE_KEY, this.currentViewMode.name());
    }

    @Override
    public void onBackPressed() {
        if (this.hasShownReportingOptIn && this.currentViewMode.equals(ViewMode.LOGIN_OR_SIGNUP)) {
            // The mode is reset first because showReportingOptIn would otherwise see
            // LOGIN_OR_SIGNUP and redirect straight back to the picker.
            this.currentViewMode = ViewMode.REPORTING_OPT_IN;
            showReportingOptIn();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the opt-in panel only when the current mode is REPORTING_OPT_IN; in the other two
     * modes it re-shows that mode's panel instead.
     */
    private void showReportingOptIn() {
        if (this.currentViewMode.equals(ViewMode.LOGIN_OR_SIGNUP)) {
            showLogin();
            return;
        }
        if (this.currentViewMode.equals(ViewMode.LOGIN_COMPLETION)) {
            showLoginCompletion();
            return;
        }
        this.hasShownReportingOptIn = true;
        findViewById(R.id.server_picker_view).setVisibility(View.GONE);
        findViewById(R.id.usage_crash_reporting_view).setVisibility(View.VISIBLE);
        // Set the TextView to make the privacy policy a link.
        TextView privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setText(Html.fromHtml(
            "<a href=\"https://maps.example/about/privacy-policy/\">Privacy Policy</a>"));
        // LinkMovementMethod is what makes the anchor in the HTML text respond to taps; the other
        // panels clear this text.
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.qr_quick_start).setVisibility(View.GONE);
    }

    private void showLogin() {
        this.currentViewMode = ViewMode.LOGIN_OR_SIGNUP;
        findViewById(R.id.usage_crash_reporting_view).setVisibility(View.GONE);
        findViewById(R.id.server_picker_view).setVisibility(View.VISIBLE);
        TextView privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setText("");
        findViewById(R.id.qr_quick_start).setVisibility(View.VISIBLE);
    }

    /**
     * Builds a sign-in or registration URL for this device and opens it in the in-app browser; the
     * result comes back later through handleIntent.
     */
    private void startActivation(boolean isRegistration, String error) {
        try {
            // The device label joins manufacturer and model with a space, e.g. "Acme" and "X1"
            // give "Acme X1".
            String machineId = Build.MANUFACTURER+" "+Build.MODEL;
            String url = accountService.buildSignInURL(machineId, null, null, false, isRegistration).getString("url");
            new AppBrowserSupport(this).launchInApp(url);
        } catch(HandlerStatusException exc) {
            // The caller's fixed message is shown in place of the exception text, so the dialog
            // says which URL could not be built.
            finishLoginWithError(error);
        }
    }

    private void showLoginCompletion() {
        this.currentViewMode = ViewMode.LOGIN_COMPLETION;
        findViewById(R.id.usage_crash_reporting_view).setVisibility(View.GONE);
        findViewById(R.id.server_picker_view).setVisibility(View.GONE);
        TextView privacyPolicyLink = findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setText("");
        findViewById(R.id.qr_quick_start).setVisibility(View.GONE);
    }

    private void finishLoginWithError(String error) {
        // The dialog can't be cancelled, so the only way out is OK, which finishes with the error
        // result.
        new AlertDialog.Builder(this)
                .setTitle("Login Error")
                .setMessage("Please try to login again. If the error persists contact customer support. (" + error + ")")
                .setCancelable(false)
                .setNeutralButton("OK", (dialog, which) -> {
                    this.finishLogin(false);
                })
                .show();
    }

    /**
     * Sets the result before finish() so the caller receives it.
     */
    private void finishLogin(boolean success) {
        if (success) {
            this.setResult(Activity.RESULT_OK);
        } else {
            this.setResult(MainActivity.RESULT_ERROR);
        }
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish() so every exit path, including back,
        // slides the screen out downward.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }
}
