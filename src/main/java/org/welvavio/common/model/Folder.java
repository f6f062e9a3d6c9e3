/*
 * Map folder that reads and writes its title and visibility as JSON properties on top of the
 * inherited ones. Membership is stored on the child: adding or removing a child only sets or
 * clears that child's folder reference.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;

import org.welvavio.compatibility.IJSONObject;

@Entity
public class Folder extends MapObject {

	private String label;
	private Boolean visible;
	
	public Folder() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setLabel(properties.getString("title"));
		setVisible(properties.getBoolean("visible"));
		// Checked after title, so a label key overrides it.
		if (properties.has("label", false)) {
			setLabel(properties.getString("label"));
		}
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		// A folder with no visibility set exports as visible.
		ret.put("visible", visible == null ? true : visible);
		return ret;
	}
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Boolean isVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
	
	public void addChild(GeoMapObject o) {
		o.setFolder(this);
	}
	
	public void removeChild(GeoMapObject o) {
		o.setFolder(null);
	}
}
