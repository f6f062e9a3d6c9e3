/*
 * Base activity that boots the application, builds its subclass's presenter and turns lifecycle
 * events, dialog button presses, child-activity results and permission answers into presenter
 * actions with string payloads. onCreate shows a waiting dialog while a pending database upgrade
 * runs during boot, then builds the presenter and dispatches the intent's action, or "start" when
 * it has none. One tracked dialog slot holds whatever dialog is on screen: alerts and confirms are
 * non-transient and replace anything, while waiting dialogs are transient and yield to a
 * non-transient dialog. Child activities are started with a fixed request code and hand their
 * action and payload back through the result intent.
 */
package org.welvavio.mobile.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.ThemeUtils;
import org.welvavio.mobile.presenter.BasePresenter;

public abstract class PresenterActivity<T extends BasePresenter> extends AppCompatActivity implements BaseView {

    /**
     * Null until onCreate builds it, null again after onDestroy, and never built when the database
     * upgrade fails, which is why lifecycle handlers test it before dispatching.
     */
    protected T presenter;
    /**
     * Layout resource fixed by the subclass constructor and inflated first thing in onCreate,
     * before any findViewById.
     */
    private final int viewLayoutId;

    /**
     * Non-null while a menu item is spinning; further start requests are ignored until a call with
     * resource id 0 clears it.
     */
    private ImageView animatedImageView;

    /**
     * The single dialog this activity tracks; cleared by the dismiss listener installed in
     * showAlert(boolean, Builder).
     */
    private AlertDialog visibleDialog = null;
    /**
     * True only for waiting dialogs, which dismissWaiting may close and other waiting dialogs may
     * replace.
     */
    private boolean visibleDialogIsTransient = false;
    /**
     * Used by launch; onActivityResult ignores results carrying any other code.
     */
    public static final int CHILD_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Set by onResume so that dispatchAfterBootActions, if it runs after the activity has resumed,
     * follows the start action with a resume.
     */
    boolean isResumed = false;
    /**
     * Also overwritten with the JSON object {"id":7} by requestCameraPermissionWithLocation.
     */
    String locationCallbackData; // retain the callback data passed to requestLocationPermission between being called and the permission result handler
    /**
     * Set true only by requestCameraPermissionWithLocation; requestLocationPermission resets it to
     * false.
     */
    boolean continueIfLocationPermissionDenied = false; // retain whether to continue if the location permission was denied

    public PresenterActivity(int viewLayoutId) {
        this.viewLayoutId = viewLayoutId;
    }

