/*
 * Adds the printed area to the summary as a Way linked many-to-one, with every change, deletion
 * and orphan removal cascading to that Way.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.welvavio.base.model.GeometryObject;
import org.welvavio.base.model.Way;

/**
 * A PDF made from a map, with the printed area as its geometry.
 */
@Entity
public class PDFLink extends PDFLinkSummary {
	private Way bounds;

	public PDFLink() { }

	/**
	 * Hands the area to the inherited geometry code, making an empty Way only when create is true,
	 * so a link without bounds read with create false gives null.
	 */
	@Override
	@Transient
	protected GeometryObject getGeometry(boolean create) {
		if (create && bounds == null) {
			bounds = new Way();
		}
		return bounds;
	}

	@ManyToOne
	@Cascade(value={org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
	@NotFound(action=NotFoundAction.IGNORE)
	public Way getBounds() {
		return bounds;
	}

	public void setBounds(Way bounds) {
		this.bounds = bounds;
	}
}
