/*
 * Base for location tasks: it turns the service's shared fix stream into a per-task stream of
 * state objects through preFilter, mapToState and postFilter, and remembers the last state for
 * getState. getUpdates merges that stream with a control subject, so shutdown(), which the service
 * calls after finish(), completes every subscriber. Subclasses override the filters, interval,
 * accuracy limit, persistence and start(), and the service combines their intervals and
 * persistence into one adapter request.
 */
package org.welvavio.mobile.location;

import io.reactivex.Notification;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import org.welvavio.compatibility.ILogger;

/** Encapsulates logic for a location-based service. */
public class LocationTaskImpl<TState extends LocationTaskState> implements LocationTask<TState> {
    protected final LocationTaskService service;
    protected final ILogger log;
    /**
     * Construction time; preFilter rejects fixes older than this minus one interval.
     */
    protected long startTime = System.currentTimeMillis();

    interface LocationTaskService {
        Observable<State> getUpdates();
        Observable<HeadingState> getHeadingUpdates();
        void finishTask(LocationTaskImpl task);

        /**
         * preFilter allows a null location, but getStatus dereferences it when isSearching is
         * false.
         */
        class State {
            public final LocationPoint location;
            public final boolean isSearching;
            public long time;

            public State(LocationPoint location, boolean isSearching, long time) {
                this.location = location;
                this.isSearching = isSearching;
                this.time = time;
            }
        }
    }

    /**
     * Completed by shutdown() to end the merged update stream.
     */
    private final PublishSubject<TState> publishControl = PublishSubject.create();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Class<TState> stateClass;
    private Observable<TState> updates;
    /**
     * Time of the last fix let through while Running; 0 until then.
     */
    private long throttleTime = 0;
    private TState lastState;

    LocationTaskImpl(Class<TState> stateClass, LocationTaskService service, ILogger log) {
        this.service = service;
        this.stateClass = stateClass;
        this.log = log;
    }

    /** Gets the stream which is used to build the update stream */
    protected Observable<LocationTaskService.State> getSourceStream() {
        return service.getUpdates();
    }

    /** Override to customize how updates are streamed. */
    protected Observable<TState> buildUpdateStream() {
        // Each stage calls an overridable hook; lastState is recorded only for states that pass
        // postFilter.
        return getSourceStream()
                .filter(new Predicate<LocationTaskService.State>() {
                    @Override
                    public boolean test(LocationTaskService.State state) {
                        return preFilter(state);
                    }
                })
                .map(new Function<LocationTaskService.State, TState>() {
                    @Override
                    public TState apply(LocationTaskService.State state) {
                        return mapToState(state);
                    }
                })
                .filter(new Predicate<TState>() {
                    @Override
                    public boolean test(TState state) {
                        return postFilter(state);
                    }
                })
                .doOnNext(new Consumer<TState>() {
                    @Override
                    public void accept(TState state) {
                        lastState = state;
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() {
                        log.d("onComplete");
                    }
                });
    }

    public TState getState() {
        // Returns a fresh shallow copy so callers cannot replace fields of the stored state; null
        // before the first state.
        return lastState == null ? null : lastState.copyTo(createState());
    }

    public Observable<TState> getUpdates() {
        // Built once under a lock and shared, so all subscribers use one upstream subscription and
        // late subscribers receive only later states.
        if (updates == null)
            synchronized (this) {
                if (updates == null) {
                    updates = Observable.merge(
                            publishControl.materialize(),
                            buildUpdateStream().materialize())
                            .takeWhile(new Predicate<Notification<TState>>() {
                                @Override
                                public boolean test(Notification<TState> notification) {
                                    return !notification.isOnComplete();
                                }
                            })
                            .<TState>dematerialize()
                            .share();
                }
            }
        return updates;
    }

    @Override
    public void track(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void finish() {
        log.d("Finish requested");
        // The service removes the task, recomputes its settings and then calls shutdown().
        service.finishTask(this);
    }

    /** Filters to apply prior to mapping a <code>State</code> to this type. */
    protected boolean preFilter(LocationTaskService.State state) {
        // Example: with interval 3000 and startTime 10000, a fix stamped 6999 from before the task
        // began is dropped.
        if (state.location != null && state.location.time < startTime - getInterval())
            return false;

        // Until a Running state has been emitted, every fix passes without throttling.
        if (lastState == null || lastState.status != Status.Running)
            return true;

        // While Running, fixes less than interval minus 250 ms after the last accepted one are
        // dropped: with interval 3000 and last 1000, a fix at 3600 gives 2850 < 3000 and is
        // dropped, one at 3750 passes.
        if (throttleTime > 0 && state.time - throttleTime + 250 < getInterval())
            return false;

        throttleTime = state.time;
        return true;
    }

    protected TState mapToState(LocationTaskService.State state) {
        TState result = createState();
        result.location = state.location;
        result.status = getStatus(state);
        result.lastUpdate = state.time;
        return result;
    }

    /** Attempt to create a new state object. */
    private TState createState() {
        try {
            // stateClass needs an accessible no-argument constructor; on failure the previous
            // state object is reused and mapToState overwrites its fields.
            return stateClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // If creating the state fails, fall back to the previous state.
            e.printStackTrace();
            return lastState;
        }
    }

    LocationTask.Status getStatus(LocationTaskService.State state) {
        // Searching while the adapter searches or accuracy exceeds getAccuracyLimit (1000 by
        // default); location must be non-null whenever isSearching is false.
        return state.isSearching || state.location.accuracy > getAccuracyLimit() ? Status.Searching : Status.Running;
    }

    /** Stops all updates and clears tracked subscriptions. */
    void shutdown() {
        log.d("Shutting down");
        // The guard keeps a repeated shutdown from completing the subject twice.
        if (!publishControl.hasComplete())
            publishControl.onComplete();
        // clear() disposes tracked subscriptions but leaves the container usable for later track()
        // calls.
        disposables.clear();
    }

    /** Return <code>false</code> if the task cannot start. */
    public boolean start() { return true; }

    protected boolean postFilter(TState state) {
        return true;
    }

    /** Desired interval (in ms) between location updates. */
    int getInterval() { return 3 * 1000; }

    /** Worst acceptable accuracy. */
    double getAccuracyLimit() { return 1000.0; }

    /** If <code>true</code>, updates are requested as persistent. */
    boolean isPersistent() { return false; }
}
