/*
 * Each getExecutor call makes a separate fixed-size pool with its own thread counter, so the
 * thread numbers of every pool start at 1.
 */
package org.welvavio.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Fixed pools of daemon threads named NAME-1, NAME-2 and so on.
 */
@Singleton
public class ExecutorProviderImpl implements ExecutorProvider {

	@Inject
	public ExecutorProviderImpl() {
	}

	@Override
	public ExecutorService getExecutor(int threads, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		// Several threads may submit tasks and so make the pool create threads at the same time,
		// so the counter is atomic.
		AtomicInteger count = new AtomicInteger();
		return Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM running, so queued tasks can be lost when the
			// program exits.
			thread.setDaemon(true);
			if (uncaughtExceptionHandler != null) thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
			return thread;
		});
	}
}