    /**
     * If the upgrade reports an error, the method returns before building the presenter, leaving
     * only the error dialog, which has no cancel action; every later handler that tests the
     * presenter then does nothing, and onBackPressed simply finishes.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(viewLayoutId);
        logState("CREATE");

        // Handle app bar layout
        Toolbar appBar = findViewById(R.id.top_app_bar);
        // A toolbar with a drawer gets a drawer toggle; a toolbar without one gets the up arrow
        // set below.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (appBar != null) {
            if (drawerLayout != null) {
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, appBar, R.string.main_menu_open, R.string.main_menu_close);
                drawerLayout.addDrawerListener(toggle);
                toggle.syncState();
            }
            setSupportActionBar(appBar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);

            // If there is no drawerlayout, we'll show a back button in place of the drawer toggle
            if (drawerLayout == null) actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // If this is the first boot or an upgrade, notify the user there could be a delay because our database needs to upgrade.
        CTApplication application = (CTApplication) getApplication();
        boolean databaseUpgradePending = application.isDatabaseUpgradePending();
        if (databaseUpgradePending) {
            // A null cancel action makes this dialog uncancellable, and marking it transient lets
            // dismissWaiting remove it once boot returns.
            showWaitingWithoutStackControl("db-upgrade", "Upgrading database. This may take a few seconds ...", null, false, false);
        }

        // Shown before this call and dismissed after it, so the waiting dialog stays on screen for
        // as long as boot takes.
        MobileApp app = application.boot();

        Intent intent = getIntent();
        String payload = getPresenterPayload(intent);
        // The payload comes through getPresenterPayload, so a subclass override changes what is
        // logged here too.
        metrics().log(String.format("%s BOOT task. Action=%s Payload=%s", getClass().getSimpleName(), intent.getStringExtra("action"), payload));

        if (databaseUpgradePending) {
            dismissWaiting();

            // If there was an error occurred upgrading the database, we want to show it and halt execution here
            if (app.getDatabaseUpgradeError() != null) {
                showWaitingWithoutStackControl("db-upgrade", app.getDatabaseUpgradeError(), null, false, false);
                return;
            }
        }

        presenter = buildPresenter(app, AndroidLogFactory.getInstance());
        afterBoot(app);
        // A subclass can return false and call dispatchAfterBootActions itself later.
        if (shouldDispatchActionsAfterBoot()) dispatchAfterBootActions();
    }

    protected void afterBoot(MobileApp app) {
        metrics().log(getClass().getSimpleName() + " afterBoot");
    }

    /**
     * With no action extra, the action becomes "start". If the intent also carries deferredAction
     * "open" and deferredPayload "x", the payload is replaced with
     * {"deferredPayload":{"action":"open","payload":"x"}}. Otherwise the payload from
     * getPresenterPayload is sent unchanged.
     */
    protected void dispatchAfterBootActions() {
        Intent intent = getIntent();
        String payload = getPresenterPayload(intent);

        String action = getIntent().getStringExtra("action");
        if (action == null || action.length() == 0) {
            action = "start";
            if (intent.hasExtra("deferredAction")) {
                IJSONObject processedPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                IJSONObject deferredPayload = RuntimeProperties.getJSONProvider().getJSONObject();
                deferredPayload.put("action", intent.getStringExtra("deferredAction"));
                deferredPayload.put("payload", intent.getStringExtra("deferredPayload"));
                processedPayload.put("deferredPayload", deferredPayload);
                payload = processedPayload.toString();
            }
        }

        presenter.dispatchAction(action, payload, 0);
        if (isResumed) {
            metrics().log("Dispatching deferred resume action");
            presenter.dispatchAction("resume", null, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        logState("START");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logState("RESTART");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logState("RESUME");
        // Recorded even while the presenter is null, so the resume can still be delivered after
        // boot.
        isResumed = true;
        if (presenter != null) presenter.dispatchAction("resume", null, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        logState("PAUSE");
        // Paired with the "resume" sent by onResume, so the presenter sees each pause and return.
        if (presenter != null) presenter.dispatchAction("suspend", null, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        logState("STOP");
    }

    @Override
    protected void onDestroy() {
        logState("DESTROY");
        // The presenter is destroyed before super.onDestroy and nulled, so any callback arriving
        // afterwards skips it.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home or up button goes through onBackPressed, so the presenter decides how to leave
        // the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    AndroidMetricReportingProvider metrics() {
        return AndroidMetricReportingProvider.getInstance(getApplicationContext());
    }

    private void logState(String state) {
        // Appends "null presenter" to each lifecycle line logged while no presenter exists.
        metrics().log(String.format("Activity lifecycle %s %s: %s", getClass().getSimpleName(), state, presenter == null ? "null presenter" : ""));
    }

    /**
     * Override point for the payload used at boot; onNewIntent still reads the "payload" extra
     * directly.
     */
    protected String getPresenterPayload(Intent intent) {
        return intent.getStringExtra("payload");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, such as the returnAction lookup
        // in finish, see the new extras.
        setIntent(intent);
        if (presenter != null) presenter.dispatchAction(intent.getStringExtra("action"), intent.getStringExtra("payload"), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from launch are handled; the child's finish(action, payload)
        // fills in the action and payload extras read here.
        if (requestCode == CHILD_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            presenter.dispatchAction(data.getStringExtra("action"), data.getStringExtra("payload"), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a presenter the activity closes at once; otherwise the presenter handles
        // "finish" and decides whether to close.
        if (presenter == null) finish();
        else presenter.dispatchAction("finish", null, 0);
    }

    protected abstract T buildPresenter(MobileApp app, ILogFactory logFactory);
    protected boolean shouldDispatchActionsAfterBoot() {
        return true;
    }

    @Override
    public void showAlert(String message) {
        showAlert(message, null, null);
    }

    @Override
    public void showAlert(String message, String action, String payload) {
        // Non-transient, so a waiting dialog cannot replace it. OK dispatches only when an action
        // was given.
        showAlert(false, new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (action != null) presenter.dispatchAction(action, payload, 0);
                    }
                })
        );
    }

    @Override
    public void showConfirm(String message, String callback, String payload) {
        // A null cancel action means the Cancel button closes the dialog without dispatching
        // anything.
        showConfirm(message, callback, null, payload);
    }

    @Override
    public void showConfirm(String message, String action, String cancelAction, String payload) {
        showConfirm(message, "Ok", action, "Cancel", cancelAction, payload);
    }

    @Override
    public void showConfirm(String message, String okayText, String okayAction, String cancelText, String cancelAction, String payload) {
        // Each button clears visibleDialog before dispatching, so a waiting dialog shown by the
        // dispatched action is not blocked by this closing confirm.
        showAlert(false, new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(okayText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        visibleDialog = null;
                        presenter.dispatchAction(okayAction, payload, 0);
                    }
                })
                .setNegativeButton(cancelText, cancelAction == null ? null : new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        visibleDialog = null;
                        presenter.dispatchAction(cancelAction, payload, 0);
                    }
                })
        );
    }

