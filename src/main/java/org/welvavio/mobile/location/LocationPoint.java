package org.welvavio.mobile.location;

/**
 * One fix from the device: position in degrees, accuracy in meters, time in ms since the epoch,
 * elevation in meters (null when unknown), speed in m/s and course over ground in degrees.
 */
public class LocationPoint {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final long time;
    public final Double elevation;
    public final float speed;
    public final float courseHeading;

    public LocationPoint(double latitude, double longitude, float accuracy, long time, Double elevation, float speed, float courseHeading) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
        this.elevation = elevation;
        this.speed = speed;
        this.courseHeading = courseHeading;
    }

    /**
     * The position as a GeoJSON position, longitude first: [lon,lat].
     */
    public String toJsonString() {
        return "[" + longitude + "," + latitude + "]";
    }
}
