/*
 * Navigation output added to the location and heading state; which fields matter depends on type,
 * with route filled for UPDATE and newPoints for PROGRESS.
 */
package org.welvavio.mobile.location;

public class NavigateTaskState extends LocationHeadingTaskState {

    /**
     * INTERNAL marks states that NavigateTask's postFilter drops before they reach subscribers.
     */
    public enum UpdateType {
        UPDATE,
        INTERNAL,
        PROGRESS
    }

    public String targetId = null;
    public double[][] route;
    public Double length;
    public NavigateTaskState.UpdateType type = null;
    public String title = null;
    public Boolean arriving = null;
    public Integer pointsRemaining = null;
    public double[][] newPoints = null;


    @Override
    public <T extends LocationTaskState> T copyTo(T target) {
        super.copyTo(target);
        NavigateTaskState copy = (NavigateTaskState) target;
        copy.type = this.type;
        copy.targetId = targetId;
        copy.title = title;
        copy.route = route;
        copy.length = length;
        copy.arriving = arriving;
        copy.pointsRemaining = pointsRemaining;
        copy.newPoints = newPoints;

        return target;
    }
}
