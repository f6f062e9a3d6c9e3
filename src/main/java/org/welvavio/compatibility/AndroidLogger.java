package org.welvavio.compatibility;

import android.util.Log;

/**
 * Maps ILogger levels onto Android's log under one tag: d to debug, i to info, w to warn, e to
 * error.
 */
public class AndroidLogger implements ILogger {
	private final String tag;

	public AndroidLogger(String tag) {
		this.tag = tag;
	}

	@Override
	public void d(String message) {
		Log.d(tag, message);
	}

	@Override
	public void i(String message) {
		Log.i(tag, message);
	}

	@Override
	public void w(String message) {
		Log.w(tag, message);
	}

	@Override
	public void w(String message, Throwable throwable) {
		Log.w(tag, message, throwable);
	}

	@Override
	public void e(String message) {
		Log.e(tag, message);
	}

	@Override
	public void e(String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
