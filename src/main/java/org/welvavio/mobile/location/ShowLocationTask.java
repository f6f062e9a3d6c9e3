/*
 * Shows the current location and decides from its run modes when to stop. runMode is a bit set:
 * TEMP runs on a timer, CONTINUOUS keeps running, and SUPPORTING keeps the task alive for other
 * tasks. A timed task turns stale 20 seconds after its timer starts and ends 10 seconds later
 * unless it is supporting, and poke restarts that timer. Each emitted state is a copy marked with
 * freshness, restarted and continuous, and immediateUpdates forces a re-emission when those flags
 * change.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import org.welvavio.compatibility.ILogger;

public class ShowLocationTask extends LocationHeadingTask<ShowLocationTaskState> {

    /**
     * Bits combine with |, e.g. 0b0101 is TEMP plus SUPPORTING.
     */
    static final int RUN_MODE_TEMP = 0b0001;
    static final int RUN_MODE_CONTINUOUS = 0b0010;
    static final int RUN_MODE_SUPPORTING = 0b0100;

    /**
     * Seconds after the timer starts before a timed location turns stale.
     */
    private final int FRESH_PERIOD_S = 20;
    /**
     * Seconds of stale display before a timed task ends.
     */
    private final int STALE_PERIOD_S = 10;

    private boolean expiring = false;
    /**
     * True until the first Running state is emitted; restarts set it again.
     */
    private boolean restarted = true;

    private boolean isContinuous;
    private boolean isTimed;
    private boolean isSupportingOtherTasks;
    private BehaviorSubject<Object> immediateUpdates = BehaviorSubject.createDefault(new Object());
    private Disposable timerSubscription = null;
    private final Scheduler timerScheduler;
    private final Scheduler timerCallbackThread;

    ShowLocationTask(int runMode, LocationTaskService service, Scheduler timerCallbackThread, Scheduler timerScheduler, ILogger log) {
        super(ShowLocationTaskState.class, service, log);

        this.startTime = timerScheduler.now(TimeUnit.MILLISECONDS);
        this.isTimed = (runMode & RUN_MODE_TEMP) > 0;
        this.isContinuous = (runMode & RUN_MODE_CONTINUOUS) > 0;
        this.isSupportingOtherTasks = (runMode & RUN_MODE_SUPPORTING) > 0;
        this.timerScheduler = timerScheduler;
        this.timerCallbackThread = timerCallbackThread;
        // TEMP with CONTINUOUS is refused, as is a mode with none of the three bits set.
        if (isTimed && isContinuous) {
            throw new IllegalArgumentException("Can not be both TEMP and CONTINUOUS");
        }

        if ((runMode & (RUN_MODE_CONTINUOUS | RUN_MODE_TEMP | RUN_MODE_SUPPORTING)) == 0) {
            throw new IllegalArgumentException("Must specify at least one initial mode");
        }
    }

    ShowLocationTask(int runMode, LocationTaskService service, Scheduler scheduler, ILogger log) {
        this(runMode, service, scheduler, Schedulers.computation(), log);
    }

    public boolean getContinuous() {
        return isContinuous;
    }

    /**
     * Turning continuous on cancels the timer and expiry of a timed task. poke then re-emits, or
     * finishes the task if turning continuous off leaves no mode.
     */
    public void setContinuous(boolean continuous) {
        if (isContinuous == continuous) {
            return;
        }

        if (isTimed && continuous) {
            isTimed = false;
            expiring = false;
            stopTimer();
        }
        this.isContinuous = continuous;
        poke();
    }

    private void stopTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    /**
     * Replaces any running timer; when it fires the state is marked expiring, the stale timer
     * starts and a re-emission shows the stale state.
     */
    private void startTimeoutTimer() {
        log.i("Starting location timer");
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        timerSubscription = Observable.timer(FRESH_PERIOD_S, TimeUnit.SECONDS, timerScheduler)
                .observeOn(timerCallbackThread)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long time) {
                        expiring = true;
                        startStaleTimer();
                        immediateUpdates.onNext(new Object());
                    }
                });
    }

    /**
     * When this fires the task stops being timed and finishes unless it is supporting; a
     * supporting task stays alive, and with isTimed false no new timer starts.
     */
    private void startStaleTimer() {
        log.i("Starting stale location timer");
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        timerSubscription = Observable.timer(STALE_PERIOD_S, TimeUnit.SECONDS, timerScheduler)
                .observeOn(timerCallbackThread)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long time) {
                        timerSubscription.dispose();
                        timerSubscription = null;
                        isTimed = false;
                        if (!isSupportingOtherTasks) {
                            finish();
                        }
                    }
                });
    }

    @Override
    protected Observable<ShowLocationTaskState> buildUpdateStream() {
        return Observable.combineLatest(super.buildUpdateStream(), immediateUpdates,
                new BiFunction<ShowLocationTaskState, Object, ShowLocationTaskState>() {
                    @Override
                    public ShowLocationTaskState apply(ShowLocationTaskState state, Object o) {
                        // Works on a copy, so the base stream's state object is not changed.
                        ShowLocationTaskState result = state.copyTo(new ShowLocationTaskState());
                        // Searching is always stale; otherwise a supporting task is always fresh
                        // and others stay fresh until the timeout fires.
                        boolean isFresh = state.status != Status.Searching &&
                                (isSupportingOtherTasks || !expiring);
                        result.freshness = isFresh ? "fresh" : "stale";
                        result.restarted = restarted;
                        result.continuous = getContinuous();

                        // The first timeout timer of a timed task starts on its first emission.
                        if (isTimed && timerSubscription == null) {
                            startTimeoutTimer();
                        }
                        if (state.status == Status.Running) {
                            restarted = false;
                        }
                        return result;
                    }
                });
    }

    boolean isSupportingOtherTasks() {
        return isSupportingOtherTasks;
    }

    /**
     * Becoming supporting always counts as a restart; giving up support keeps the current
     * restarted flag.
     */
    void setSupportingOtherTasks(boolean supporting) {
        updateTask(supporting, supporting || restarted);
    }

    private void updateTask(boolean supporting, boolean restart) {
        this.restarted = restart;
        // True when support did not change, so without a restart there is nothing new to emit.
        boolean canSuspend = isSupportingOtherTasks == supporting;
        isSupportingOtherTasks = supporting;

        // With no mode left the task ends instead of emitting.
        if (!isContinuous && !isTimed && !isSupportingOtherTasks) {
            finish();
            return;
        }

        if (canSuspend && !restart) {
            return;
        }

        immediateUpdates.onNext(new Object());
    }

    /**
     * For a timed task whose timer is running, in either the fresh or stale phase, this restarts
     * the 20-second window and clears expiry, then re-emits as a restart.
     */
    public void poke() {
        if (isTimed && timerSubscription != null) {
            startTimeoutTimer();
            expiring = false;
        }

        updateTask(isSupportingOtherTasks, true);
    }
}
