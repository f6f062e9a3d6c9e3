package org.welvavio.mobile.location;

import javax.inject.Inject;

import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.mapobject.AppTrackService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.AppTrack;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Permission;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.model.UserTrack;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Collects the points of one recorded track and saves it when recording ends: as an AppTrack on
 * the map it names when the signed-in account may change that map, otherwise as a track of the
 * account. While recording, persistTracks keeps a copy in the settings, so a recording cut off
 * (the app killed, the phone restarted) can be continued, saved or discarded later.
 */
public class TrackRecorder {
    /** The setting holding the copy: {map, name, time (of its last point), track (LineString)}. */
    static final String RECOVERY_KEY = "track_recording_recovery";

    private final MetricReporting metrics;
    private final SQLiteDAO dao;
    private final MapObjectService<?> mapObjectService;
    private final UserTrackService userTrackService;
    private final ILogger log;

    private String mapCode;
    private String name;
    private final Way track = new Way();

    @Inject
    public TrackRecorder(MetricReporting metrics, SQLiteDAO dao, MapObjectService mapObjectService, UserTrackService userTrackService, ILogFactory logFactory) {
        this(metrics, dao, mapObjectService, userTrackService, logFactory.getLogger(TrackRecorder.class));
    }

    public TrackRecorder(String mapCode, String name, ComponentMap components, ILogger log) {
        this(components.get(MetricReporting.class), components.get(SQLiteDAO.class), components.get(AppTrackService.class), components.get(UserTrackService.class), log);
        this.mapCode = mapCode;
        this.name = name;
    }

    private TrackRecorder(MetricReporting metrics, SQLiteDAO dao, MapObjectService<?> mapObjectService, UserTrackService userTrackService, ILogger log) {
        this.metrics = metrics;
        this.dao = dao;
        this.mapObjectService = mapObjectService;
        this.userTrackService = userTrackService;
        this.log = log;
    }

    /** Changes the map the track goes to and its name. */
    public synchronized void update(String mapCode, String name) {
        this.mapCode = mapCode;
        this.name = name;
        if (hasPoints()) persistTracks();
    }

    public void start() {
        log.i("Recording " + (name == null ? "a track" : name) + (mapCode == null ? "" : " for map " + mapCode));
    }

    /** Adds a point; elevation in meters (null when unknown, kept as 0), time in ms. */
    public synchronized void append(double lat, double lon, Double elevation, long time) {
        track.append(lat, lon, elevation == null ? 0 : elevation, time, System.currentTimeMillis());
    }

    /** Writes the recovery copy of the track so far. */
    public synchronized void persistTracks() {
        IJSONObject copy = RuntimeProperties.getJSONProvider().getJSONObject();
        copy.put("map", mapCode);
        copy.put("name", name);
        double[][] points = track.getLatLngCoordinates();
        copy.put("time", hasPoints() ? (long) points[points.length - 1][3] : System.currentTimeMillis());
        copy.put("track", track.toGeoJSON());
        dao.open();
        dao.putSetting(RECOVERY_KEY, copy.toString());
        dao.close();
    }

    /** The track so far, as a LineString. */
    public IGeoJSONSource getTrack() {
        return track;
    }

    public String getMapCode() {
        return mapCode;
    }

    public String getName() {
        return name;
    }

    /**
     * Ends the recording: with save, a track with points is saved; the recovery copy is dropped
     * either way, unless saving fails.
     */
    public synchronized void finalizeTrack(boolean save) {
        dao.open();
        try {
            if (save && hasPoints()) saveTrack();
            dao.putSetting(RECOVERY_KEY, null);
        } finally {
            dao.close();
        }
    }

    private boolean hasPoints() {
        return track.getLatLngCoordinates() != null && track.getLatLngCoordinates().length > 0;
    }

    private void saveTrack() {
        UserAccount account = dao.getOfflineAccount();
        String title = name != null ? name : "Recorded Track";
        CollaborativeMap map = mapCode == null ? null : dao.getAccountObject(CollaborativeMap.class, mapCode);
        int permission = map == null ? 0 : map.authUser(account);
        if (permission >= Permission.UPDATE.getLevel()) {
            AppTrack mapTrack = new AppTrack();
            mapTrack.setLabel(title);
            mapTrack.setWay(track);
            try {
                if (mapObjectService.saveAsUser(new MapAuthorization(map.getId(), permission), "AppTrack", mapTrack, account == null ? null : account.getId()) != null) {
                    log.i("Saved track " + title + " to map " + map.getId());
                    return;
                }
            } catch (Exception e) {
                log.e("Could not save track to map " + map.getId(), e);
                if (metrics != null) metrics.logException(e);
            }
        }
        UserTrack userTrack = new UserTrack();
        userTrack.setTitle(title);
        userTrack.setWay(track);
        userTrack.setState(AccountObject.State.PENDING);
        userTrackService.create(userTrack, account);
        log.i("Saved track " + title + " to the account");
    }

    /** When the interrupted recording's last point was taken, or null when there is none. */
    public static Long getRecoveryLastTime(SQLiteDAO dao) {
        IJSONObject copy = readCopy(dao);
        return copy == null ? null : copy.getLong("time");
    }

    /** A recorder holding the interrupted recording, to record on; IllegalStateException when there is none. */
    public static TrackRecorder getRecoveryRecorder(SQLiteDAO dao, UserTrackService userTrackService, MapObjectService mapObjectService) {
        return recover(new TrackRecorder(null, dao, mapObjectService, userTrackService, LogFactory.getLogger(TrackRecorder.class)));
    }

    public static TrackRecorder getRecoveryRecorder(ComponentMap components) {
        return recover(new TrackRecorder(null, null, components, LogFactory.getLogger(TrackRecorder.class)));
    }

    /** Saves the interrupted recording, if any, as finishing it would have. */
    public static void saveRecoveredTrack(SQLiteDAO dao, UserTrackService userTrackService, MapObjectService mapObjectService) {
        if (readCopy(dao) != null) getRecoveryRecorder(dao, userTrackService, mapObjectService).finalizeTrack(true);
    }

    public static void saveRecoveredTrack(ComponentMap components) {
        if (readCopy(components.get(SQLiteDAO.class)) != null) getRecoveryRecorder(components).finalizeTrack(true);
    }

    public static void discardRecoveredTrack(SQLiteDAO dao, UserTrackService userTrackService, MapObjectService mapObjectService) {
        dao.open();
        dao.putSetting(RECOVERY_KEY, null);
        dao.close();
    }

    public static void discardRecoveredTrack(ComponentMap components) {
        discardRecoveredTrack(components.get(SQLiteDAO.class), null, null);
    }

    private static IJSONObject readCopy(SQLiteDAO dao) {
        dao.open();
        String copy = dao.getSetting(RECOVERY_KEY);
        dao.close();
        return copy == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(copy);
    }

    private static TrackRecorder recover(TrackRecorder recorder) {
        IJSONObject copy = readCopy(recorder.dao);
        if (copy == null) throw new IllegalStateException("There is no interrupted recording");
        recorder.mapCode = copy.getString("map");
        recorder.name = copy.getString("name");
        IJSONObject track = copy.getJSONObject("track");
        if (track != null) recorder.track.fromGeoJSON(track);
        return recorder;
    }
}
