package org.welvavio.compatibility;

import org.apache.log4j.Logger;

/**
 * Loggers for classes that take none from the object graph, such as static initialisers.
 */
public class LogFactory {

	public static ILogger getLogger(Class<?> clazz) {
		return new Log4jLogger(Logger.getLogger(clazz));
	}
}
