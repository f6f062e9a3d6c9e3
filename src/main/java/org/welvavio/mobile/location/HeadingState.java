package org.welvavio.mobile.location;

/**
 * A compass heading in whole degrees (0-359) and the time it was read, in ms.
 */
public class HeadingState {
    public final int value;
    public final long timestamp;

    public HeadingState(int value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
