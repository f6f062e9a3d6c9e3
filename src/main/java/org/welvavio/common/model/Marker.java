/*
 * Point feature on a map: a waypoint plus title, description and an icon URL, converted to and
 * from JSON properties. The URL is the single stored form of the icon; export splits it into
 * symbol, color, rotation and size through IconProvider, and import rebuilds it from those parts
 * when a marker-symbol key is present.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Waypoint;
import org.welvavio.base.util.Quadruplet;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.compatibility.IJSONObject;

@Entity
public class Marker extends GeoMapObject {
	private Waypoint position;
	private String label;
	private String url;
	private String comments;
	
	public Marker() { }

	/**
	 * With create true, a missing waypoint is made here so callers can fill in coordinates; with
	 * false, null means no position yet.
	 */
	@Override
	@Transient
	public GeometryObject getGeometry(boolean create) {
		if (create && position == null) {
			position = new Waypoint();
		}
		return position;
	}
	
	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		setLabel(properties.getString("title"));
		setComments(properties.getString("description"));
		setUrl(properties.getString("symbol"));
		
		// These keys are read after title, description and symbol, so when present they override
		// them.
		if (properties.has("label", false)) {
			setLabel(properties.getString("label"));
		}
		if (properties.has("comments", false)) {
			setComments(properties.getString("comments"));
		}
		// The reconstructed URL replaces any value taken from the symbol key.
		if (properties.has("marker-symbol", true)) {
			setUrl(IconProvider.reconstruct(properties.getString("marker-symbol"), properties.getString("marker-color"), properties.getInteger("marker-rotation"), properties.getFloat("marker-size")));
		}
	}
	
	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("title", label);
		ret.put("description", comments);
		// Export writes the four marker keys rather than the URL itself, so a round trip goes
		// through deconstruct and reconstruct.
		Quadruplet<String, String, Integer, Float> quad = IconProvider.deconstruct(url);
		ret.put("marker-symbol", quad.getFirst());
		ret.put("marker-color", quad.getSecond());
		ret.put("marker-rotation", quad.getThird());
		ret.put("marker-size", quad.getFourth());
		return ret;
	}
	
    @ManyToOne
    @Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotFound(action=NotFoundAction.IGNORE)
	public Waypoint getPosition() {
		return position;
	}

	public void setPosition(Waypoint position) {
		this.position = position;
	}
	
	/**
	 * Same object as getGeometry(false), typed as a Waypoint.
	 */
	@Transient
	public Waypoint getGeometry() {
		return position;
	}
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@Lob
	public String getComments() {
		return comments;
	}

	
}
