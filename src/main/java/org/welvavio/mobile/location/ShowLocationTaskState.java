/*
 * Location and heading state with display flags: freshness, whether the task was just restarted,
 * and whether it runs continuously.
 */
package org.welvavio.mobile.location;

public class ShowLocationTaskState extends LocationHeadingTaskState {

    /**
     * Stays "pending" until ShowLocationTask sets "fresh" or "stale" on an emitted copy.
     */
    public String freshness = "pending";
    public boolean restarted = false;
    public boolean continuous = false;

    public ShowLocationTaskState() {

    }

    public ShowLocationTaskState(LocationTask.Status status) {
        this.status = status;
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T target) {
        super.copyTo(target);
        ShowLocationTaskState copy = (ShowLocationTaskState) target;
        copy.freshness = freshness;
        copy.restarted = restarted;
        copy.continuous = continuous;

        return target;
    }


}
