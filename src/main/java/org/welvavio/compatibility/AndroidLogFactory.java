package org.welvavio.compatibility;

/**
 * Android loggers, tagged with the class's simple name or the name given.
 */
public class AndroidLogFactory implements ILogFactory {
	private static final AndroidLogFactory INSTANCE = new AndroidLogFactory();

	public static AndroidLogFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public <T> ILogger getLogger(Class<T> clazz) {
		return new AndroidLogger(clazz.getSimpleName());
	}

	@Override
	public ILogger getLogger(String loggerName) {
		return new AndroidLogger(loggerName);
	}
}
