// Stand-in for com.google.firebase.perf.metrics.Trace: times the span between start() and
// stop() with the monotonic clock, keeps counters and attributes, and logs the result at debug
// level when stopped; nothing leaves the device.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, Long> metrics = new LinkedHashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private long startNanos = -1;
    private long stopNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void start() {
        if (startNanos >= 0) {
            Log.w(TAG, "Trace '" + name + "' has already started, should not start again!");
            return;
        }
        startNanos = SystemClock.elapsedRealtimeNanos();
    }

    public synchronized void stop() {
        if (startNanos < 0) {
            Log.w(TAG, "Trace '" + name + "' has not been started so unable to stop!");
            return;
        }
        if (stopNanos >= 0) {
            Log.w(TAG, "Trace '" + name + "' has already stopped, should not stop again!");
            return;
        }
        stopNanos = SystemClock.elapsedRealtimeNanos();
        Log.d(TAG, "Trace '" + name + "' took " + getDurationMillis() + " ms" + (metrics.isEmpty() ? "" : " " + metrics));
    }

    /** Milliseconds from start() to stop() (or to now while running); -1 before start(). */
    public synchronized long getDurationMillis() {
        if (startNanos < 0) return -1;
        long end = stopNanos >= 0 ? stopNanos : SystemClock.elapsedRealtimeNanos();
        return (end - startNanos) / 1_000_000L;
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        metrics.put(metricName, getLongMetric(metricName) + incrementBy);
    }

    public synchronized void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0L : value;
    }

    public synchronized void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public synchronized String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public synchronized void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    public synchronized Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(new HashMap<>(attributes));
    }
}
