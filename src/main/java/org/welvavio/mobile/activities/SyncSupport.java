/*
 * Makes sure an account object is synced before the caller uses it. waitForAccountObjectToSync
 * subscribes to the object's sync events, then asks for a sync, and settles at once when the
 * object needs none or the device is offline. Otherwise it shows a loading dialog until the sync
 * event arrives. One-element lists shared with the lambdas hold the subscription id and the
 * dialog. waitForSyncedAccountObject chains a fetch of the object after a successful sync.
 */
package org.welvavio.mobile.activities;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.events.AccountObjectSyncEvent;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.service.AccountObjectsService;
import org.welvavio.mobile.support.ActivitySupport;

public class SyncSupport {

    private final AppCompatActivity activity;
    private final ActivitySupport activitySupport;
    private final AccountObjectsService accountObjectsService;
    private final MetricReporting metrics;

    public SyncSupport(AppCompatActivity activity, ActivitySupport activitySupport, AccountObjectsService accountObjectsService, MetricReporting metrics) {
        this.activity = activity;
        this.activitySupport = activitySupport;
        this.accountObjectsService = accountObjectsService;
        this.metrics = metrics;
    }

    /**
     * After the sync succeeds, loads the object on a background thread and hands it to onSuccess;
     * both a failed load and a failed sync reach onNotOnline as a message string.
     */
    public void waitForSyncedAccountObject(String typeName, String accountObjectId, String objectLabel, Consumer<IJSONObject> onSuccess, Consumer<String> onNotOnline) {
        waitForAccountObjectToSync(typeName, accountObjectId, objectLabel,
                (id) -> activitySupport.onBackgroundThread(() -> accountObjectsService.getAccountObject(typeName, accountObjectId, true),
                        (obj) -> acceptOrLogException(onSuccess, obj),
                        (ex) -> acceptOrLogException(onNotOnline, ex.getMessage())),
                (error) -> acceptOrLogException(onNotOnline, error));
    }

    public void waitForAccountObjectToSync(String typeName, String accountObjectId, String objectLabel, Consumer<String> onSuccess, Consumer<String> onFailure) {
        // Lambdas can't reassign locals, so these one-element lists act as mutable holders; an
        // empty listenerId means the subscription has already been removed.
        List<String> listenerId = new ArrayList<>();
        List<AlertDialog> dialog = new ArrayList<>();

        // The subscription is made before requestObjectSync so that an event fired during the
        // request is not missed.
        listenerId.add(accountObjectsService.subscribeToSyncEvents(accountObjectId, accountObjectSyncEvent -> {
            // Only the first event is acted on: it removes and unsubscribes the id, and later
            // events find the list empty.
            if (listenerId.isEmpty()) return;
            accountObjectsService.unsubscribe(listenerId.remove(0));

            AccountObjectSyncEvent event = (AccountObjectSyncEvent) accountObjectSyncEvent;
            activity.runOnUiThread(() -> {
                // Handlers run only when a loading dialog was recorded; an event handled before
                // showLoading's dialog is added returns without calling either one.
                if (dialog.isEmpty()) return;
                dialog.get(0).dismiss();
                if (event.success) {
                    acceptOrLogException(onSuccess, event.id);
                } else if (onFailure != null){
                    acceptOrLogException(onFailure, "Failed to sync " + objectLabel);
                }
            });
        }).getString("id"));
        try {
            IJSONObject status = accountObjectsService.requestObjectSync(typeName, accountObjectId);
            String state = status.getString("state", "UNKNOWN");

            // These states count as success without waiting, and onSuccess receives the state
            // string rather than an object id.
            if (state.equals("SYNCED") || state.equals("PENDING")) {
                // No sync necessary
                accountObjectsService.unsubscribe(listenerId.get(0));
                activity.runOnUiThread(() -> acceptOrLogException(onSuccess, status.getString("state")));
                return;
            }

            if (!status.getBoolean("online")) {
                accountObjectsService.unsubscribe(listenerId.get(0));
                activity.runOnUiThread(() -> acceptOrLogException(onFailure, "Can't sync this " + objectLabel + " while offline."));
                return;
            }

            // Cancelling the loading dialog unsubscribes but leaves the id in the list.
            dialog.add(activitySupport.showLoading("Syncing " + objectLabel, () -> {
                if (!listenerId.isEmpty()) {
                    accountObjectsService.unsubscribe(listenerId.get(0));
                }
            }));
        } catch (HandlerStatusException ex) {
            metrics.log("Unknown error syncing " + typeName + " " + accountObjectId + " " + ex.getMessage());
            metrics.logException(ex);
            if (!listenerId.isEmpty()) {
                accountObjectsService.unsubscribe(listenerId.remove(0));
            }
            acceptOrLogException(onFailure, "Failed to sync " + objectLabel);
        }
    }

    /**
     * The RxJava Consumer may throw checked exceptions; they are logged so they don't escape into
     * the event callback or UI runnable that called this.
     */
    private <T> void acceptOrLogException(Consumer<T> consumer, T payload) {
        try {
            consumer.accept(payload);
        } catch (Exception exx) {
            metrics.logException(exx);
        }
    }
}
