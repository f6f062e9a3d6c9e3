/*
 * Helper owned by one activity that runs work off the UI thread and builds the dialogs, toolbar,
 * permission prompts and menu spinners the activities share. Every background overload funnels
 * into the Callable and Consumer version, which runs the callable on a static executor shared by
 * all instances and delivers the result or error on the main thread. Each running task is held in
 * a CompositeDisposable, so the owner must call dispose() when it is destroyed to drop callbacks
 * still pending. The Action overloads wrap the action in a Callable that returns a placeholder
 * Object, so the same pipeline serves work that has no result.
 */
package org.welvavio.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.welvavio.common.concurrent.ExecutorProviderImpl;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.TaskContainer;

public class ActivitySupport {

    private final AppCompatActivity activity;
    /**
     * Static, so background work from every activity shares this one executor.
     */
    private static final ExecutorService defaultServiceExecutor = new ExecutorProviderImpl().getExecutor(8, "service-layer", null);
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Exceptions are rethrown from the error callback; other Throwables reach this handler and are
     * dropped.
     */
    protected final Consumer<? super Throwable> defaultErrorHandler = (throwable) -> { if(throwable instanceof Exception) throw (Exception) throwable; };

    public ActivitySupport(AppCompatActivity activity) { this.activity = activity; }

    public MobileApp setupApp(CTApplication ctApplication) {
        AlertDialog modal = null;
        
        boolean dbUpgradeInProgress = ctApplication.isDatabaseUpgradePending();
        // The blocking modal is shown only when an upgrade is pending and is dismissed once boot
        // returns; an upgrade error is then shown in a second modal that cannot be cancelled.
        if(dbUpgradeInProgress) modal = showModal("Upgrading database. This may take a few seconds ...");
        
        MobileApp mobileApp = ctApplication.boot();
        if(dbUpgradeInProgress) {
            modal.dismiss();
            if (mobileApp.getDatabaseUpgradeError() != null) {
                showModal(mobileApp.getDatabaseUpgradeError());
            }
        }
        
        return mobileApp;
    }

    public void setupToolbar() {
        Toolbar topAppBar = activity.findViewById(R.id.top_app_bar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // A drawer toggle is wired up only when the layout has both a toolbar and a drawer.
        if(topAppBar != null) {
            if(drawer != null) {
                ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawer, topAppBar, R.string.main_menu_open, R.string.main_menu_close);
                drawer.addDrawerListener(actionBarDrawerToggle);
                actionBarDrawerToggle.syncState();
            }
            activity.setSupportActionBar(topAppBar);
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // Activities without a drawer show the Up arrow instead, which arrives as
            // android.R.id.home in onOptionsItemSelected.
            if(drawer == null) actionBar.setDisplayHomeAsUpEnabled(true); // Needed for non-main Activities
        }
    }

    public void onBackgroundThread(Action onBackgroundThreadProc, Action onFinished) {
        onBackgroundThread(onBackgroundThreadProc, onFinished, defaultErrorHandler);
    }

    public <T> void onBackgroundThread(Action onBackgroundThreadProc, Action onFinished, Consumer<? super Throwable> errorHandler) {
        onBackgroundThread(
            () -> {
                onBackgroundThreadProc.run();
                return new Object();
            },
            (o) -> onFinished.run(),
            errorHandler
        );
    }

    public <T> void onBackgroundThread(Callable<T> onBackgroundThreadCallable, Consumer<T> onFinished) {
        onBackgroundThread(onBackgroundThreadCallable, onFinished, defaultErrorHandler);
    }

    public <T> void onBackgroundThread(Callable<T> onBackgroundThreadCallable, Consumer<T> onFinished, Consumer<? super Throwable> errorHandler) {
        // The holder lets the success callback reach the Disposable that subscribe() returns,
        // which cannot be captured directly because it is assigned after the lambda is created.
        TaskContainer taskContainer = new TaskContainer();
        taskContainer.task = Single.create(emitter -> {
                try { emitter.onSuccess(onBackgroundThreadCallable.call()); }
                catch (Exception e) { if(!emitter.isDisposed()) emitter.onError(e); }
            })
            .subscribeOn(Schedulers.from(defaultServiceExecutor))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((o) -> {
                onFinished.accept((T) o);
                // Only a successful task removes itself from the tracked set; a failed task stays
                // in it until dispose() clears it.
                disposables.remove(taskContainer.task);
                taskContainer.task.dispose();

            }, errorHandler == null ? defaultErrorHandler : errorHandler);

        disposables.add(taskContainer.task);
    }

    public void dispose() { disposables.clear(); }

    public boolean verifyOrRequestPermission(String type) {
        // Below Android M permissions are granted at install time, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (ActivityCompat.checkSelfPermission(activity, type) != PackageManager.PERMISSION_GRANTED) {
            // Returns false after asking; the user's answer arrives at the activity's
            // onRequestPermissionsResult with request code 0.
            activity.requestPermissions(new String[]{ type }, 0);
            return false;
        }

