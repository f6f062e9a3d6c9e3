/*
 * Named, colored group of trackable devices owned by a user account and keyed by a code. It
 * exchanges its title and color as JSON properties, can export itself as GeoJSON with its device
 * key values attached, and holds two lists mapped by the deviceGroup field on the other side:
 * devices, deleted along with the group, and keys, to which every operation cascades.
 */
package org.welvavio.common.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class TrackableDeviceGroup extends AccountObject {

	private UserAccount account;
	private String code;
	private Long updated;
	private Long timestamp;
	private State state;
	private String color;
	private String label;
	
	private List<TrackableDevice> devices;
	private List<TrackableDeviceKey> keys;
	
	public TrackableDeviceGroup() { }
	
	/**
	 * Builds the group straight from a GeoJSON object through the inherited fromGeoJSON.
	 */
	public TrackableDeviceGroup(IJSONObject vals) {
		fromGeoJSON(vals);
	}
	
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Passing the current values as defaults keeps them when a key is absent, so a partial
		// update does not wipe the color or title.
		setColor(properties.getString("stroke", getColor()));
		setLabel(properties.getString("title", getLabel()));
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		ret.put("stroke", color);
		return ret;
	}

	public IJSONObject toGeoJSONWithKeys() {
		IJSONObject geojson = toGeoJSON();
		// Reads the field, not the lazy getter, so no list gets created; the keys entry is added
		// only when at least one key exists.
		if (keys != null && keys.size() > 0) {
			IJSONArray rkeys = RuntimeProperties.getJSONProvider().getJSONArray();
			for (TrackableDeviceKey key : keys) {
				rkeys.add(key.getValue());
			}
			// Relies on toGeoJSON having produced a properties object to put the array into.
			IJSONObject props = geojson.getJSONObject("properties");
			props.put("keys", rkeys);
		}
		return geojson;
	}
	
	@Override
	@ManyToOne
	@NotFound(action=NotFoundAction.IGNORE)
	public UserAccount getAccount() {
		return account;
	}
	@Override
	public void setAccount(UserAccount account) {
		this.account = account;
	}
	
	@OneToMany(mappedBy="deviceGroup")
	@Cascade(CascadeType.DELETE)
	public List<TrackableDevice> getTrackableDevices() {
		// Created on first access so callers can add to the list without a null check.
		if (devices == null) devices = new ArrayList<TrackableDevice>();
		return devices;
	}
	public void setTrackableDevices(List<TrackableDevice> devices) {
		this.devices = devices;
	}
	
	@OneToMany(mappedBy="deviceGroup")
	@Cascade(CascadeType.ALL)
	public List<TrackableDeviceKey> getKeys() {
		if (keys == null) keys = new ArrayList<TrackableDeviceKey>();
		return keys;
	}
	public void setKeys(List<TrackableDeviceKey> keys) {
		this.keys = keys;
	}

    @Override
	@Id
	public String getCode() {
		return code;
	}

	@Override
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * State returns null when unset; updated and timestamp read as 0.
	 */
	@Override
	public long getUpdated() {
		return updated == null ? 0L : updated;
	}

	@Override
	public void setUpdated(Long updated) {
		this.updated = updated;
	}

	@Override
	public long getTimestamp() {
		return timestamp == null ? 0L : timestamp;
	}

	@Override
	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
