package org.welvavio.mobile.location.tasks;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.location.LocationPoint;
import org.welvavio.mobile.location.events.GpsEvent;
import org.welvavio.mobile.location.events.ShowAlertEvent;
import org.welvavio.mobile.location.events.WebViewGpsEvent;
import org.welvavio.mobile.service.GpsService;

/**
 * Guides the user along a target's geometry (a point, a line, or a polygon's ring) for
 * GpsService. The page hears:
 * - navigationUpdate(title, route, length): the remaining route, on the first fix and for each new
 *   subscriber;
 * - navigationProgress(pointsRemaining, newPoints, length): when the nearest route point changes,
 *   newPoints being the points taken back when the user moved backwards along the route;
 * - navigationStatus(distance, bearing): on every fix, the distance in meters still to go (to the
 *   next route point, then along the route) and the bearing to that point in degrees from true
 *   north.
 * Route points are sent longitude first. Arrival is a fix within 7 m plus half its accuracy (at
 * most 30 m) of the route's end: navigation stops and the user is told.
 */
public class NavigationTask {
    private static final double STOP_THRESHOLD = 30.0;
    private static final double STOP_DISTANCE = 7.0;
    /** Route points closer than this to the last one kept are dropped. */
    private static final double DUPLICATE_THRESHOLD = 5.0;
    private static final double ACCURACY_LIMIT = 1000.0;
    private static final int INTERVAL = 3000;
    private static final int INTERVAL_SLACK = 250;

    private final String title;
    private final double[][] cleanFullRoute;
    private final GpsService gpsService;
    private final PublishSubject<GpsEvent> subject;
    private final long startTime = System.currentTimeMillis();

    private int lastCoordinateIndex = -1;
    private long lastFixTime = 0;
    private boolean lastWasGood = false;

    /**
     * @param target a GeoJSON feature with a geometry; properties.title names it
     * @param reverse follow the route from its end
     */
    public NavigationTask(IJSONObject target, boolean reverse, GpsService gpsService, PublishSubject<GpsEvent> subject) {
        this.gpsService = gpsService;
        this.subject = subject;
        IJSONObject props = target.getJSONObject("properties");
        this.title = props == null ? null : props.getString("title");

        IJSONObject geom = target.getJSONObject("geometry");
        if (geom == null) {
            throw new IllegalArgumentException("target has no geometry");
        }
        double[][] route;
        if ("Point".equals(geom.getString("type"))) {
            route = new double[][] {{geom.getJSONArray("coordinates").getDouble(1), geom.getJSONArray("coordinates").getDouble(0)}};
        } else {
            Way way = new Way();
            way.fromGeoJSON(geom);
            route = way.getLatLngCoordinates();
        }
        if (route == null || route.length == 0) {
            throw new IllegalArgumentException("target has no coordinates");
        }
        this.cleanFullRoute = cleanRoute(route, reverse);
    }

    /** Sends the route still to go, without moving the progress along it. */
    public void sendFullState() {
        double[][] route = Arrays.copyOfRange(cleanFullRoute, Math.max(lastCoordinateIndex, 0), cleanFullRoute.length);
        subject.onNext(new WebViewGpsEvent("navigationUpdate", "'" + (title == null ? "" : escapeJsString(title)) + "', " + routeJson(route) + ", " + Geometry.length(route)));
    }

    /** A fix, or null while searching. */
    public void handleUpdate(LocationPoint location) {
        if (location == null) {
            lastWasGood = false;
            return;
        }
        if (location.time < startTime - INTERVAL) return;
        if (location.accuracy > ACCURACY_LIMIT) {
            lastWasGood = false;
            return;
        }
        if (lastWasGood && location.time - lastFixTime + INTERVAL_SLACK < INTERVAL) return;
        lastWasGood = true;
        lastFixTime = location.time;

        double[] from = {location.latitude, location.longitude};
        int destIndex = getClosestVertex(cleanFullRoute, from);
        if (lastCoordinateIndex < 0) {
            lastCoordinateIndex = destIndex;
            sendFullState();
        } else if (destIndex != lastCoordinateIndex) {
            double[][] newPoints = destIndex < lastCoordinateIndex ? Arrays.copyOfRange(cleanFullRoute, destIndex, lastCoordinateIndex) : new double[][] {};
            lastCoordinateIndex = destIndex;
            subject.onNext(new WebViewGpsEvent("navigationProgress", (cleanFullRoute.length - destIndex) + "," + routeJson(newPoints) + ","
                    + Geometry.length(cleanFullRoute, destIndex, cleanFullRoute.length - 1)));
        }

        double[] next = cleanFullRoute[destIndex];
        double distance = Geometry.distance(from, next) + Geometry.length(cleanFullRoute, destIndex, cleanFullRoute.length - 1);
        subject.onNext(new WebViewGpsEvent("navigationStatus", String.format(Locale.ROOT, "%.1f,%d", distance, Math.round(bearing(from, next)))));

        if (isArriving(from, location.accuracy)) {
            gpsService.navigationStop();
            subject.onNext(new ShowAlertEvent("You have arrived. Navigation will stop"));
        }
    }

    // Drops points lying within DUPLICATE_THRESHOLD of the previously kept point, walking backwards if reversed.
    private static double[][] cleanRoute(double[][] route, boolean reverse) {
        List<double[]> deduped = new ArrayList<double[]>(route.length);
        int start = reverse ? route.length - 1 : 0;
        int increment = reverse ? -1 : 1;
        deduped.add(route[start]);
        for (int i = start + increment; i >= 0 && i < route.length; i += increment) {
            if (Geometry.distance(deduped.get(deduped.size() - 1), route[i]) > DUPLICATE_THRESHOLD) {
                deduped.add(route[i]);
            }
        }
        return deduped.toArray(new double[][] {});
    }

    private boolean isArriving(double[] from, float accuracy) {
        double distance = Geometry.distance(from, cleanFullRoute[cleanFullRoute.length - 1]);
        return distance < Math.min(STOP_DISTANCE + accuracy / 2.0, STOP_THRESHOLD);
    }

    /**
     * The nearest route point, or the one after it when the position is already closer to that
     * one than the nearest point is.
     */
    private static int getClosestVertex(double[][] route, double[] from) {
        double minDistance = Double.MAX_VALUE;
        int nearestIndex = 0;
        for (int i = 0; i < route.length; i++) {
            double distance = Geometry.distance(route[i], from);
            if (distance < minDistance) {
                nearestIndex = i;
                minDistance = distance;
            }
        }
        if (nearestIndex < route.length - 1) {
            double lastDistance = Geometry.distance(route[nearestIndex], route[nearestIndex + 1]);
            double nextDistance = Geometry.distance(from, route[nearestIndex + 1]);
            if (nextDistance < lastDistance) {
                nearestIndex++;
            }
        }
        return nearestIndex;
    }

    /** Initial great-circle bearing from one [lat, lon] to another, 0 to 360 degrees. */
    private static double bearing(double[] from, double[] to) {
        double lat1 = Math.toRadians(from[0]);
        double lat2 = Math.toRadians(to[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The points as JSON, longitude first. */
    private static String routeJson(double[][] route) {
        double[][] lonLat = new double[route.length][];
        for (int i = 0; i < route.length; i++) {
            lonLat[i] = route[i].clone();
            lonLat[i][0] = route[i][1];
            lonLat[i][1] = route[i][0];
        }
        return GpsService.coordsToJsonString(lonLat);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
