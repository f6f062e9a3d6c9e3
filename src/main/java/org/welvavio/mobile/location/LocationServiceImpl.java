/*
 * Runs the active location tasks over one native adapter. Each start method builds a task and
 * passes it to injectTask, which adds it to the shared list and asks the adapter for updates at
 * the greatest common divisor of all task intervals, persistent if any task wants it. finishTask
 * removes a task and recomputes these settings; when the list empties it drops persistence, queues
 * an adapter stop 30 seconds later and emits GPS_FINISHED. An adapter error shuts down every task
 * and emits GPS_FAULTED. Tasks marked ShowLocationDependentTask keep a ShowLocationTask running
 * beside them.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * <p>Location Service Implementation</p>
 * <p>Provides access to GPS with functionality built on top.</p>
 */
public class LocationServiceImpl implements LocationService, LocationTaskImpl.LocationTaskService {
    private final NativeLocationAdapter adapter;
    private final ComponentMap components;
    private final Scheduler mainThread;
    /**
     * Running tasks in insertion order; every access synchronizes on this list.
     */
    private final ArrayList<LocationTaskImpl> tasks = new ArrayList<LocationTaskImpl>();
    /**
     * Emits GPS_FINISHED and GPS_FAULTED; as a PublishSubject it gives subscribers only the
     * updates sent after they subscribe.
     */
    private final PublishSubject<ServiceUpdate> serviceUpdates = PublishSubject.create();
    /**
     * Running tasks whose class carries ShowLocationDependentTask; while it is non-empty a
     * ShowLocationTask is kept in supporting mode.
     */
    private final ArrayList<LocationTask> showLocationTasks = new ArrayList<LocationTask>();
    private final Object shutdownLock = new Object();
    /**
     * Pending delayed adapter stop, guarded by shutdownLock; null when none is queued.
     */
    private Disposable shutdownTask = null;
    protected final ILogFactory logFactory;
    private final ILogger log;

    /** Creates a new instance of the service. (Platform specific native engine). */
    public LocationServiceImpl(NativeLocationAdapter adapter, ComponentMap components, Scheduler scheduler, ILogFactory logFactory) {
        this.adapter = adapter;
        this.components = components;
        this.logFactory = logFactory;
        mainThread = scheduler;
        log = logFactory.getLogger("LocationSvc");
    }

    public boolean hasGps() {
        return adapter.hasGps();
    }

