/*
 * A logger's interface: six methods taking a message, two of which also take a throwable.
 */
package org.welvavio.compatibility;

public interface ILogger {
	void d(String message);

	void i(String message);

	void w(String message);

	void w(String message, Throwable throwable);

	void e(String message);

	void e(String message, Throwable throwable);
}
