/*
 * Relays GpsService's update stream to the main screen. Each GpsEvent subtype is filtered from
 * gpsService.getUpdates(), moved to the main thread and handled there, driving the web view,
 * alerts, window flags, a loading dialog, the permission launcher or the recover-track callback.
 * Every subscription sits in one CompositeDisposable, so subscribeToLocationEvents and
 * clearLocationSubscriptions pair up around the time the screen is shown. A permission request
 * parks its event in pendingPermission until the launcher reports back, and a grant returns the
 * event's id and payload to GpsService.
 */
package org.welvavio.mobile.support;

import android.Manifest;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.MainActivity;
import org.welvavio.mobile.location.events.GettingLocationEvent;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.KeepScreenOnEvent;
import org.welvavio.mobile.location.events.PermissionEvent;
import org.welvavio.mobile.location.events.RecoverTrackEvent;
import org.welvavio.mobile.location.events.ShowAlertEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;
import org.welvavio.mobile.service.GpsService;

/**
 * Carries GpsService's events to the main screen while it is in the foreground: page calls,
 * alerts, the "getting location" notice, keep-screen-on and location permission requests.
 */
public class LocationSupport {
    private final GpsService gpsService;
    private final ActivitySupport support;
    private final MainActivity activity;
    /**
     * Holds every live subscription; its size doubles as the "already subscribed" flag, and
     * clear() leaves it usable for a new round of subscribe calls.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final ActivityResultLauncher<String[]> permissionRequest;

    /**
     * Only one request is remembered: a second PermissionEvent before the result arrives
     * overwrites the first, so only the latest one can be granted.
     */
    private PermissionEvent pendingPermission;
    private AlertDialog gettingLocationDialog;
    private Runnable onRecoverTrack;

    public LocationSupport(GpsService gpsService, ActivitySupport support, MainActivity activity) {
        this.gpsService = gpsService;
        this.support = support;
        this.activity = activity;
        // registerForActivityResult has to run before the activity is started, which is why the
        // launcher is made here. The callback takes the parked event and nulls it first, so a
        // result with no parked event is ignored. Only fine location counts: coarse alone is
        // treated as a denial.
        permissionRequest = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            PermissionEvent event = pendingPermission;
            pendingPermission = null;
            if (event == null) return;
            if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))) {
                grant(event);
            } else {
                support.handlePermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission_denied);
            }
        });
    }

    /** Starts following the events; a second call without clearing in between does nothing. */
    public void subscribeToLocationEvents() {
        // Without this guard, a repeated call would subscribe each handler twice and every event
        // would be handled twice.
        if (subscriptions.size() > 0) return;
        // The args are already JavaScript text, so the call reads like fn(args).
        subscribe(WebViewGpsEvent.class, e -> activity.runInWebView(e.getFunction() + "(" + e.getArgs() + ")"));
        subscribe(ShowAlertEvent.class, e -> support.showAlert(e.getMessage()));
        subscribe(KeepScreenOnEvent.class, e -> {
            if (e.getKeepOn()) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        // A show only acts when no dialog is up, and a hide only when one is, so two shows in a
        // row give a single dialog. If the user cancels, the field is cleared and GpsService is
        // told to cancel marker creation.
        subscribe(GettingLocationEvent.class, e -> {
            if (e.getShow() && gettingLocationDialog == null) {
                gettingLocationDialog = support.showLoading("Getting location ...", () -> {
                    gettingLocationDialog = null;
                    gpsService.createMarkerCancel();
                });
            } else if (!e.getShow() && gettingLocationDialog != null) {
                gettingLocationDialog.dismiss();
                gettingLocationDialog = null;
            }
        });
        subscribe(PermissionEvent.class, e -> {
            pendingPermission = e;
            // Both fine and coarse location are asked for, but the result callback only checks
            // fine.
            permissionRequest.launch(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        });
        subscribe(RecoverTrackEvent.class, e -> {
            // The callback is read once, so the null check and the run use the same callback even
            // if the setter runs in between.
            Runnable callback = onRecoverTrack;
            if (callback != null) callback.run();
        });
    }

    /** Stops following the events; GpsService then knows the screen is gone. */
    public void clearLocationSubscriptions() {
        subscriptions.clear();
    }

    /**
     * Null drops recover-track events until a callback is set.
     */
    public void setOnRecoverTrackEvent(Runnable callback) {
        this.onRecoverTrack = callback;
    }

    private void grant(PermissionEvent event) {
        IJSONObject granted = RuntimeProperties.getJSONProvider().getJSONObject();
        granted.put("id", event.getId());
        // The payload key is left out when the event has none.
        if (event.getPayload() != null) granted.put("payload", event.getPayload());
        gpsService.locationPermissionGranted(granted);
    }

    /**
     * In RxJava an error ends its subscription. After the error is logged, that event type stops
     * arriving until the subscriptions are cleared and made again.
     */
    private <T extends GpsEvent> void subscribe(Class<T> type, Consumer<T> handler) {
        subscriptions.add(gpsService.getUpdates().ofType(type).observeOn(AndroidSchedulers.mainThread())
                .subscribe(handler, e -> support.metrics().logException(e)));
    }
}