    @Override
    public void showPasswordPrompt(String message, String okayText, String action) {
        // Cancel dispatches nothing; OK sends the typed text as the payload {"password":"..."}.
        View v = getLayoutInflater().inflate(R.layout.dialog_password, null);
        EditText passwordField = v.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setView(v)
                .setCancelable(true)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(okayText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
                        json.put("password", passwordField.getText().toString());
                        presenter.dispatchAction(action, json.toString(), 0);
                    }
                });

        showAlert(false, builder);

        // The keyboard request runs 150 ms after the dialog is shown, not at once.
        passwordField.postDelayed(new Runnable() {
            public void run() {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }

    /**
     * When this activity was launched with a returnAction, the parent receives that as its action
     * and this action under "childAction". For example, launch("Foo","edit",p,"refresh") followed
     * by finish("saved",q) in the child delivers action "refresh", childAction "saved" and payload
     * q.
     */
    @Override
    public void finish(String action, String payload) {
        Intent intent = getIntent();
        String returnAction = intent == null ? null : intent.getStringExtra("returnAction");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", returnAction == null ? action : returnAction);
        if (returnAction != null) returnIntent.putExtra("childAction", action);
        returnIntent.putExtra("payload", payload);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void launch(String subActivityClassName, String action, String payload) {
        launch(subActivityClassName, action, payload, null);
    }

    @Override
    public void launch(String subActivityClassName, String action, String payload, String returnAction) {
        try {
            @SuppressWarnings("unchecked")
            Class<android.app.Activity> c = (Class<android.app.Activity>) Class.forName("org.welvavio.mobile.activities." + subActivityClassName + "Activity");

            Intent i = new Intent(this, c);
            i.putExtra("action", action);
            i.putExtra("payload", payload);
            if (returnAction != null) i.putExtra("returnAction", returnAction);
            startActivityForResult(i, CHILD_ACTIVITY_REQUEST_CODE);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showWaitingWithoutStackControl(String tag, String message, String cancelAction, boolean showCancel, boolean canCancelFromTouchOutside) {
        // Showing a dialog on a destroyed activity is avoided by returning early.
        if (isDestroyed()) return;

        // Do the active dialog and the dialog we are trying to launch play well together.
        if (visibleDialog != null && !visibleDialogIsTransient) {
            return;
        } else {
            dismissWaiting();
        }

        View v = getLayoutInflater().inflate(R.layout.dialog_waiting, null);
        TextView waitingForText = (v.findViewById(R.id.message));
        waitingForText.setText(message);
        // With showCancel true, back can cancel the dialog but no button is shown. With showCancel
        // false and a cancel action, a Cancel button is shown instead and back does nothing.
        // Without a cancel action, neither is offered.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setView(v)
                .setCancelable(cancelAction != null && showCancel);

        if (cancelAction != null && !showCancel) {
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        if (cancelAction != null) {
            // Every cancel path sends "dismiss_waiting_dialog" with the tag as payload first, then
            // the caller's cancel action.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    presenter.dispatchAction("dismiss_waiting_dialog", tag, 0);
                    presenter.dispatchAction(cancelAction, null, 0);
                }
            });
        }

        showAlert(true, dialogBuilder).setCanceledOnTouchOutside(canCancelFromTouchOutside);
    }

    @Override
    public void dismissWaiting() {
        // Leaves visibleDialog set; the dismiss listener from showAlert clears it.
        if (visibleDialog == null || !visibleDialogIsTransient) return;
        visibleDialog.dismiss();
    }

    /**
     * Reports the device-wide location setting, not this app's permission.
     */
    private boolean isLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled(((LocationManager) getSystemService(LOCATION_SERVICE)));
    }

    @Override
    public boolean getCameraPermission() {
        return getPermission(Manifest.permission.CAMERA);
    }

    public boolean getLocationPermission() {
        return getPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean getPermission(String permissionId) {
        /*
         * Only check whether the outright permission is granted; ignore the location services.
         */
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, permissionId) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestLocationPermission(final String responseAction) {
        this.locationCallbackData = responseAction;
        continueIfLocationPermissionDenied = false;

        if (!isLocationEnabled()) {
            showAlert(false, new AlertDialog.Builder(this)
                    .setTitle(R.string.device_location_turned_off_title)
                    .setMessage(R.string.device_location_turned_off_message)
                    .setPositiveButton(R.string.settings_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.no_thanks_button_text, null));
        } else {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "location:permission_granted", locationCallbackData);
        }
    }

    @Override
    public void requestCameraPermission() {
        requestPermission(Manifest.permission.CAMERA, "camera/permission_granted", null);
    }

    /**
     * Asks only for what is missing. If neither permission is missing, or on releases before
     * runtime permissions, it dispatches the camera action straight away with an empty payload.
     */
    public void requestCameraPermissionWithLocation() {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (!getCameraPermission()) permissionsToRequest.add(Manifest.permission.CAMERA);
        if (!getPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            continueIfLocationPermissionDenied = true;
            IJSONObject callbackData = RuntimeProperties.getJSONProvider().getJSONObject();
            callbackData.put("id", 7);
            locationCallbackData = callbackData.toString();
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionsToRequest.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 0);
        } else {
            presenter.dispatchAction("camera/permission_granted", "", 0);
        }
    }

    /**
     * An already granted permission dispatches synchronously; otherwise the answer arrives in
     * onRequestPermissionsResult under request code 0.
     */
    private void requestPermission(String permissionId, String callbackAction, String callbackData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, permissionId) == PackageManager.PERMISSION_GRANTED) {
            presenter.dispatchAction(callbackAction, callbackData, 0);
        } else {
            requestPermissions(new String[]{permissionId}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionIds, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissionIds, grantResults);
        if (permissionIds.length == 1) {
            if (permissionIds[0].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                handlePermissionResult(Manifest.permission.ACCESS_FINE_LOCATION, grantResults, "location:permission_granted", locationCallbackData, R.string.location_permission_denied, continueIfLocationPermissionDenied);
            } else if (permissionIds[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                handlePermissionResult(Manifest.permission.CAMERA, grantResults, "camera/permission_granted", null, R.string.camera_permission_denied, false);
            }
        } else {
            for (int i = 0; i < permissionIds.length; i++) {
                if (permissionIds[i].equals(Manifest.permission.CAMERA)) {
                    handlePermissionResult(Manifest.permission.CAMERA, new int[] {grantResults[i]}, "camera/permission_granted", "", R.string.camera_permission_denied, false);
                }
            }
        }
    }

    /**
     * A denial shows a settings snackbar when the system says no rationale is needed, and a toast
     * otherwise. With continueIfDenied, the same action and data are then dispatched as if the
     * permission had been granted.
     */
    private void handlePermissionResult(String permissionId, int[] grantResults, String action, String callbackData, int permissionDeniedMessage, boolean continueIfDenied) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            presenter.dispatchAction(action, callbackData, 0);
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionId)) {
                Snackbar snackbar = Snackbar.make(
                        ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                        permissionDeniedMessage,
                        Snackbar.LENGTH_LONG
                );
                snackbar.setAction(R.string.settings_button_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                snackbar.show();
            } else {
                Toast toast = Toast.makeText(this, permissionDeniedMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
            if (continueIfDenied) {
                presenter.dispatchAction(action, callbackData, 0);
            }
        }
    }

    public int getThemeColor(int resid) {
        return ThemeUtils.getThemeColor(this, resid);
    }

    /**
     * Resource id 0 stops a running animation and removes the action view. Any other id starts an
     * endlessly repeating animation, unless one is already running.
     */
    public void animateMenuItemWithImageView(Menu menu, int menuItemId, int animationId, int imageViewResourceId) {
        if (menu == null) return;
        final MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem == null) return;
        if (imageViewResourceId == 0 || animatedImageView != null) {
            if (imageViewResourceId == 0 && animatedImageView != null) {
                animatedImageView.clearAnimation();
                animatedImageView = null;
                menuItem.setActionView(null);
            }
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        animatedImageView = (ImageView) inflater.inflate(imageViewResourceId, null);
        menuItem.setActionView(animatedImageView);
        // The action view replaces the item's normal click handling, so taps are forwarded to the
        // menu handler by hand.
        animatedImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItem);
            }
        });

        Animation rotation = AnimationUtils.loadAnimation(this, animationId);
        rotation.setRepeatCount(Animation.INFINITE);
        animatedImageView.startAnimation(rotation);
    }

    public Display getDisplayCompat() {
        // getDisplay on Android 11 (API 30) and later; the window manager's default display before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return getDisplay();
        else return getWindowManager().getDefaultDisplay();
    }

    @Override
    public long getFirstInstallTime() {
        PackageManager pm = getApplicationContext().getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        // Long.MAX_VALUE is returned when the package lookup fails.
        long result = Long.MAX_VALUE;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            result = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The dismiss listener set here replaces any listener already on the builder.
     */
    protected AlertDialog showAlert(boolean isTransient, AlertDialog.Builder dialogBuilder) {
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
        AlertDialog dialog = dialogBuilder.setOnDismissListener(dialogInterface -> {
            // Only reset the visible dialog if it's the one we're dismissing
            if (dialogInterface == visibleDialog) {
                visibleDialog = null;
            }
        }).create();
        visibleDialog = dialog;
        visibleDialogIsTransient = isTransient;
        dialog.show();
        return dialog;
    }
}
