/*
 * Location state extended with the sharing name, color and recipient list.
 */
package org.welvavio.mobile.location;

public class ShareLocationTaskState extends LocationTaskState {

    public String name;
    public String[] recipients;
    public String color;

    public ShareLocationTaskState() {
    }

    @Override
    public <T extends LocationTaskState> T copyTo(T target) {
        super.copyTo(target);
        ShareLocationTaskState copy = (ShareLocationTaskState) target;
        copy.name = name;
        copy.recipients = recipients;
        copy.color = color;
        return target;
    }


}
