/*
 * Location task state that also carries a compass heading, which is null when unknown.
 */
package org.welvavio.mobile.location;

public class LocationHeadingTaskState extends LocationTaskState {
    public Integer heading = null;

    public LocationHeadingTaskState() {
    }

    public LocationHeadingTaskState(LocationTask.Status status)
    {
        this.status = status;
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T dest) {
        // dest must be a LocationHeadingTaskState, or the cast after the base copy throws
        // ClassCastException.
        super.copyTo(dest);
        ((LocationHeadingTaskState) dest).heading = heading;
        return dest;
    }
}
