/*
 * Drives the sign-in screen. dispatchAction routes string actions from the view to private
 * handlers and passes anything it does not match to the base presenter. On start, a stored flag is
 * read on a background thread and decides between the reporting opt-in screen and the login
 * screen; recording the opt-in sets that flag and then switches to login. Log-in and sign-up build
 * an activation URL with the static buildSignInURL and open it in the view's in-app browser. The
 * page's response returns as a JSON payload, which handleURLPayload uses to activate the client
 * off the main thread, with failures reported through showLoginError.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;

public class LoginPresenter extends BasePresenter<LoginPresenter.View> {

    public static class Actions extends BasePresenter.Actions {
        public static final String HANDLE_LOGIN_RESPONSE = "account/handle_login_response";
        public static final String LOG_IN = "account:log_in";
        public static final String SIGN_UP = "account:sign_up";
        public static final String SEEN_REPORTING_OPT_IN = "account/set_seen_reporting_opt_in";
    }

    public static final String ACCEPT_REPORTING_KEY = "acceptReporting";
    public static final String SEEN_REPORTING_OPT_IN_KEY = "seen_reporting_opt_in";

    public interface View extends BaseView {
        String getDeviceName();

        void launchInAppBrowser(String url);

        void finishLogin();
        void finishLoginWithError(String error);

        void showReportingOptIn();
        void showLogin();
    }

    /**
     * Taken from the app injector at construction; start reads the opt-in flag from it and
     * handleURLPayload passes it to onBackgroundThread.
     */
    private SQLiteDAO dao;

    public static LoginPresenter create(MobileApp app, View view,
                                        Scheduler mainThreadScheduler, ILogFactory logFactory) {
        return new LoginPresenter(app, view, mainThreadScheduler, logFactory.getLogger("LoginP"));
    }

    private LoginPresenter(MobileApp app, View view,
                          Scheduler mainThreadScheduler, ILogger log) {
        super(app, view, mainThreadScheduler, log);
        this.dao = app.injector.dao();
    }

    @Override
    public void dispatchAction(String action, String payload, int code) {
        // A null action is dropped here because a switch on a null String would throw.
        if (action == null) {
            return;
        }

        switch(action) {
            case "start": {
                start();
                return;
            }
            case Actions.LOG_IN: {
                logIn();
                return;
            }
            case Actions.SIGN_UP: {
                signUp();
                return;
            }
            case Actions.HANDLE_LOGIN_RESPONSE: {
                handleURLPayload(payload);
                return;
            }
            case Actions.SEEN_REPORTING_OPT_IN: {
                recordSeenReportingOptIn(payload);
                return;
            }
        }

        // Reached only when no case matched, since every case returns, so any action not handled
        // above goes to the base class.
        super.dispatchAction(action, payload, code);
    }

    private void start() {
        onBackgroundThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A missing flag defaults to false, so when nothing has been stored yet the opt-in
                // screen is shown first.
                return DAOSettings.getBoolean(dao, SEEN_REPORTING_OPT_IN_KEY, false);
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean seenOptIn) throws Exception {
                if (!seenOptIn) {
                    view.showReportingOptIn();
                } else {
                    view.showLogin();
                }
            }
        });
    }

    /**
     * Activates this device using the code and name returned by the sign-in page.
     */
    private void handleURLPayload(String urlPayload) {
        // Sentinel compared by identity in the consumer: a null account and any exception from the
        // activation call both return this same instance, which is how failure is told apart from
        // success.
        final UserAccount failedAccount = new UserAccount();
        System.out.println("Login Parse URL payload received");
        // The payload is parsed on the calling thread before the background work starts, and its
        // code and name fields are read inside the callable.
        final IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(urlPayload);
        onBackgroundThread(dao, new Callable<UserAccount>() {
            @Override
            public UserAccount call() {
                MetricReporting metrics = app.injector.metricReporting();
                // The metrics user id is reset to unknown first and replaced with the account id
                // only after activation returns a non-null account.
                metrics.setUserId("unknown");
                try {
                    UserAccount account = app.injector.clientRequestHandler().activateClient(payload.getString("code"),
                            RuntimeProperties.getUpstreamServer(), payload.getString("name"));
                    if (account == null) return failedAccount;
                    metrics.setUserId(account.getId());
                    return account;
                }
                catch(Exception e) {
                    metrics.log("Failed to activate account");
                    return failedAccount;
                }
            }
        }, new Consumer<UserAccount>() {
            @Override
            public void accept(UserAccount account) throws Exception {
                if (account == failedAccount) {
                    showLoginError("Failed to activate device");
                } else {
                    view.finishLogin();
                }
            }
        });
    }

    private void recordSeenReportingOptIn(String payload) {
        IJSONObject params = RuntimeProperties.getJSONProvider().getJSONObject(payload);
        // The view's choice is applied to metrics collection, and the seen flag is then stored as
        // true so the next start goes straight to the login screen.
        boolean acceptReporting = params.getBoolean(ACCEPT_REPORTING_KEY);
        metrics.setCollectionEnabled(acceptReporting);
        DAOSettings.putBoolean(app.getDAO(), SEEN_REPORTING_OPT_IN_KEY, true);
        view.showLogin();
    }

    private void signUp() {
        String url = buildSignInURL(app, view.getDeviceName(), null, null, false, true);
        if (url != null) {
            view.launchInAppBrowser(url);
        } else {
            showLoginError("Unable to determine sign-up URL");
        }
    }

    private void logIn() {
        String url = buildSignInURL(app, view.getDeviceName(), null, null, false, false);
        if (url != null) {
            view.launchInAppBrowser(url);
        } else {
            showLoginError("Unable to determine login URL");
        }
    }

    public static String buildSignInURL(MobileApp app, String deviceName, String groupId, String groupCode, boolean isGuest,
                                     boolean isSignup) {
        // A null device name gives the plain default name; otherwise the device name is appended
        // to it. The result is then passed through the server info's getDeviceName, and its return
        // value is what gets sent.
        String passedName = deviceName == null ? "CalTopo App" : "CalTopo App on " + deviceName;
        passedName = app.getServerInfo().getDeviceName(passedName);

        try {
            Map<String,Object> params = new HashMap<>();
            params.put("name", passedName);
            // Group join parameters are added only when both the id and the code are present;
            // supplying just one adds neither.
            if (groupId != null && groupCode != null) {
                params.put("joinGroup", groupId);
                params.put("joinCode", groupCode);
            }
            // guest and signup are added only when true, so a false flag is left out of the URL
            // rather than sent as false.
            if (isGuest) {
                params.put("guest", isGuest);
            }
            if (isSignup) {
                params.put("signup", isSignup);
            }

            StringBuilder str = new StringBuilder();
            String linker = "?";
            // HashMap iteration order is unspecified, so the parameter order in the URL is not
            // fixed; the first parameter gets '?' and each later one '&'. A sign-up call yields
            // something like ?name=...&signup=true, with the name URL-encoded so spaces become
            // '+'.
            for(String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) continue;
                str.append(linker);
                str.append(key);
                str.append('=');
                str.append(URLEncoder.encode(value.toString(), "UTF-8"));
                linker = "&";
            }
            return RuntimeProperties.getUpstreamServer() + "/app/activate/mobile" + str;
        } catch (UnsupportedEncodingException e) {
            // Should not actually be possible; UTF_8 should always be supported
            app.injector.metricReporting().logException(e);
            // The null return tells logIn and signUp to show an error instead of opening the
            // browser.
            return null;
        }
    }

    public void showLoginError(String error) {
        this.log.e("Login Error " + error);
        // The short error is logged as is and then wrapped in a user-facing message that keeps it
        // in parentheses.
        view.finishLoginWithError("Please try to login again. If the error persists contact customer support. (" + error + ")");
    }
}
