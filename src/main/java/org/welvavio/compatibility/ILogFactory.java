/*
 * Hands out loggers, looked up by class or by a name.
 */
package org.welvavio.compatibility;

public interface ILogFactory {
	<T> ILogger getLogger(Class<T> clazz);

	ILogger getLogger(String loggerName);
}