        return true;
    }

    public void handlePermissionDenied(String type, int messageId) {
        boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, type);

        // When no rationale is to be shown, a snackbar offers a button that opens this app's
        // system settings page; otherwise a short toast shows the message.
        if(!showPermissionRationale) {
            View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.settings_button_text, (v) -> {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            });
            snackbar.show();
        }
        else Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The modal cannot be closed by the user; the caller must keep it and dismiss it.
     */
    public AlertDialog showModal(String message) {
        return new AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .show();
    }

    public AlertDialog showAlert(String message) {
        return showAlert(message, null);
    }

    public AlertDialog showAlert(String message, Runnable onDismiss) {
        // Tapping OK also dismisses the dialog, so both listeners fire; the flag makes onDismiss
        // run only once.
        AtomicBoolean dismissRan = new AtomicBoolean(false);
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, id) -> {
                    if(onDismiss != null && dismissRan.compareAndSet(false, true)) onDismiss.run();
                })
                .setOnDismissListener(dialogInterface -> {
                    if (onDismiss != null && dismissRan.compareAndSet(false, true)) onDismiss.run();
                })
                .show();
    }

    public AlertDialog showConfirm(String message, Runnable onConfirm, Runnable onCancel) {
        return showConfirm(null, message, "Ok", onConfirm, onCancel);
    }

    public AlertDialog showConfirm(String title, String message, String positiveButtonLabel, Runnable onConfirm, Runnable onCancel) {
        AtomicBoolean wasConfirmed = new AtomicBoolean(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(positiveButtonLabel, (dialog, id) -> {
                wasConfirmed.set(true);
                if(onConfirm != null) onConfirm.run();
            })
            .setNegativeButton("Cancel", null)
            .setOnDismissListener(onCancel != null ? (dialog) -> {
                // onCancel runs on every dismissal that did not follow the positive button:
                // Cancel, back, or a tap outside the dialog.
                if(!wasConfirmed.get()) onCancel.run();
            } : null);

        if (StringUtils.isNotEmpty(title)) builder.setTitle(title);
        return builder.show();
    }

    public AlertDialog showLoading(Runnable onCancel) {
        return showLoading("Loading...", onCancel);
    }

    public AlertDialog showLoading(String message, Runnable onCancel) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_waiting, null);
        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view).setCancelable(true);
        // onCancel must not be null because it is called on any cancel; it fires on back or an
        // outside tap, not when the caller dismisses the dialog.
        builder.setOnCancelListener((dialogInterface) -> onCancel.run());

        return builder.show();
    }

    public void wrapBackgroundCallWithModal(String modalMessage, Action onBackgroundThreadProc, Action onFinished, Consumer<? super Throwable> errorCallback) {
        wrapBackgroundCallWithModal(modalMessage,
            () -> {
                onBackgroundThreadProc.run();
                return new Object();
            },
            (o) -> onFinished.run(),
            errorCallback
        );
    }

    public <T> void wrapBackgroundCallWithModal(String modalMessage, Callable<T> onBackgroundThreadCallable, Consumer<T> onFinished, Consumer<? super Throwable> errorCallback) {
        // The modal is dismissed before the success or error callback runs; errorCallback must not
        // be null.
        AlertDialog modal = showModal(modalMessage);
        onBackgroundThread(onBackgroundThreadCallable, (o) -> {
            modal.dismiss();
            onFinished.accept((T) o);

        }, (error) -> {
            modal.dismiss();
            errorCallback.accept(error);
        });
    }

    public AndroidMetricReportingProvider metrics() { return AndroidMetricReportingProvider.getInstance(activity.getApplicationContext()); }

    public void animateMenuItemWithImageView(Menu toolbarMenu, int itemId, int animationId, int viewId) {
        if(toolbarMenu == null) return;

        MenuItem item = toolbarMenu.findItem(itemId);
        if(item == null) return;

        ImageView currentView = (ImageView) item.getActionView();
        // A non-zero view id installs a spinning image as the item's action view only when none is
        // set; 0 removes an existing one, and any other combination leaves the item unchanged.
        if(viewId != 0 && currentView == null) {
            // Inflate the new imageview from the custom layout
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ImageView iv = ( ImageView) inflater.inflate(viewId, null);
            item.setActionView(iv);
            // The action view replaces the normal item view, so its clicks are forwarded to keep
            // the item working.
            iv.setOnClickListener((v) -> activity.onOptionsItemSelected(item));

            // Load the animation and register it with the image view
            Animation rotation = AnimationUtils.loadAnimation(activity, animationId);
            // Repeats until cleared, so the spinner keeps turning until it is removed with view id
            // 0.
            rotation.setRepeatCount(Animation.INFINITE);
            iv.startAnimation(rotation);
        }
        else if(viewId == 0 && currentView != null) {
            currentView.clearAnimation();
            item.setActionView(null);
        }
    }

    public void setTimeout(Action callback, int time) {
        // Sleeps for the given milliseconds on a background thread, then runs the callback on the
        // main thread.
        onBackgroundThread(() -> Thread.sleep(time), callback);
    }
}
