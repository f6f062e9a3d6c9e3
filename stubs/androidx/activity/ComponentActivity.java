// Stand-in for androidx.activity.ComponentActivity: an android.app.Activity that is a
// LifecycleOwner (androidx.lifecycle's real Lifecycle classes, its state driven by the activity's
// own callbacks) and an ActivityResultCaller (launchers start activities or ask for permissions
// with request codes of their own; results come back through onActivityResult /
// onRequestPermissionsResult, so subclasses overriding those must call super).
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComponentActivity extends Activity implements LifecycleOwner, ActivityResultCaller {
    /** Launcher request codes start here, above the small codes the screens use themselves. */
    private static final int FIRST_LAUNCHER_REQUEST_CODE = 0xC000;

    private final int contentLayoutId;
    private final StateLifecycle lifecycle = new StateLifecycle(this);
    private final SparseArray<Registration<?, ?>> registrations = new SparseArray<>();
    /**
     * Request codes are counted up from 0xC000 in this stub, one per registration. The library's
     * result registry picks them at random instead.
     */
    private int nextRequestCode = FIRST_LAUNCHER_REQUEST_CODE;

    public ComponentActivity() {
        this(0);
    }

    public ComponentActivity(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
        registerActivityLifecycleCallbacks(new LifecycleReporter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (contentLayoutId != 0) setContentView(contentLayoutId);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract,
                                                                          ActivityResultCallback<O> callback) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("LifecycleOwner " + this + " is attempting to register while current state is "
                    + lifecycle.getCurrentState() + ". LifecycleOwners must call register before they are STARTED.");
        }
        Registration<I, O> registration = new Registration<>(nextRequestCode++, contract, callback);
        registrations.put(registration.requestCode, registration);
        return registration;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration != null) {
            registration.deliver(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Registration<?, ?> registration = registrations.get(requestCode);
        if (registration != null) {
            Intent data = new Intent()
                    .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                    .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
            registration.deliver(RESULT_OK, data);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class Registration<I, O> extends ActivityResultLauncher<I> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;
        boolean registered = true;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        @Override
        public void launch(I input) {
            if (!registered) throw new IllegalStateException("Launcher has been unregistered");
            ActivityResultContract.SynchronousResult<O> known = contract.getSynchronousResult(ComponentActivity.this, input);
            if (known != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onActivityResult(known.getValue()));
                return;
            }
            Intent intent = contract.createIntent(ComponentActivity.this, input);
            if (ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS);
                requestPermissions(permissions == null ? new String[0] : permissions, requestCode);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }

        /**
         * The result goes to the callback at once, whatever the lifecycle state. The library holds
         * a result that comes while the owner is below STARTED and delivers it once the owner is
         * started.
         */
        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }

        @Override
        public void unregister() {
            registered = false;
            registrations.remove(requestCode);
        }

        @Override
        public ActivityResultContract<I, ?> getContract() {
            return contract;
        }
    }

    /** Moves the lifecycle as the platform reports this activity's callbacks (API 29+). */
    private final class LifecycleReporter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }

        @Override
        public void onActivityPostStarted(Activity activity) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }

        @Override
        public void onActivityPostResumed(Activity activity) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }

        @Override
        public void onActivityPrePaused(Activity activity) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }

        @Override
        public void onActivityPreStopped(Activity activity) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }

        @Override
        public void onActivityPreDestroyed(Activity activity) {
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * A Lifecycle whose state is set by its owner; observers are walked through each event between
     * their state and the current one (in registration order going up, reverse order going down).
     */
    static final class StateLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final Map<LifecycleObserver, ObserverState> observers = new LinkedHashMap<>();
        private State state = State.INITIALIZED;

        StateLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            if (observers.containsKey(observer)) return;
            ObserverState entry = new ObserverState(Lifecycling.lifecycleEventObserver(observer),
                    state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
            observers.put(observer, entry);
            while (entry.state.compareTo(state) < 0 && observers.get(observer) == entry) {
                entry.dispatch(owner, Event.upFrom(entry.state));
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        /**
         * This stub does not check the calling thread. The library's LifecycleRegistry throws
         * IllegalStateException when its state is changed off the main thread.
         */
        void handleLifecycleEvent(Event event) {
            State next = event.getTargetState();
            if (next == state) return;
            state = next;
            List<ObserverState> entries = new ArrayList<>(observers.values());
            for (ObserverState entry : entries) {
                while (entry.state.compareTo(state) < 0) entry.dispatch(owner, Event.upFrom(entry.state));
            }
            for (int i = entries.size() - 1; i >= 0; i--) {
                ObserverState entry = entries.get(i);
                while (entry.state.compareTo(state) > 0) entry.dispatch(owner, Event.downFrom(entry.state));
            }
        }

        private static final class ObserverState {
            final LifecycleEventObserver observer;
            State state;

            ObserverState(LifecycleEventObserver observer, State state) {
                this.observer = observer;
                this.state = state;
            }

            void dispatch(LifecycleOwner owner, Event event) {
                observer.onStateChanged(owner, event);
                state = event.getTargetState();
            }
        }
    }
}
