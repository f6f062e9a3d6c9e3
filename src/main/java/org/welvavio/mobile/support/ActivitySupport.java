/*
 * Wraps an AppCompatActivity with shared helpers for booting the app, setting up the toolbar and
 * drawer, runtime permissions, dialogs, menu animations and background work. Background jobs run
 * on one static executor shared by all instances and report back on the main thread. Each pending
 * job is held in this instance's CompositeDisposable until it succeeds or dispose() clears it, so
 * the owning activity should call dispose() when it is torn down. The modal helpers pair showModal
 * with the background runner, so a blocking dialog stays up until the job's success or error
 * callback runs.
 */
package org.welvavio.mobile.support;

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

    /**
     * Static, so every ActivitySupport uses this one executor for the subscribeOn step of
     * onBackgroundThread.
     */
    private static final ExecutorService defaultServiceExecutor = new ExecutorProviderImpl().getExecutor(8, "service-layer", null);

    /**
     * Holds the Disposable of each background job still in flight; a successful job is removed
     * from it, and dispose() cancels whatever remains.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final AppCompatActivity activity;

    public ActivitySupport(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Used when a caller gives no error handler. It rethrows anything that is an Exception; other
     * Throwables are dropped without effect, including the plain Throwable raised when a Callable
     * returns null.
     */
    protected final Consumer<? super Throwable> defaultErrorHandler = e -> {
        if (e instanceof Exception) {
            throw (Exception)e;
        }
    };

    /**
     * Boots the application synchronously on the calling thread. When a database upgrade is
     * pending, a non-cancelable modal is shown before boot and dismissed after it. Any upgrade
     * error message is then shown in a second non-cancelable modal, which this method leaves open.
     */
    public MobileApp setupApp(CTApplication application) {
        boolean upgrade = application.isDatabaseUpgradePending();
        AlertDialog dialog = null;
        if (upgrade) {
            dialog = showModal("Upgrading database. This may take a few seconds ...");
        }
        MobileApp app = application.boot();
        if (upgrade) {
            dialog.dismiss();
            if (app.getDatabaseUpgradeError() != null) {
                showModal(app.getDatabaseUpgradeError());
            }
        }
        return app;
    }

    /**
     * Links the toolbar with the drawer when both views exist in the layout, then installs the
     * toolbar as the support action bar. Without a drawer, the home button shows an up arrow
     * instead.
     */
    public void setupToolbar() {
        Toolbar toolbar = activity.findViewById(R.id.top_app_bar);
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);

        if (toolbar != null) {
            if (layout != null) {
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        activity,
                        layout,
                        toolbar,
                        R.string.main_menu_open,
                        R.string.main_menu_close);
                layout.addDrawerListener(toggle);
                // syncState sets the toggle's icon to match whether the drawer is currently open.
                toggle.syncState();
            }

            activity.setSupportActionBar(toolbar);
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            if (layout == null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    public void onBackgroundThread(Action action, Action after) {
        onBackgroundThread(action, after, defaultErrorHandler);
    }

    /**
     * Adapts a void Action to the Callable form by returning a fresh Object, so the null check in
     * the main overload never treats a completed Action as a failure.
     */
    public <T> void onBackgroundThread(Action action, Action after, Consumer<? super Throwable> errorHandler) {
        onBackgroundThread(() -> { action.run(); return new Object(); }, (o) -> after.run(), errorHandler);
    }

    public <T> void onBackgroundThread(Callable<T> action, Consumer<T> after) {
        onBackgroundThread(action, after, defaultErrorHandler);
    }

    /**
     * Runs action on the shared executor and delivers its result to after on the main thread. A
     * null result is turned into an error, so after only ever sees non-null values. A null
     * errorHandler falls back to defaultErrorHandler.
     */
    public <T> void onBackgroundThread(Callable<T> action, Consumer<T> after, Consumer<? super Throwable> errorHandler) {
        // The holder lets the success callback reach the Disposable that subscribe returns; a
        // lambda cannot capture that local directly, because it is not yet assigned when the
        // lambda is created.
        TaskContainer tc = new TaskContainer();
        final Consumer<? super Throwable> handler = errorHandler != null ? errorHandler : defaultErrorHandler;

        tc.task = Single.create(emitter -> {
            try {
                T o = action.call();
                if (o != null) {
                    emitter.onSuccess(o);
                } else {
                    emitter.onError(new Throwable("Background part returned null"));
                }
            } catch (Exception e) {
                // Skips reporting when the job was disposed in the meantime, for example by
                // dispose(), so no error is pushed to a subscriber that is gone.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.from(defaultServiceExecutor))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> {
            after.accept((T)o);
            // After a successful delivery the finished job is taken out of the composite, so the
            // container does not keep completed jobs.
            disposables.remove(tc.task);
            tc.task.dispose();
        }, handler);

        // Registered only after subscribe returns; from here on, dispose() can cancel the job.
        disposables.add(tc.task);
    }

    /**
     * clear disposes every pending job, so no after or error callback runs for them later, and it
     * leaves the container usable for new calls.
     */
    public void dispose() {
        disposables.clear();
    }

    /**
     * Returns true when the permission can be used right now. Before Android M, permissions are
     * granted at install time, so no check is needed. Otherwise a missing permission triggers the
     * system prompt with request code 0 and false is returned.
     */
    public boolean verifyOrRequestPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // Most basic method possible to prompt for permissions
        activity.requestPermissions(new String[]{ permission}, 0);
        // flow will continue at onRequestPermissionsResult
        return false;
    }

    /**
     * Call after a denial; explanation is a string resource id. When the system will no longer
     * show a rationale, a long Snackbar offers a Settings button that opens this app's details
     * screen. Otherwise a short Toast shows the same text.
     */
    public void handlePermissionDenied(String permission, int explanation) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // even after repeated prompts, so link user out to settings
            Snackbar snackbar = Snackbar.make(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), explanation, Snackbar.LENGTH_LONG);

            snackbar.setAction(R.string.settings_button_text, v -> {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(settingsIntent);
            });
            snackbar.show();
        } else {
            // likely just an intermittent thing, user can get prompted again explicitly with the button
            Toast.makeText(activity, explanation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-cancelable and without buttons, so the returned dialog stays up until the caller
     * dismisses it.
     */
    public AlertDialog showModal(String message) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .show()
        ;
    }

    public AlertDialog showAlert(String message) {
        return showAlert(message, null);
    }

    /**
     * callback runs once, whether the user taps OK or dismisses the dialog another way. The OK
     * handler clears the dismiss listener before running callback, because the dismissal that
     * follows the click would otherwise run it a second time.
     */
    public AlertDialog showAlert(String message, Runnable callback) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    ((AlertDialog) dialog).setOnDismissListener(null);
                    if (callback != null) {
                        callback.run();
                    }
                })
                .setOnDismissListener((d) -> {
                    if (callback != null) {
                        callback.run();
                    }
                })
                .show()
        ;
    }

    public AlertDialog showConfirm(String message, Runnable onConfirm, Runnable onCancel) {
        return showConfirm(null, message, "Ok", onConfirm, onCancel);
    }

    /**
     * onConfirm runs on the confirm button. onCancel runs on any other dismissal, including the
     * Cancel button, back or an outside tap. The dismiss listener also fires after a confirm, so
     * the confirmed flag stops onCancel from running then. A null or empty title leaves the dialog
     * untitled.
     */
    public AlertDialog showConfirm(String title, String message, String confirmText, Runnable onConfirm, Runnable onCancel) {
        // AtomicBoolean serves as a mutable flag that both lambdas can share.
        AtomicBoolean confirmed = new AtomicBoolean(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(confirmText, (dialog, which) -> {
                confirmed.set(true);
                if (onConfirm != null) {
                    onConfirm.run();
                }
            })
            .setNegativeButton("Cancel", null)
            .setOnDismissListener(onCancel != null ? (d) -> {
                if (!confirmed.get()) {
                    onCancel.run();
                }
            } : null);

            if (StringUtils.isNotEmpty(title)) {
                builder.setTitle(title);
            }

            return builder.show();
    }

    public AlertDialog showLoading(Runnable onCancel) {
        return showLoading("Loading...", onCancel);
    }

    /**
     * Shows the dialog_waiting layout with message and returns it for the caller to dismiss when
     * the work ends. Cancelling by back or an outside tap calls onCancel, so onCancel must not be
     * null; a plain dismiss() does not call it.
     */
    public AlertDialog showLoading(String message, Runnable onCancel) {
        View customView = activity.getLayoutInflater().inflate(R.layout.dialog_waiting, null);
        ((TextView)customView.findViewById(R.id.message)).setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(customView).setCancelable(true);
        builder.setOnCancelListener(dialog -> onCancel.run());
        return builder.show();
    }

    public void wrapBackgroundCallWithModal(String message, Action action, Action after, Consumer<? super Throwable> error) {
        wrapBackgroundCallWithModal(message, () -> { action.run(); return new Object(); }, o -> after.run(), error);
    }

    /**
     * Keeps a blocking modal up while action runs in the background, and dismisses it before
     * passing on either the result or the error. error must not be null: it is wrapped in a lambda
     * and always called, so the default handler is never used here.
     */
    public <T> void wrapBackgroundCallWithModal(String message, Callable<T> action, Consumer<T> after, Consumer<? super Throwable> error) {
        AlertDialog modal = showModal(message);
        onBackgroundThread(
            action,
            o -> {
                modal.dismiss();
                after.accept(o);
            },
            e -> {
                modal.dismiss();
                error.accept(e);
            }
        );
    }

    /**
     * Looks up the provider with the application context, not the activity.
     */
    public AndroidMetricReportingProvider metrics() {
        return AndroidMetricReportingProvider.getInstance(activity.getApplicationContext());
    }

    /**
     * Starts or stops an animated action view on a menu item. A non-zero layoutId on an item
     * without an action view inflates that layout as an ImageView, forwards its clicks and rotates
     * it with the given animation repeated forever. layoutId 0 on an item that has an action view
     * stops the animation and restores the plain item. Other combinations change nothing, so
     * repeated calls do not restart or stack the animation.
     */
    public void animateMenuItemWithImageView(Menu menu, int itemId, int animation, int layoutId) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(itemId);
            if (menuItem != null) {
                ImageView imageView = (ImageView) menuItem.getActionView();
                if (layoutId != 0 && imageView == null) {
                    imageView = (ImageView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
                    menuItem.setActionView(imageView);
                    // forward clicks on the action view to the menu item
                    imageView.setOnClickListener((v) -> {
                        activity.onOptionsItemSelected(menuItem);
                    });
                    Animation rotation = AnimationUtils.loadAnimation(activity, animation);
                    rotation.setRepeatCount(Animation.INFINITE);
                    imageView.startAnimation(rotation);
                } else if (layoutId == 0 && imageView != null) {
                    imageView.clearAnimation();
                    menuItem.setActionView(null);
                }

            }
        }
    }

    /**
     * Runs action on the main thread once millis milliseconds have passed. The wait is a sleep
     * that occupies an executor thread for that time, and failures go to the default error
     * handler.
     */
    public void setTimeout(Action action, int millis) {
        this.onBackgroundThread(() -> { Thread.sleep(millis); }, action);
    }

}
