/*
 * Adapts a log4j Logger to ILogger, mapping d, i, w and e to debug, info, warn and error; the
 * overloads with a throwable pass it on to log4j.
 */
package org.welvavio.compatibility;

import org.apache.log4j.Logger;

public class Log4jLogger implements ILogger {
	private final Logger log4j;

	public Log4jLogger(Logger log4j) {
		this.log4j = log4j;
	}

	@Override
	public void d(String message) {
		log4j.debug(message);
	}

	@Override
	public void i(String message) {
		log4j.info(message);
	}

	@Override
	public void w(String message) {
		log4j.warn(message);
	}

	@Override
	public void w(String message, Throwable throwable) {
		log4j.warn(message, throwable);
	}

	@Override
	public void e(String message) {
		log4j.error(message);
	}

	@Override
	public void e(String message, Throwable throwable) {
		log4j.error(message, throwable);
	}

}
