// Stand-in for com.google.android.gms.tasks.TaskCompletionSource: makes a Task and completes it
// once, with a result or a failure.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!trySetResult(result)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetResult(TResult result) {
        return task.complete(result, null);
    }

    public void setException(Exception e) {
        if (!trySetException(e)) throw new IllegalStateException("Task is already complete");
    }

    public boolean trySetException(Exception e) {
        if (e == null) throw new NullPointerException("Exception must not be null");
        return task.complete(null, e);
    }

    private static final class TaskImpl<T> extends Task<T> {
        private static final Executor MAIN = new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        private final Object lock = new Object();
        private final List<Runnable> pending = new ArrayList<>();
        private boolean complete;
        private T result;
        private Exception exception;

        boolean complete(T value, Exception failure) {
            List<Runnable> run;
            synchronized (lock) {
                if (complete) return false;
                complete = true;
                result = value;
                exception = failure;
                run = new ArrayList<>(pending);
                pending.clear();
            }
            for (Runnable r : run) r.run();
            return true;
        }

        /** Runs the step now if the task is complete, else once it completes. */
        private Task<T> whenComplete(Executor executor, Activity activity, Runnable step) {
            Runnable dispatch = () -> executor.execute(() -> {
                // Activity-scoped listeners are dropped only if the activity is finishing or
                // destroyed when the listener is dispatched, so a stopped activity can still be
                // called. Google Play services removes such listeners when the activity stops.
                if (activity != null && (activity.isFinishing() || activity.isDestroyed())) return;
                step.run();
            });
            synchronized (lock) {
                if (!complete) {
                    pending.add(dispatch);
                    return this;
                }
            }
            dispatch.run();
            return this;
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                return complete && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public T getResult() {
            synchronized (lock) {
                if (!complete) throw new IllegalStateException("Task is not yet complete");
                if (exception != null) throw new RuntimeExecutionException(exception);
                return result;
            }
        }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            synchronized (lock) {
                if (!complete) throw new IllegalStateException("Task is not yet complete");
                if (exception != null) {
                    if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
                    throw new RuntimeExecutionException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                return exception;
            }
        }

        private Task<T> onSuccess(Executor executor, Activity activity, OnSuccessListener<? super T> listener) {
            return whenComplete(executor, activity, () -> {
                if (exception == null) listener.onSuccess(result);
            });
        }

        private Task<T> onFailure(Executor executor, Activity activity, OnFailureListener listener) {
            return whenComplete(executor, activity, () -> {
                if (exception != null) listener.onFailure(exception);
            });
        }

        private Task<T> onComplete(Executor executor, Activity activity, OnCompleteListener<T> listener) {
            return whenComplete(executor, activity, () -> listener.onComplete(this));
        }

        @Override
        public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
            return onSuccess(MAIN, null, listener);
        }

        @Override
        public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
            return onSuccess(MAIN, activity, listener);
        }

        @Override
        public Task<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
            return onSuccess(executor, null, listener);
        }

        @Override
        public Task<T> addOnFailureListener(OnFailureListener listener) {
            return onFailure(MAIN, null, listener);
        }

        @Override
        public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
            return onFailure(MAIN, activity, listener);
        }

        @Override
        public Task<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
            return onFailure(executor, null, listener);
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            return onComplete(MAIN, null, listener);
        }

        @Override
        public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
            return onComplete(MAIN, activity, listener);
        }

        @Override
        public Task<T> addOnCompleteListener(Executor executor, OnCompleteListener<T> listener) {
            return onComplete(executor, null, listener);
        }
    }
}
