/*
 * Snapshot of a location task's last fix, its update time and status, which subclasses extend with
 * more fields.
 */
package org.welvavio.mobile.location;

public class LocationTaskState {
    public LocationPoint location;
    public long lastUpdate;
    public LocationTask.Status status;

    public LocationTaskState() {
    }

    public LocationTaskState(LocationTask.Status status)
    {
        this.status = status;
    }

    public <T extends LocationTaskState> T copyTo(T dest)
    {
        // Shallow copy: dest shares the same LocationPoint reference, and dest is returned for
        // chaining.
        dest.location = location;
        dest.lastUpdate = lastUpdate;
        dest.status = status;
        return dest;
    }
}
