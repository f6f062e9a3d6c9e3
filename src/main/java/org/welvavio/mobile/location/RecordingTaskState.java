/*
 * Recording output added to the location and heading state: map and track identity, a show flag
 * and the recorded track, which starts as an empty Way.
 */
package org.welvavio.mobile.location;

import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.base.model.Way;

public class RecordingTaskState extends LocationHeadingTaskState {

    public String mapCode = null;
    public String mapName = null;
    public String trackName = null;
    public boolean show = true;
    public IGeoJSONSource track = new Way();

    public RecordingTaskState() {

    }

    public RecordingTaskState(LocationTask.Status status) {
        this.status = status;
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T target) {
        super.copyTo(target);
        RecordingTaskState copy = (RecordingTaskState) target;
        copy.mapCode = mapCode;
        copy.mapName = mapName;
        copy.trackName = trackName;
        copy.show = show;
        copy.track = track;

        return target;
    }


}
