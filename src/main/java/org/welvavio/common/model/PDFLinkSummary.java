package org.welvavio.common.model;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.compatibility.IJSONObject;

/**
 * A PDF made from a map and kept upstream until its retain time, without its printed area: what
 * folder listings load. PDFLink adds the area.
 */
@Entity
@Getter
@Setter
public class PDFLinkSummary extends AccountObject implements FolderItem {
	/**
	 * Epoch milliseconds until which the PDF is kept.
	 */
	private Long retain;

	public PDFLinkSummary() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("retain")) setRetain(properties.getLong("retain"));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("retain", retain);
		return ret;
	}
}
