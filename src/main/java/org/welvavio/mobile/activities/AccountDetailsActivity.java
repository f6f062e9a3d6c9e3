/*
 * Binds the account screen to its presenter. Taps on the two buttons become SYNC and SIGN_OUT
 * actions with no extra data. The presenter fills in the account name, subscription and sync time
 * and toggles the buttons through the View methods. gotoSignIn replaces the whole task with the
 * sign-in screen.
 */
package org.welvavio.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.AccountDetailsPresenter;

/**
 * Account screen: the signed-in account, its subscription and last sync, with sync and sign-out
 * buttons that the presenter enables and disables.
 */
public class AccountDetailsActivity extends PresenterActivity<AccountDetailsPresenter> implements AccountDetailsPresenter.View {

    public AccountDetailsActivity() {
        super(R.layout.activity_account_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lambdas read the presenter field only when a button is tapped, not when the listener
        // is set.
        findViewById(R.id.sync_button).setOnClickListener(v -> presenter.dispatchAction(AccountDetailsPresenter.Actions.SYNC, null, 0));
        findViewById(R.id.sign_out_button).setOnClickListener(v -> presenter.dispatchAction(AccountDetailsPresenter.Actions.SIGN_OUT, null, 0));
    }

    /**
     * The presenter's "start" reads its options from a JSON payload; callers that pass none get
     * an empty object.
     */
    @Override
    protected String getPresenterPayload(Intent intent) {
        String payload = super.getPresenterPayload(intent);
        return payload == null ? "{}" : payload;
    }

    @Override
    protected AccountDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        // The presenter is given the main-thread scheduler, and the View methods below touch views
        // directly, so its calls are expected to arrive on the UI thread.
        return AccountDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public void setAccountName(String accountName) {
        ((TextView) findViewById(R.id.account_name)).setText(accountName);
    }

    @Override
    public void setSubscriptionLevel(String subscriptionString) {
        ((TextView) findViewById(R.id.subscription_level)).setText(subscriptionString);
    }

    /**
     * The sync line is built here in English from the upstream name and a millisecond time passed
     * to Formatting.fullTimeAutoYear.
     */
    @Override
    public void setUpdateTime(String upstream, long time) {
        ((TextView) findViewById(R.id.update_time)).setText("Synced with " + upstream + " at " + Formatting.fullTimeAutoYear(time));
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
        // Both buttons are switched together, so neither a sync nor a sign-out can start while the
        // presenter has them disabled.
        findViewById(R.id.sync_button).setEnabled(enabled);
        findViewById(R.id.sign_out_button).setEnabled(enabled);
    }

    @Override
    public void gotoSignIn() {
        // The account is gone, so every screen above sign-in is closed.
        Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Ends this instance right away rather than leaving it alive until the task is cleared.
        finish();
    }
}
