package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * A track saved to an account, without its way: what folder listings load. UserTrack adds the way.
 */
@Entity
@Getter
@Setter
public class UserTrackSummary extends AccountObject implements FolderItem {
	private String description;

	public UserTrackSummary() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("description")) setDescription(properties.getString("description"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("description", description);
		return ret;
	}

	@Lob
	public String getDescription() {
		return description;
	}
}
