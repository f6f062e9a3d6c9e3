package org.welvavio.reactive;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.welvavio.compatibility.MetricReporting;

public class RxUtil {

	/**
	 * A hot stream over source that counts its subscribers: onFirst runs when the first one
	 * arrives, afterLast once the last one has gone. A subscriber is attached to source before its
	 * own onSubscribe runs, so events sent from onFirst or from a doOnSubscribe further down reach
	 * it too (they are held until its onSubscribe has returned).
	 */
	public static <T> Observable<T> createAutoReleasingHot(Observable<T> source, Runnable onFirst, Runnable afterLast) {
		AtomicInteger subscribers = new AtomicInteger();
		return new Observable<T>() {
			@Override
			protected void subscribeActual(Observer<? super T> observer) {
				HotObserver<T> hot = new HotObserver<T>(observer, () -> {
					if (subscribers.decrementAndGet() == 0) afterLast.run();
				});
				source.subscribe(hot);
				if (subscribers.getAndIncrement() == 0) onFirst.run();
				hot.start();
			}
		};
	}

	private static class HotObserver<T> implements Observer<T>, Disposable {
		private final Observer<? super T> downstream;
		private final Runnable onRelease;
		private final AtomicBoolean released = new AtomicBoolean(false);
		private Disposable upstream;
		/** Events that came before downstream's onSubscribe returned; null once it has. */
		private List<Object> held = new ArrayList<Object>();

		HotObserver(Observer<? super T> downstream, Runnable onRelease) {
			this.downstream = downstream;
			this.onRelease = onRelease;
		}

		void start() {
			downstream.onSubscribe(this);
			synchronized (this) {
				for (Object event : held) deliver(event);
				held = null;
			}
		}

		@Override
		public void onSubscribe(Disposable d) {
			upstream = d;
		}

		@Override
		public void onNext(T t) {
			hold(t);
		}

		@Override
		public void onError(Throwable e) {
			hold(new Terminal(e));
		}

		@Override
		public void onComplete() {
			hold(Terminal.COMPLETE);
		}

		private void hold(Object event) {
			synchronized (this) {
				if (held != null) {
					held.add(event);
					return;
				}
			}
			deliver(event);
		}

		@SuppressWarnings("unchecked")
		private void deliver(Object event) {
			if (isDisposed()) return;
			if (event == Terminal.COMPLETE) {
				release();
				downstream.onComplete();
			} else if (event instanceof Terminal) {
				release();
				downstream.onError(((Terminal) event).error);
			} else {
				downstream.onNext((T) event);
			}
		}

		private void release() {
			if (released.compareAndSet(false, true)) onRelease.run();
		}

		@Override
		public void dispose() {
			if (!released.get()) {
				upstream.dispose();
				release();
			}
		}

		@Override
		public boolean isDisposed() {
			return released.get();
		}
	}

	/** A terminal event held for later. */
	private static class Terminal {
		static final Terminal COMPLETE = new Terminal(null);
		final Throwable error;

		Terminal(Throwable error) {
			this.error = error;
		}
	}

	/**
	 * Runs work on workScheduler and hands its result to onSuccess on resultScheduler. A failure
	 * (a null result counts as one) goes to metrics.
	 */
	public static <T> Disposable DoAsync(CompositeDisposable disposables, MetricReporting metrics, Scheduler workScheduler, Scheduler resultScheduler,
			Callable<T> work, Consumer<T> onSuccess) {
		return DoAsync(disposables, metrics, workScheduler, resultScheduler, work, onSuccess, null);
	}

	/**
	 * As above; onError, when given, runs on resultScheduler after a failure has been reported.
	 */
	public static <T> Disposable DoAsync(CompositeDisposable disposables, MetricReporting metrics, Scheduler workScheduler, Scheduler resultScheduler,
			Callable<T> work, Consumer<T> onSuccess, Runnable onError) {
		Disposable d = Single.fromCallable(work)
				.subscribeOn(workScheduler)
				.observeOn(resultScheduler)
				.subscribe(onSuccess, e -> {
					metrics.logException(e);
					if (onError != null) onError.run();
				});
		disposables.add(d);
		return d;
	}
}
