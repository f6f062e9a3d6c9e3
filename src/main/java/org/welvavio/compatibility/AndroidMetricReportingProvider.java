package org.welvavio.compatibility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The app's crash and usage reporting, kept on the device: messages, errors and events go to
 * Android's log (when collection is enabled, events only then); the collection switch survives
 * restarts. One instance per process.
 */
public class AndroidMetricReportingProvider implements MetricReporting {
	private static final String TAG = "metrics";
	private static final String PREFERENCES = "metrics";
	private static final String COLLECTION_ENABLED = "collection_enabled";
	private static AndroidMetricReportingProvider instance;

	private final SharedPreferences preferences;
	private volatile String userId;

	private AndroidMetricReportingProvider(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static synchronized AndroidMetricReportingProvider getInstance(Context context) {
		if (instance == null) instance = new AndroidMetricReportingProvider(context.getApplicationContext());
		return instance;
	}

	@Override
	public void log(String message) {
		Log.i(TAG, message);
	}

	@Override
	public void logException(Throwable error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}

	@Override
	public void logEvent(String stage, IJSONObject metadata) {
		if (isCollectionEnabled()) Log.i(TAG, stage + (metadata == null ? "" : " " + metadata));
	}

	@Override
	public void setUserId(String id) {
		this.userId = id;
	}

	@Override
	public void setCollectionEnabled(boolean enabled) {
		preferences.edit().putBoolean(COLLECTION_ENABLED, enabled).apply();
	}

	@Override
	public boolean isCollectionEnabled() {
		return preferences.getBoolean(COLLECTION_ENABLED, false);
	}

	/** Nothing leaves the device: the report is the log line. */
	@Override
	public void sendDiagnosticData() {
		Log.i(TAG, "Diagnostic report for user " + userId + ", collection " + (isCollectionEnabled() ? "enabled" : "disabled"));
	}
}
