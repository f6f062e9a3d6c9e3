package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/** A location-based task run by LocationService. */
public interface LocationTask<TState extends LocationTaskState> {

    /** Searching until a fix good enough for the task arrives. */
    enum Status {
        Searching,
        Running
    }

    /** The task's states; completes when the task finishes. */
    Observable<TState> getUpdates();

    /** A copy of the last state, or null before the first one. */
    TState getState();

    /** Disposed when the task shuts down. */
    void track(Disposable disposable);

    void finish();
}
