package org.welvavio.common.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * Thread pools for background work.
 */
public interface ExecutorProvider {
	/**
	 * @param threads the most tasks run at once
	 * @param name the name its threads carry
	 * @param uncaughtExceptionHandler where errors of its tasks go, or null for the default
	 */
	ExecutorService getExecutor(int threads, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler);
}
