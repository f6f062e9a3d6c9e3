package org.welvavio.mobile;

import io.reactivex.disposables.Disposable;

/**
 * Holds a background task's subscription, so its own callback can reach the Disposable that is
 * assigned only after subscribe returns.
 */
public class TaskContainer {
    public Disposable task;
}