    @Override
    public Observable<LocationTaskImpl.LocationTaskService.State> getUpdates() {
        // Adapter errors go to handleAdapterFault and are then turned into normal completion, so
        // task streams built on this complete instead of erroring.
        return adapter.getUpdates()
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        handleAdapterFault(throwable);
                    }
                })
                .onErrorResumeNext(Observable.<LocationTaskImpl.LocationTaskService.State>empty())
                .filter(new Predicate<LocationTaskImpl.LocationTaskService.State>() {
                    @Override
                    public boolean test(LocationTaskImpl.LocationTaskService.State state) {
                        // Fixes that arrive while no task is registered are dropped.
                        synchronized (tasks) {
                            return tasks.size() > 0;
                        }
                    }
                })
                .map(new Function<LocationTaskImpl.LocationTaskService.State, LocationTaskImpl.LocationTaskService.State>() {
                    @Override
                    public LocationTaskImpl.LocationTaskService.State apply(LocationTaskImpl.LocationTaskService.State state) {
                        return state;
                    }
                }).doOnNext(new Consumer<LocationTaskImpl.LocationTaskService.State>() {
                    @Override
                    public void accept(LocationTaskImpl.LocationTaskService.State state) {
                        // Each delivered fix re-requests the adapter interval from the current
                        // tasks.
                        updateInterval();
                    }
                });
    }

    @Override
    public Observable<ServiceUpdate> getServiceUpdates() {
        return serviceUpdates;
    }

    @Override
    public Observable<HeadingState> getHeadingUpdates() {
        // At most one reading per 100 ms is passed on; scan emits the first reading unchanged and
        // feeds each later one through the smoothing below.
        return adapter.getHeadingUpdates()
            .throttleFirst(100, TimeUnit.MILLISECONDS)
            .scan(new BiFunction<HeadingState, HeadingState, HeadingState>() {
                final double alpha = 0.75;
                // Running averages of sine and cosine, held in this accumulator object and so
                // shared by all subscribers to the Observable returned by one call.
                Double lastSin = null, lastCos = null;

                @Override
                public HeadingState apply(HeadingState last, HeadingState current) {
                    // The following vector averaging algorithm solves for both the 0/360 wrapping problem
                    // as well as the average score.

                    double sin = sin(Math.PI * current.value / 180);
                    double cos = cos(Math.PI * current.value / 180);
                    // Exponential average keeping 75% of the previous vector; the first call seeds
                    // it with the current reading alone.
                    lastSin = lastSin == null ? sin : ((1 - alpha) * sin) + (alpha * lastSin);
                    lastCos = lastCos == null ? cos : ((1 - alpha) * cos) + (alpha * lastCos);
                    // Example: with lastSin -0.174 and lastCos 0.985 (350 degrees) and a new
                    // reading of 10 degrees, lastSin becomes 0.25*0.174 + 0.75*-0.174 = -0.087,
                    // atan2 gives about -5.0, truncated to -5, and (-5 + 360) % 360 = 355;
                    // averaging the angles directly would give 265.
                    int value = ((int) (atan2(lastSin, lastCos) * 180 / Math.PI) + 360) % 360;
                    // The timestamp is the midpoint of the previous emitted reading and the new
                    // one.
                    long time = (current.timestamp + last.timestamp) / 2;
                    return new HeadingState(value, time);
                }
            });
    }

    @Override
    public <T extends LocationTask> List<T> getTasks(Class<T> taskKey) {
        // Returns a new list, so callers can iterate it without holding the lock; isInstance also
        // matches subclasses of taskKey.
        ArrayList<T> result = new ArrayList<T>();
        synchronized (tasks) {
            for (LocationTaskImpl task : tasks) {
                if (taskKey.isInstance(task))
                    result.add((T) task);
            }
        }
        return result;
    }

    @Override
    public <T extends LocationTask> T getTask(Class<T> taskKey) {
        List<T> tasks = getTasks(taskKey);
        if (tasks.size() == 0)
            return null;
        // The earliest registered match wins; null when none.
        return tasks.get(0);
    }

    /**
     * Unlike finishTask, tasks are shut down directly with no interval recompute, delayed stop or
     * GPS_FINISHED; only GPS_FAULTED is sent.
     */
    private void handleAdapterFault(Throwable t) {
        components.get(MetricReporting.class).logException(t);

        // Immediately stop any updates.
        adapter.stopUpdates();

        // Gracefully finish all the open tasks.
        synchronized (tasks) {
            for (LocationTaskImpl task : tasks)
                task.shutdown();
            tasks.clear();
        }

        // handle users of the "show location" task.
        synchronized (showLocationTasks) {
            showLocationTasks.clear();
        }

        serviceUpdates.onNext(new ServiceUpdate(ServiceUpdateType.GPS_FAULTED, "A GPS error occurred. GPS tasks will be stopped."));
    }

    /**
     * Reached through LocationTaskImpl.finish; the task is removed first so its own interval and
     * persistence no longer count.
     */
    public void finishTask(LocationTaskImpl task) {
        synchronized (tasks) {
            tasks.remove(task);
        }

        synchronized (showLocationTasks) {
            showLocationTasks.remove(task);
        }
        // Runs after removal from showLocationTasks, so the last dependent leaving clears the
        // supporting flag on ShowLocationTask.
        updateShowLocationDependency();

        synchronized (tasks) {
            // Determine new GPS interval and persistence.
            int newInterval = 0;
            boolean persistent = false;

            if (tasks.size() == 0) {
                // Keep the current interval, but drop persistence.
                adapter.startUpdates(adapter.getInterval(), false);

                // Queue up adapter shutdown.
                synchronized (shutdownLock) {
                    // Only one delayed stop is queued; a task injected within the 30 seconds
                    // disposes it and keeps the adapter running.
                    if (shutdownTask == null) {
                        shutdownTask = Observable.timer(30 * 1000, TimeUnit.MILLISECONDS)
                                .subscribeOn(Schedulers.newThread())
                                .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        adapter.stopUpdates();
                                    }
                                });
                    }
                }

                // Notify consumers of service shutdown.
                serviceUpdates.onNext(new ServiceUpdate(ServiceUpdateType.GPS_FINISHED, null));
            } else {
                synchronized (tasks) {
                    for (LocationTaskImpl opts : tasks) {
                        // newInterval starts at 0 and findGreatestDivisor(0, q) returns q, so the
                        // first task seeds it; remaining intervals 3000 and 5000 then give 1000.
                        newInterval = findGreatestDivisor(newInterval, opts.getInterval());
                        persistent = persistent || opts.isPersistent();
                    }
                }
                adapter.startUpdates(newInterval, persistent);
            }
        }

        // Perform any cleanup tasks.
        task.shutdown();
    }

    <TTask extends LocationTaskImpl> TTask injectTask(TTask task, boolean unique) {
        log.i("Adding " + task.getClass().getSimpleName() + " to list of location tasks");
        // The new task's own settings seed the combined interval and persistence, which are merged
        // with each existing task below.
        int newInterval = task.getInterval();
        boolean persistent = task.isPersistent();

        // Add the task to our list, while determining the new interval.
        synchronized (tasks) {
            for (LocationTaskImpl opts : tasks) {
                // With unique, an existing task of the same class or a subclass is returned
                // instead, and the new one is never added or started.
                if (unique && task.getClass().isInstance(opts)) {
                    return (TTask) opts;
                }
                newInterval = findGreatestDivisor(newInterval, opts.getInterval());
                persistent = persistent || opts.isPersistent();
            }
            tasks.add(task);
        }

        // Handle tasks which depend on showing location.
        if (task.getClass().isAnnotationPresent(ShowLocationDependentTask.class)) {
            synchronized (showLocationTasks) {
                showLocationTasks.add(task);
            }
            updateShowLocationDependency();
        }

        // Start the task, adjust interval if needed.
        if (task.start()) {
            // Cancel any pending shutdown request.
            synchronized (shutdownLock) {
                // A successful start cancels any delayed adapter stop queued by finishTask.
                if (shutdownTask != null) {
                    shutdownTask.dispose();
                    shutdownTask = null;
                }
            }

            adapter.startUpdates(newInterval, persistent);
        }
        else finishTask(task);

        // The task is returned even when start() failed and finishTask has already removed and
        // shut it down.
        return task;
    }

    // Ensure that "show location" style tasks are running if other tasks depend on them.
    private void updateShowLocationDependency() {
        // When dependents exist and none is running, starts a ShowLocationTask with
        // RUN_MODE_SUPPORTING. An existing one is only flagged, never restarted, and this method
        // never stops one.
        synchronized (showLocationTasks) {
            boolean supporting =  showLocationTasks.size() > 0;
            ShowLocationTask showLocation = getTask(ShowLocationTask.class);
            if (supporting && showLocation == null)
                showLocation = startShowLocation(ShowLocationTask.RUN_MODE_SUPPORTING);
            if (showLocation != null)
                showLocation.setSupportingOtherTasks(supporting);
        }
    }

    private void updateInterval() {
        synchronized (tasks) {
            if (tasks.size() == 0)
                return;
            // Seeded with the first task's interval; unlike finishTask, only the interval is
            // re-requested and persistence is left as it is.
            int newInterval = tasks.get(0).getInterval();
            for (LocationTaskImpl opts : tasks)
                newInterval = findGreatestDivisor(newInterval, opts.getInterval());
            adapter.requestUpdateInterval(newInterval);
        }
    }

    /**
     * Euclid's algorithm, alternating the remainder between p and q. For (3000, 5000): p = 3000, q
     * = 2000, p = 1000, q = 0, so 1000 is returned. A zero argument returns the other value.
     */
    private int findGreatestDivisor(int p, int q) {
        while (true) {
            if (q == 0) return p;
            p = p % q;

            if (p == 0) return q;
            q = q % p;
        }
    }

    /**
     * unique is false, so each call adds another ShowLocationTask.
     */
    public ShowLocationTask startShowLocation(boolean continuous) {
        return startShowLocation(continuous ? ShowLocationTask.RUN_MODE_CONTINUOUS : ShowLocationTask.RUN_MODE_TEMP);
    }

    /**
     * Also used with RUN_MODE_SUPPORTING when dependent tasks need one.
     */
    private ShowLocationTask startShowLocation(int runMode) {
        return injectTask(new ShowLocationTask(runMode, this, mainThread, logFactory.getLogger("PositionTask")), false);
    }

    /**
     * Reuses a running MarkerAtLocationTask rather than adding a second.
     */
    public MarkerAtLocationTask startMarkerAtLocation() {
        MarkerAtLocationTask task = getTask(MarkerAtLocationTask.class);
        if (task == null)
            task = injectTask(new MarkerAtLocationTask(this, logFactory.getLogger("MarkerAtLocationTask")), false);
        return task;
    }

    public NavigateTask startNavigation(IJSONObject target, boolean reverse) {
        NavigateTask task = getTask(NavigateTask.class);
        // Any running navigation is finished first, so only the new NavigateTask remains from this
        // call.
        if (task != null)
            task.finish();
        return injectTask(new NavigateTask(target, reverse, this, log), false);
    }

    public RecordingTask startRecording(String mapCode, String trackName, boolean show) {
        RecordingTask task = getTask(RecordingTask.class);
        if (task == null) {
            RecordingTask newTask = new RecordingTask(mapCode, trackName, this, components, logFactory.getLogger("RecordingTask"));
            task = injectTask(newTask, true);
            // If injectTask returned a different instance, then we know we didn't add the new task.
            if (newTask != task) {
                task.update(mapCode, trackName, show);
            }
        } else {
            // An existing recording is kept and retargeted rather than replaced.
            task.update(mapCode, trackName, show);
        }
        return task;
    }

    public RecordingTask startRecording(TrackRecorder trackRecorder, boolean setDeferSave) {
        RecordingTask task = getTask(RecordingTask.class);
        // Unlike the other startRecording, a running recording is finished and replaced by one
        // built from trackRecorder.
        if (task != null)
            task.finish();
        return injectTask(new RecordingTask(trackRecorder, this, components, logFactory.getLogger("RecordingTask")), false);
    }

    public ShareLocationTask startSharing(String name, String color, String[] recipients) {
        ShareLocationTask task = getTask(ShareLocationTask.class);
        if (task != null)
            task.finish();
        // The local database is opened here before the offline account is read and handed to the
        // new task.
        SQLiteDAO dao = components.get(SQLiteDAO.class);
        dao.open();
        UserAccount account = dao.getOfflineAccount();
        return injectTask(new ShareLocationTask(name, color, recipients, account, components.get(IAPIClientProvider.class), this, logFactory.getLogger("ShareLocationTask")), true);
    }
}
