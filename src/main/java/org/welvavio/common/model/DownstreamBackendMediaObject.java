package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

/**
 * Media metadata as kept on the device, with how far it has been synced: PENDING (metadata not
 * yet pushed), PENDING_BINARY (file not yet pushed), UNSYNCED (known upstream, not yet pulled),
 * SYNCED.
 */
@Entity
public class DownstreamBackendMediaObject extends BackendMediaObject {

	public enum State { PENDING, PENDING_BINARY, UNSYNCED, SYNCED }

	private State state;

	public DownstreamBackendMediaObject() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		super.fromGeoJSON(geojson);
		IJSONObject properties = geojson.getJSONObject("properties");
		if (properties != null && properties.has("state", true)) setState(properties.getEnum(State.class, "state"));
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = super.toGeoJSON();
		root.getJSONObject("properties").put("state", state);
		return root;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
