package org.welvavio.mobile.location.tasks;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.location.LocationPoint;
import org.welvavio.mobile.location.TrackRecorder;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;

/**
 * Records fixes into a TrackRecorder for GpsService, at most one per interval of the recording
 * level (low 30 s, medium 10 s, high 5 s, highest 2.5 s; 10 s for any other), and only fixes
 * accurate to 50 m. Each point taken updates the recovery copy and the page.
 */
public class RecordingTask {
    private static final HashMap<String, Integer> recordIntervals = new HashMap<String, Integer>();

    static {
        recordIntervals.put("low", 30000);
        recordIntervals.put("medium", 10000);
        recordIntervals.put("high", 5000);
        recordIntervals.put("highest", 2500);
    }

    private static final double ACCURACY_LIMIT = 50.0;
    /** A fix this much early still counts as a whole interval after the last one. */
    private static final int INTERVAL_SLACK = 250;

    private final TrackRecorder recorder;
    private final PublishSubject<GpsEvent> subject;
    private final ILogger log;
    private final int intervalMillis;
    /** Fixes taken before the task began, less one interval, are old ones and are dropped. */
    private final long startTime = System.currentTimeMillis();

    private boolean show = true;
    /** Time of the last fix taken; throttling applies only while the fixes before were good. */
    private long lastPointTime = 0;
    private boolean lastWasGood = false;

    public RecordingTask(TrackRecorder recorder, String level, PublishSubject<GpsEvent> subject, ILogger log) {
        this.recorder = recorder;
        this.subject = subject;
        this.log = log;
        this.intervalMillis = recordIntervals.containsKey(level) ? recordIntervals.get(level) : 10000;
        recorder.start();
    }

    /**
     * Takes {map, name, show} (show defaults to false); null keeps the recorder's map and name, as
     * for a recovered track.
     */
    public void updateSettings(IJSONObject json) {
        if (json == null) return;
        recorder.update(json.getString("map"), json.getString("name"));
        show = json.getBoolean("show", false);
    }

    /** A new {map, name, show} object. */
    public IJSONObject getSettings() {
        IJSONObject settings = RuntimeProperties.getJSONProvider().getJSONObject();
        settings.put("map", recorder.getMapCode());
        settings.put("name", recorder.getName());
        settings.put("show", show);
        return settings;
    }

    /** Sends the settings and the track so far: appInterface.recordingUpdate(settings, track). */
    public void sendState() {
        subject.onNext(new WebViewGpsEvent("recordingUpdate", getSettings().toString() + "," + recorder.getTrack().toGeoJSON().toString()));
    }

    /** A fix, or null while searching. */
    public void handleUpdate(LocationPoint location) {
        if (location == null) {
            lastWasGood = false;
            return;
        }
        if (location.time < startTime - intervalMillis) return;
        if (location.accuracy > ACCURACY_LIMIT) {
            lastWasGood = false;
            return;
        }
        if (lastWasGood && location.time - lastPointTime + INTERVAL_SLACK < intervalMillis) return;
        lastWasGood = true;
        lastPointTime = location.time;
        recorder.append(location.latitude, location.longitude, location.elevation, location.time);
        recorder.persistTracks();
        sendState();
    }

    /** Ends the recording; with save the track is saved. */
    public void finish(boolean save) {
        log.i("Recording finished, save: " + save);
        recorder.finalizeTrack(save);
    }
}
