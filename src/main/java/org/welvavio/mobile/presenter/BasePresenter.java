/*
 * Shared base for presenters. It runs callables on the io scheduler and delivers their results on
 * mainThread, tracking each subscription in a CompositeDisposable that destroy() clears. It keeps
 * a stack of waiting dialogs keyed by tag, so that dismissing the top dialog shows the next one
 * again. dispatchAction handles the common actions, and subclasses override it and fall back to
 * super for anything they don't handle.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.TaskContainer;

/* Abstract class for all Presenters, containing basic functionality and Threading
  *
 */
public abstract class BasePresenter<V extends BaseView> {

    // subscriptions that are disposed when the presenter is destroyed
    private final CompositeDisposable disposables = new CompositeDisposable();

    // stack of waiting dialogs, most recent first
    private ArrayList<WaitingInfo> waitingMessages = new ArrayList<>();
    /**
     * One entry in the waiting-dialog stack. The constructor takes dismissible before
     * backIsCancel, the reverse of showWaiting's parameter order.
     */
    class WaitingInfo {
        public final String tag;
        public final String message;
        final String cancelAction;
        final boolean backIsCancel;
        final boolean dismissible;

        WaitingInfo(String tag, String message, String cancelAction, boolean dismissible, boolean backIsCancel) {
            this.tag = tag;
            this.message = message;
            this.cancelAction = cancelAction;
            this.backIsCancel = backIsCancel;
            this.dismissible = dismissible;
        }
    }

    /**
     * Subclasses extend this class, so their own Actions class exposes both the base constants and
     * their own.
     */
    public static class Actions {
        public static final String LOCATION_PERMISSION_GRANTED = "location:permission_granted";
        public static final String FINISH = "finish";
        public static final String RESUME = "resume";
        public static final String SUSPEND = "suspend";
        public static final String START = "start";
        static final String ALERT = "alert";
        public static final String CAMERA_PERMISSION_GRANTED = "camera/permission_granted";
        public static final String DISMISS_WAITING_DIALOG = "dismiss_waiting_dialog";
        public static final String WEB_FINISHED = "web:finished";
    }

    /**
     * The dao is opened on the io thread and closed in finally, so it closes even when the
     * callable throws. The callback then runs on mainThread after the close.
     */
    protected <T> void onBackgroundThread(SQLiteDAO dao, Callable<T> callable, Consumer<T> callback) {
        onBackgroundThread(() -> {
            dao.open();
            try {
                return callable.call();
            } finally {
                dao.close();
            }
        }, callback);
    }

    protected <T> void onBackgroundThread(Callable<T> callable, Consumer<T> callback) {
        final TaskContainer con = new TaskContainer();  // need container to keep reference to subscription inside callback
        con.task = Flowable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .observeOn(mainThread) // this should be the main thread scheduler
                .subscribe(
                        o -> {
                            callback.accept(o);
                            disposables.remove(con.task);
                            con.task.dispose();
                        },
                        defaultErrorHandler
                );
        disposables.add(con.task);
    }

    /**
     * Every failure is reported to metrics. Exceptions are then rethrown from the error consumer,
     * while other Throwables such as Errors are only reported.
     */
    protected final Consumer<? super Throwable> defaultErrorHandler = new Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            metrics.logException(throwable);
            if (throwable instanceof Exception) {
                throw (Exception)throwable;
            }
        }
    };


    protected final MobileApp app;
    protected final Scheduler mainThread;
    protected final ILogger log;
    protected V view;
    MetricReporting metrics;


    protected BasePresenter(MobileApp app, V view, Scheduler main, ILogger logger) {
        this.app = app;
        this.view = view;
        this.mainThread = main;
        this.log = logger;
        // Read from app.injector at construction, so the injector must be ready before any
        // presenter is built.
        this.metrics = app.injector.metricReporting();
    }

    /**
     * Disposing all tracked subscriptions also cancels pending background tasks and timeouts, so
     * their callbacks never run.
     */
    public void destroy() {
        disposables.clear();
    }



    /**
     * After this call, only dismissWaiting guards against the null view. The other methods call
     * view directly.
     */
    public void cleanup() {
        this.view = null;
    }


    /*  dispatchActions() are handled with a string action which may also have JSON data or other identifiers associated
     *  with it. Any time return is called this indicates that the subclass has handled this action and no further
     *  actions should be dispatched
     */
    public void dispatchAction(String action, String data, int requestCode) {

        // A null action does nothing, and an unknown action falls through the switch without
        // effect.
        if (action == null) return;
        switch(action) {
            case Actions.FINISH:
                view.finish();
                return;
            case Actions.DISMISS_WAITING_DIALOG:
                dismissWaiting(data);
                return;
            case Actions.ALERT:
                // data must be a JSON object. With confirm_action present, a confirm dialog
                // carries that string as its action. Otherwise only the message is shown, so
                // {"message":"Saved"} shows a plain alert "Saved".
                final IJSONObject confirm = RuntimeProperties.getJSONProvider().getJSONObject(data);
                if (confirm.has("confirm_action", true)) {
                    view.showConfirm(confirm.getString("message"), confirm.getString("confirm_action"), null); /* TODO carry on the confirm data */
                } else {
                    view.showAlert(confirm.getString("message"));
                }
                return;
        }

    }

    /**
     * Removing the tag first keeps each tag in the stack at most once. The new entry goes to index
     * 0, the top, and is always shown.
     */
    void showWaiting(String tag, String message, String cancelAction, boolean backIsCancel, boolean dismissible) {
        removeWaitingDialog(tag);
        final WaitingInfo info = new WaitingInfo(tag, message, cancelAction, dismissible, backIsCancel);
        waitingMessages.add(0, info);
        view.showWaitingWithoutStackControl(info.tag, info.message, info.cancelAction, info.backIsCancel, info.dismissible);
    }

    void dismissWaiting(String tag) {
        // The top entry is captured before removal so that the code can tell whether the visible
        // dialog changed. For example, with stack [B, A], dismissing B shows A again, while
        // dismissing A leaves B on screen untouched.
        final WaitingInfo last = waitingMessages.size() == 0 ? null : waitingMessages.get(0);
        removeWaitingDialog(tag);

        if (view == null) return;

        if (waitingMessages.size() == 0) {
            view.dismissWaiting();
        } else if (waitingMessages.get(0) != last) {
            final WaitingInfo info = waitingMessages.get(0);
            view.showWaitingWithoutStackControl(info.tag, info.message, info.cancelAction, info.backIsCancel, info.dismissible);
        }
    }

    private void removeWaitingDialog(String tag) {
        // Removes every entry with this tag. The i-- offsets the shift after a removal so that the
        // next element isn't skipped.
        for (int i=0; i < waitingMessages.size(); i++) {
            if (waitingMessages.get(i).tag.equals(tag)) {
                waitingMessages.remove(i);
                i--;
            }
        }

    }

    // track a subscription so it is disposed when the presenter is destroyed
    void trackSubscription(Disposable subscription) {
        disposables.add(subscription);
    }

    /* other common utilities
     *
     */
    String unpackJsonString(String input) {
        // removes the quotes from the beginning and end of the string
        return input.substring(1, input.length() -1);
    }

    /**
     * Sleeps on an io thread, then runs the callback on mainThread. Because this is a tracked
     * task, destroy() prevents the callback from running.
     */
    protected void setTimeout(final Callable<Object> callback, final int milliseconds) {
        onBackgroundThread(() -> {
            Thread.sleep(milliseconds);
            return new Object();
        }, (o) -> callback.call());
    }

}
