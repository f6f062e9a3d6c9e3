/*
 * Records a track from location fixes and keeps it persisted. Each Running fix mapped to state is
 * appended to the TrackRecorder, and every state carries the track so far. After start, a
 * subscriber on a new thread re-reads the recording level and persists tracks on each Running
 * update. optionsUpdates feeds the show flag into each state along with the map code and track
 * name read from the recorder. finish finalizes and nulls the recorder, so a finished task cannot
 * start again.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;

import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileSettingsProvider;

@ShowLocationDependentTask
public class RecordingTask extends LocationTaskImpl<RecordingTaskState> {
    /**
     * Sampling interval in milliseconds for each recording level.
     */
    private static HashMap<String, Integer> recordIntervals = new HashMap<String, Integer>();

    static {
        recordIntervals.put("low", 30000);
        recordIntervals.put("medium", 10000);
        recordIntervals.put("high", 5000);
        recordIntervals.put("highest", 2500);
    }

    /**
     * Starts at true so combineLatest can emit before update is ever called.
     */
    private final BehaviorSubject<Boolean> optionsUpdates = BehaviorSubject.createDefault(true);
    private final MobileSettingsProvider.Location locationSettings;

    private TrackRecorder recorder;
    private int intervalMillis;
    private Disposable subscription;

    RecordingTask(TrackRecorder recorder, LocationTaskService service, ComponentMap componentMap,
                  ILogger log) {
        super(RecordingTaskState.class, service, log);
        this.recorder = recorder;
        this.locationSettings = componentMap.get(MobileSettingsProvider.class).getLocation();
    }

    RecordingTask(String mapCode, String trackName, LocationTaskService service,
                  ComponentMap componentMap, ILogger log) {
        this(new TrackRecorder(mapCode, trackName, componentMap, log), service, componentMap, log);
    }

    /**
     * Pushing show makes the stream re-emit, and that emission reads the new map code and track
     * name from the recorder.
     */
    public void update(String mapCode, String trackName, boolean show) {
        recorder.update(mapCode, trackName);
        optionsUpdates.onNext(show);
    }

    @Override
    public boolean start() {
        // finish nulls recorder, so this detects a finished task.
        if (recorder == null) {
            log.w("Can't restart RecordingTask. Create a new one.");
            return false;
        }

        if (!super.start()) {
            return false;
        }
        updateRecordingInterval();
        recorder.start();
        // Runs on a new thread so persisting tracks stays off the emitting thread; re-reading the
        // interval on each update lets a settings change apply without a restart.
        subscription = getUpdates()
                .observeOn(Schedulers.newThread())
                .subscribe(
                        new Consumer<RecordingTaskState>() {
                            @Override
                            public void accept(RecordingTaskState locationTaskState) {
                                updateRecordingInterval();
                                if (locationTaskState.status == Status.Running) {
                                    recorder.persistTracks();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable t) {
                                log.e("Recording task got error", t);
                            }
                        },
                        new Action() {
                            @Override
                            public void run() {
                                // On completion the subscription disposes and clears itself.
                                subscription.dispose();
                                subscription = null;
                            }
                        }
                );

        log.i("Recording started");
        return true;
    }

    @Override
    protected Observable<RecordingTaskState> buildUpdateStream() {
        return Observable.combineLatest(super.buildUpdateStream(), optionsUpdates,
                new BiFunction<RecordingTaskState, Boolean, RecordingTaskState>() {
                    @Override
                    public RecordingTaskState apply(RecordingTaskState recordingTaskState, Boolean show) {
                        recordingTaskState.show = show;
                        recordingTaskState.mapCode = recorder.getMapCode();
                        recordingTaskState.trackName = recorder.getName();
                        return recordingTaskState;
                    }
                });
    }

    private void updateRecordingInterval() {
        String recordPreference = locationSettings.getRecordingLevel();
        // E.g. "high" gives 5000, while a missing or unknown level gives 10000.
        intervalMillis = recordIntervals.containsKey(recordPreference) ? recordIntervals.get(recordPreference) : 10000;
    }

    @Override
    protected RecordingTaskState mapToState(LocationTaskService.State fullState) {
        RecordingTaskState superState = super.mapToState(fullState);
        // Only Running fixes extend the track; other statuses still report the track recorded so
        // far.
        if (getStatus(fullState) == Status.Running) {
            // Missing elevation is recorded as 0.
            Double ele = fullState.location.elevation == null ? 0 : fullState.location.elevation;
            recorder.append(fullState.location.latitude, fullState.location.longitude, ele, fullState.location.time);
        }

        superState.track = recorder.getTrack();

        return superState;
    }

    @Override
    public void finish() {
        finish(true);
    }

    /**
     * persistIfOff goes to the recorder's finalizeTrack, and finish() passes true. The recorder is
     * nulled before the base finish runs.
     */
    public void finish(boolean persistIfOff) {
        recorder.finalizeTrack(persistIfOff);
        recorder = null;
        super.finish();
    }

    @Override
    int getInterval() {
        // 0 means the setting was never read, e.g. when asked before start.
        if (intervalMillis == 0) {
            updateRecordingInterval();
        }
        return intervalMillis;
    }

    @Override
    double getAccuracyLimit() {
        return 50.0;
    }

    @Override
    boolean isPersistent() {
        return true;
    }
}
