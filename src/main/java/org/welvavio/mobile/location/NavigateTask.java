/*
 * Follows a GeoJSON route toward a target and turns each location fix into navigation state. The
 * constructor reads the target's id, title and geometry, then drops near-duplicate points,
 * optionally in reverse order, into cleanFullRoute. Each fix is snapped to a route vertex, and
 * lastCoordinateIndex, the previous snap, decides whether the result is a full UPDATE, an
 * incremental PROGRESS, or an INTERNAL state that postFilter discards. start() and
 * immediateUpdates force the latest state to be emitted again.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;

@ShowLocationDependentTask
public class NavigateTask extends LocationTaskImpl<NavigateTaskState> {

    /**
     * Upper cap on the arrival radius used by isArriving.
     */
    private static final double STOP_THRESHOLD = 30.0;
    private static final double STOP_DISTANCE = 7.0;
    /**
     * Route points closer than this to the last kept point are dropped by cleanRoute.
     */
    private static final double DUPLICATE_THRESHOLD = 5.0;

    private final String targetId;
    private String title;

    /**
     * Deduplicated route in travel order; all vertex indexes in this class refer to this array.
     */
    private double[][] cleanFullRoute;
    /**
     * Vertex snapped at the last non-full mapping; -1 until then, which makes the next mapping a
     * full UPDATE.
     */
    private int lastCoordinateIndex = -1;

    /**
     * Seeded so combineLatest can emit as soon as the base stream does; each onNext re-emits the
     * latest combination.
     */
    private BehaviorSubject<Object> immediateUpdates = BehaviorSubject.createDefault(new Object());

    /**
     * Throws IllegalArgumentException when the feature has no geometry; a missing properties
     * object only leaves title null.
     */
    NavigateTask(IJSONObject geoJSON, boolean reverse, LocationTaskService service, ILogger log) {
        super(NavigateTaskState.class, service, log);
        this.targetId = geoJSON.getString("id");

        IJSONObject props = geoJSON.getJSONObject("properties");
        if (props != null) {
            this.title = props.getString("title");
        }

        IJSONObject geom = geoJSON.getJSONObject("geometry");
        if (geom == null) {
            throw new IllegalArgumentException("target has no geometry");
        }

        Way geoJSONSource = new Way();
        geoJSONSource.fromGeoJSON(geom);

        this.cleanFullRoute = cleanRoute(geoJSONSource.getLatLngCoordinates(), reverse);
    }

    @Override
    protected Observable<NavigateTaskState> buildUpdateStream() {
        // The second source only triggers re-emission; its value is ignored and the base state
        // passes through unchanged.
        return Observable.combineLatest(super.buildUpdateStream(), immediateUpdates,
                new BiFunction<NavigateTaskState, Object, NavigateTaskState>() {
                    @Override
                    public NavigateTaskState apply(NavigateTaskState state, Object o) {
                        return state;
                    }
                });
    }

    @Override
    public boolean start() {
        boolean started = super.start();
        if (started) {
            immediateUpdates.onNext(new Object());
        }
        return started;
    }

    @Override
    protected NavigateTaskState mapToState(LocationTaskService.State fullState) {
        return mapToState(super.mapToState(fullState), false);
    }

    /**
     * With full false, a Running state whose snapped vertex has not changed comes back as
     * INTERNAL. Otherwise the first mapping, or any full one, becomes an UPDATE with the route
     * from the snapped vertex to the end, and later moves become PROGRESS. Full mappings come from
     * getFullState and leave lastCoordinateIndex untouched.
     */
    private NavigateTaskState mapToState(NavigateTaskState result, boolean full) {
        int destIndex = lastCoordinateIndex;
        result.type = NavigateTaskState.UpdateType.INTERNAL;
        boolean nearestChanged = false;
        if (result.status == Status.Running) {
            destIndex = getClosestVertex(cleanFullRoute, result.location);
            nearestChanged = destIndex != lastCoordinateIndex;
            if (!nearestChanged && !full) {
                return result;
            }
        }

        // A state that is not Running keeps destIndex equal to lastCoordinateIndex, so once
        // tracking has begun it stays INTERNAL.
        if (lastCoordinateIndex >= 0 && !full) {
            if (!nearestChanged) {
                return result;
            }
            result.type = NavigateTaskState.UpdateType.PROGRESS;
            // Snapping to an earlier vertex lengthens the remaining route; newPoints holds the
            // vertices from the new index up to, not including, the old one, and a forward move
            // sends an empty array.
            if (destIndex < lastCoordinateIndex) {
                result.newPoints = Arrays.copyOfRange(cleanFullRoute, destIndex, lastCoordinateIndex);
            } else {
                result.newPoints = new double[][]{};
            }

            // E.g. snapping to vertex 3 on a 10-point route measures vertices 3 through 9.
            result.length = Geometry.length(cleanFullRoute, destIndex, cleanFullRoute.length - 1);

        } else {
            // destIndex is -1 only before any Running fix was mapped, so route and length stay
            // unset.
            if (destIndex >= 0) {
                result.route = Arrays.copyOfRange(cleanFullRoute, destIndex, cleanFullRoute.length);
                result.length = Geometry.length(result.route);
            }

            result.type = NavigateTaskState.UpdateType.UPDATE;
            result.targetId = targetId;
            result.title = title;
        }

        if (!full) {
            lastCoordinateIndex = destIndex;
        }

        result.targetId = targetId;
        result.title = title;
        // E.g. 50 points with index 12 gives 38; before the first snap the whole route counts.
        result.pointsRemaining = cleanFullRoute.length - (lastCoordinateIndex != -1 ? lastCoordinateIndex : 0);
        result.arriving = lastCoordinateIndex >= 0 ? isArriving(result.location) : null;
        return result;
    }

    @Override
    protected boolean postFilter(NavigateTaskState state) {
        return state.type != NavigateTaskState.UpdateType.INTERNAL && super.postFilter(state);
    }

    // Drops points lying within DUPLICATE_THRESHOLD of the previously kept point, walking backwards if reversed.
    private double[][] cleanRoute(double[][] route, boolean reverse) {
        int startIndex;
        int endIndex;
        int increment;
        // The route must hold at least one point, since the first kept point is read without a
        // check. Comparing against the last kept point means points 3 apart with a threshold of 5
        // keep every second one: 0, 6, 12.
        List<double[]> deduped = new ArrayList<double[]>(route.length);

        if (reverse) {
            deduped.add(route[route.length - 1]);
            startIndex = route.length - 2;
            endIndex = -1;
            increment = -1;
        } else {
            deduped.add(route[0]);
            startIndex = 1;
            endIndex = route.length;
            increment = 1;
        }

        for (int i = startIndex; i != endIndex; i += increment) {
            if (Geometry.distance(deduped.get(deduped.size() - 1), route[i]) > DUPLICATE_THRESHOLD) {
                deduped.add(route[i]);
            }
        }

        return deduped.toArray(new double[][]{});
    }

    /**
     * The radius grows with reported accuracy but is capped: accuracy 20 gives min(7 + 10, 30) =
     * 17, accuracy 60 gives min(37, 30) = 30.
     */
    private boolean isArriving(LocationPoint p) {
        double[] from = pointFromLocationPoint(p);
        double distance = Geometry.distance(from,
                cleanFullRoute[cleanFullRoute.length - 1]);
        return distance < Math.min(STOP_DISTANCE + p.accuracy / 2.0, STOP_THRESHOLD);
    }


    /**
     * Linear scan in which ties keep the lower index; an empty route gives 0.
     */
    private int getClosestVertex(double[][] route, LocationPoint start) {
        double[] from = pointFromLocationPoint(start);
        double minDistance = Double.MAX_VALUE;
        int nearestIndex = 0;

        for (int i = 0; i < route.length; i++) {
            double distance = Geometry.distance(route[i], from);
            if (distance < minDistance) {
                nearestIndex = i;
                minDistance = distance;
            }
        }

        // Move on to the next vertex if the position is already closer to it than the nearest vertex is.
        if (nearestIndex < route.length - 1) {
            double lastDistance = Geometry.distance(route[nearestIndex], route[nearestIndex + 1]);
            double nextDistance = Geometry.distance(from, route[nearestIndex + 1]);
            // E.g. vertices 10 apart and the position 8 from the next one: 8 < 10, so the index
            // advances.
            if (nextDistance < lastDistance) {
                nearestIndex++;
            }
        }

        return nearestIndex;
    }

    private double[] pointFromLocationPoint(LocationPoint start) {
        return new double[]{start.latitude, start.longitude};
    }

    /**
     * Null before any state exists; otherwise a full UPDATE view that does not move
     * lastCoordinateIndex.
     */
    public NavigateTaskState getFullState() {
        NavigateTaskState state = getState();
        return state == null ? null : mapToState(state, true);
    }
}
