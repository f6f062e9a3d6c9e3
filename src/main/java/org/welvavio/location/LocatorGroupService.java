/*
 * Routes a reported position to every locator group subscribed to the key's callsign. For each
 * group it finds or creates a Locator in that group's tenant, trims or wipes the old track,
 * appends the new point and saves it through LocatorService. The two-argument updatePosition
 * passes a null account, which turns off the account filter. persistTrack sets the request tenant
 * and permission before saving, so each save runs under the locator's own tenant.
 */
package org.welvavio.location;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.model.Way;
import org.welvavio.base.model.Waypoint;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.Locator;
import org.welvavio.common.model.LocatorGroup;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocatorGroupService extends MapObjectService<LocatorGroup> {
    @Autowired private LocatorService locatorService;

    public LocatorGroupService() {
        super(LocatorGroup.class);
    }

    public LocatorGroupService(ComponentMap map) {
        super(LocatorGroup.class, map);
    }

    public String[] getModes() {
        return new String[] {"CAL", "SAR"};
    }

    public void updatePosition(String key, Waypoint position) {
        updatePosition(key, position, null);
    }

    public void updatePosition(String key, Waypoint position, String accountId) {
        // A waypoint with no time is stamped with the current clock, so the point always carries a
        // timestamp.
        long timestamp = position.getTime() != null ? position.getTime() : System.currentTimeMillis();
        // A key without a dash gets "-99", so after the split keyParts always has two elements. For
        // example, "K6ABC" becomes "K6ABC-99", giving callsign "K6ABC" and suffix "99".
        if (key.indexOf("-") < 0) key = key + "-99";
        String[] keyParts = key.split("-", 2);
        String callsign = keyParts[0];

        // Subscriptions are looked up by the callsign part only, but the locator lookup below
        // compares the full key, suffix included.
        for (LocatorGroup subscription : dao.getLocationSubscriptions(callsign)) {
            Locator locator = null;
            // With an account id, a subscription is skipped when its tenant has no collaborative
            // map or when the map's account differs, ignoring case.
            if (accountId != null) {
                CollaborativeMap collabMap = dao.getGenericObject(CollaborativeMap.class, subscription.getTenant());
                if (collabMap == null || !accountId.equalsIgnoreCase(collabMap.getAccountId())) continue;
            }

            // This is a linear scan of the tenant's locators, ignoring case, so "k6abc-7" finds a
            // locator stored as "K6ABC-7".
            for (Locator existing : dao.getMapObjects(Locator.class, subscription.getTenant())) {
                if (existing.getCallsign() != null && existing.getCallsign().equalsIgnoreCase(key)) {
                    locator = existing;
                    break;
                }

            }
            if (locator == null) {
                String label = keyParts.length > 1 ? keyParts[1] : "1";
                // For FLEET or APRS keys the label is the text after the suffix's first dash, or
                // "99" if there is none. For example, "APRS-K6ABC-7" gives suffix "K6ABC-7" and
                // label "7", while "APRS-K6ABC" gives "99". A dash at position 0 of the suffix
                // does not count.
                if ("FLEET".equals(keyParts[0]) || "APRS".equals(keyParts[0])) {
                    if (label.indexOf("-") > 0) {
                        label = label.split("-", 2)[1];
                    } else {
                        label = "99";
                    }
                }
                if (key.startsWith("FLEET:") && keyParts[1] != null && keyParts[1].length() == 15) {
                    // 15-character id: only show the last 6 characters
                    label = label.substring(9);
                }
                Way way = new Way();
                String prefix = "";
                // The group label, when present, prefixes the locator label, so group "Team1" and
                // label "7" give "Team1-7".
                if (subscription.getLabel() != null && subscription.getLabel().length() > 0) prefix = subscription.getLabel() + "-";
                locator = new Locator();
                locator.setLabel(prefix + label);
                locator.setColor(subscription.getColor());
                locator.setPattern(subscription.getPattern());
                locator.setWeight(2F);
                locator.setStrokeOpacity(100F);
                locator.setTimeout(subscription.getTimeout());
                locator.setTrackLength(subscription.getTrackLength());
                locator.setHideAfter(subscription.getHideAfter());
                // A later call reuses this locator only if this callsign string equals the
                // incoming key, ignoring case.
                locator.setCallsign(subscription.getCode() + "-" + keyParts[1]);
                locator.setTenant(subscription.getTenant());
                locator.setWay(way);
            } else {
                locator.setPropTimestamp(-2L);
            }

            Way way = locator.getWay();
            // A newly created Way can have null coordinates; then no trimming happens and the
            // point below starts the track.
            double[][] coords = way.getLatLngCoordinates();
            if (coords != null) {
                double dist = Geometry.distance(coords[coords.length-1], new double[]{position.getLat(), position.getLng()});
                double lastSegmentDist = coords.length > 1 ? Geometry.distance(coords[coords.length-1], coords[coords.length-2]) : 0;
                // keep at most 500 points
                int maxLength = 500;
                // if jump of >5 km has occurred after a short walk, wipe track
                if ((dist > 5000 && lastSegmentDist < 500) || dist > 20000) maxLength = 0;
                // wipe track if the last point is more than a day old
                if (coords[coords.length-1].length >= 4 && System.currentTimeMillis() - coords[coords.length-1][3] > 86400000d) maxLength = 0;
                // This keeps the newest maxLength points. With 520 points and a cap of 500,
                // indices 20 to 519 remain. A cap of 0 empties the track, so the appended point
                // starts a new one. Both the large jump and the over-a-day case set the cap to 0.
                if (coords.length > maxLength) {
                    double[][] shortLatlngs = new double[maxLength][];
                    for (int i = 0; i < maxLength; i++) {
                        shortLatlngs[i] = coords[i + coords.length - maxLength];
                    }
                    way.setLatLngCoordinates(shortLatlngs);
                }
            }
            way.append(position.getLat(), position.getLng(), 0D, timestamp, 0L);
            // The locator is saved once for each matching subscription, inside the loop.
            persistTrack(locator);
        }
    }

    protected void persistTrack(Locator track) {
        RequestProperties.setTenant(track.getTenant());
        // The permission is set on the request properties along with the tenant, before the save.
        RequestProperties.setTenantPermission(20);
        locatorService.save(track);
    }

}
