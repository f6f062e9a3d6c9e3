/*
 * Presents the signed-in account. On start it loads the offline account in the background and
 * fills the view with the email, the subscription text and the last sync time. Sync does a shallow
 * account sync, reloads, and keeps the HTTP status so the same display path can warn about a
 * failure. Sign-out is staged: each prompt carries the step reached, so a later SIGN_OUT skips
 * checks already accepted. Only then are media, the account and settings cleared.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.welvavio.base.util.Localization;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.AnyMap;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.DownstreamBackendMediaObject;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.model.OpenMapOptions;

public class AccountDetailsPresenter extends BasePresenter<AccountDetailsPresenter.View> {

	public static class Actions extends BasePresenter.Actions {
		public static final String SIGN_OUT = "account:sign_out";
		public static final String SIGN_OUT_CANCEL = "account:sign_out/cancel";
		public static final String SYNC = "account:sync";
	}

	/**
	 * The steps are ordered and compared with <, so a confirmStep of N skips every check numbered
	 * N or lower, and CONFIRM_NONE runs all three.
	 */
	private static final int CONFIRM_NONE=0, CONFIRM_NETWORK=1, CONFIRM_DRAFT=2, CONFIRM_PENDING=3;

	private APIClientProvider apiClientProvider;
	private MetricReporting metrics;
	private SQLiteDAO dao;
	private BackendMediaService backendMediaService;

	/**
	 * Written on the background thread by syncAccount and read in the UI callback. It starts at
	 * 200, so the first load shows no error.
	 */
	private int accountSyncHttpStatus;
	/**
	 * Comes from the draft flag in the start payload. It adds a draft prompt to sign-out and
	 * closes the draft while signing out.
	 */
	private boolean pendingDraft;

	private AccountDetailsPresenter(MobileApp app, View view, Scheduler scheduler,
									ILogger logger) {
		super(app, view, scheduler, logger);
		this.apiClientProvider = app.injector.apiClientProvider();
		this.metrics = app.injector.metricReporting();
		this.dao = app.injector.dao();
		this.backendMediaService = app.injector.backendMediaService();

		this.accountSyncHttpStatus = 200;
	}

	@Override
	public void dispatchAction(String action, String data, int requestCode) {
		System.out.println("AccountDetailsPresenter.dispatchAction: " + action + " -- " + data);
		switch (action) {
			case "start":
				IJSONObject jsonData = RuntimeProperties.getJSONProvider().getJSONObject(data);
				pendingDraft = jsonData.getBoolean("draft", false);
				getThenShowDetails(dao::getOfflineAccount);
				break;
			case Actions.SIGN_OUT:
				// Null or empty data means no step has been confirmed yet.
				maybeSignOut(data == null || data.length() == 0 ? CONFIRM_NONE : RuntimeProperties.getJSONProvider().getJSONObject(data).getInteger("confirmStep", CONFIRM_NONE));
				break;
			case Actions.SIGN_OUT_CANCEL:
				view.setButtonsEnabled(true);
				break;
			case Actions.SYNC:
				view.setButtonsEnabled(false);
				syncAccount();
				break;
			default:
				super.dispatchAction(action, data, requestCode);
		}
	}

	/**
	 * Hands c to onBackgroundThread, then fills the view from the returned account, or does
	 * nothing if the view is gone by then.
	 */
	private void getThenShowDetails(Callable<UserAccount> c) {
		onBackgroundThread(dao, c, account -> {
            if (view == null) return;

            view.setAccountName(account.getEmail());
            String subType = account.getSubscriptionType();

            // The sar, sponsored and responder plans are reported as free, with the plan name
            // upper-cased.
            List<String> nofeesubs = Arrays.asList("sar", "sponsored", "responder");
            if (subType == null || "free".equals(subType)) view.setSubscriptionLevel("You have a free account.");
            else if (nofeesubs.contains(subType)) view.setSubscriptionLevel(String.format("You have a free %s account.", account.getSubscriptionName().toUpperCase()));
            else  {
                // For example, status trialing, name pro, and a valid subscription set to renew
                // give "Your trial PRO account will auto-renew on " followed by the formatted
                // expiry. past_due or unpaid gives "has not been paid" instead of the renewal
                // part.
                String level = "trialing".equals(account.getSubscriptionStatus()) ? "Your trial " : "Your ";
                if (account.getSubscriptionName() != null) level = level + account.getSubscriptionName().toUpperCase() + " ";
                level = level + "account ";
                if ("past_due".equals(account.getSubscriptionStatus()) || "unpaid".equals(account.getSubscriptionStatus())) {
                    level = level + "has not been paid";
                } else {
                    level = level + (account.isSubscriptionValid() ? (account.getSubscriptionRenew() ? "will auto-renew " : "will expire ") : "expired ");
                    level = level + "on " + Localization.formatDate(0, account.getSubscriptionExpires());
                }
                view.setSubscriptionLevel(level);
            }

            if (account.getLastSync() != null) {
                view.setUpdateTime(RuntimeProperties.getUpstreamServer().replaceFirst("(https|http)://", ""), account.getLastSync());
            }

            view.setButtonsEnabled(true);

            // 401 gets the expired-credentials message, and any other status of 400 or above gets
            // a generic one.
            if (accountSyncHttpStatus >= 400) {
                if (accountSyncHttpStatus == 401) {
                    view.showAlert("Error syncing account -- user credentials may be expired!\n\nWhen possible log out and resync your desktop instance.\n\n(Internet is required to do so!)");
                } else {
                    view.showAlert("Error syncing account!");
                }
            }
        });
	}

	private void syncAccount() {
		// Reads the account, syncs it, then reads it again so the view shows the stored result.
		// The second value of the returned pair is kept as the HTTP status.
		getThenShowDetails(() -> {
			UserAccount a = dao.getOfflineAccount();
			accountSyncHttpStatus = apiClientProvider.syncAccountShallowSince0(a).getSecond();
			return dao.getOfflineAccount();
		});
	}

	private void maybeSignOut(int confirmStep) {
		view.setButtonsEnabled(false);
		IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();

		// For example, with a non-zero network status and an open draft, step 0 prompts with step
		// 1. A SIGN_OUT carrying that payload reaches the draft check and prompts with step 2, and
		// the next one goes on to the pending-maps check.
		if (confirmStep < CONFIRM_NETWORK && apiClientProvider.getStatus() != 0) {
			payload.put("confirmStep", CONFIRM_NETWORK);
			view.showConfirm("It looks like your device is currently having trouble communicating with " + RuntimeProperties.getUpstreamServer() + ". If you sign out, you may not be able to sign back in. Do you want to continue?", Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, payload.toString());
			return;
		}

		if (confirmStep < CONFIRM_DRAFT && pendingDraft) {
			payload.put("confirmStep", CONFIRM_DRAFT);
			view.showConfirm("Signing out will lose data on your current map. Do you want to continue without saving?", Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, payload.toString());
			return;
		}

		if (confirmStep < CONFIRM_PENDING) {
			// The DAO is open only while every map on the offline account is read. Titles of maps
			// still in PENDING state are collected for the prompt.
			dao.open();
			List<AnyMap> offline = AnyMap.getAllMaps(dao.getOfflineAccount());
			List<String> pending = new ArrayList<>();
			for (AnyMap m : offline) {
				if (m.getMap().getState() == AccountObject.State.PENDING) {
					pending.add(m.getMap().getTitle());
				}
			}
			dao.close();

			if (pending.size() > 0) {
				payload.put("confirmStep", CONFIRM_PENDING);
				// The wording depends on the count, so two maps give "for your maps: A, B" and
				// "these maps".
				String confirmText = "Signing out may lose updated data for your map" + (pending.size() > 1 ? "s: " : ": ");
				confirmText = confirmText + StringUtils.join(pending, ", ") + ". Do you want to continue without syncing " + (pending.size() > 1 ? "these maps" : "this map") + "?";
				view.showConfirm(confirmText, Actions.SIGN_OUT, Actions.SIGN_OUT_CANCEL, payload.toString());
				return;
			}
		}

		signOut();
	}

	private void signOut() {
		// Synced downstream media is deleted on the calling thread, before the background sign-out
		// starts.
		deleteLocalMedia();

		onBackgroundThread(dao, () -> {
            // Runs in this order: close the open draft, delete the account, clear the upstream
            // server, blank the metrics user id, clear account state from OpenMapOptions, then
            // clear settings.
            if (pendingDraft) OpenMapOptions.initial.processClose(dao);
            UserAccount a = dao.getOfflineAccount();
            apiClientProvider.deleteAccount(a);
            RuntimeProperties.setUpstreamServer(null);
            metrics.setUserId("");
            OpenMapOptions.clearAccount(dao);
            dao.clearSettings();
            return "";
        }, signOut -> {
			// An empty result goes to sign-in; any other result re-enables the buttons.
			if (signOut.length() == 0) view.gotoSignIn();
			else view.setButtonsEnabled(true);
		});
	}

	/**
	 * Removes only media in SYNCED state, by id through the media service, with the DAO open
	 * during the scan.
	 */
	private void deleteLocalMedia() {
		dao.open();
		List<DownstreamBackendMediaObject> media = dao.getGenericObjects(DownstreamBackendMediaObject.class);
		for (DownstreamBackendMediaObject dbmo : media) {
			if (dbmo.getState() == DownstreamBackendMediaObject.State.SYNCED) {
				backendMediaService.deleteMedia(dbmo.getId());
			}
		}
		dao.close();
	}

	public static AccountDetailsPresenter create(MobileApp app, View view, Scheduler scheduler,
												 ILogFactory logFactory) {
		return new AccountDetailsPresenter(app, view, scheduler, logFactory.getLogger("AccountDetailsP"));
	}

	public interface View extends BaseView {
		void setAccountName(String accountName);
		void setSubscriptionLevel(String subscriptionString);
		void setUpdateTime(String upstream, long time);
		void setButtonsEnabled(boolean enabled);
		void gotoSignIn();
	}
}
