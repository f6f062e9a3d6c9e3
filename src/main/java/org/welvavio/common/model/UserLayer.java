/*
 * Stores a tile layer's type, template, maximum resolution and overlay flag with the account
 * object fields, and moves them through JSON. asMapSource copies the title and these four settings
 * into a fresh CustomLayerStub and lets the stub build the MapSource, so the two classes must
 * agree on what each setting means.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.mapping.MapSource;
import org.welvavio.base.model.CustomLayerStub;
import org.welvavio.base.model.ICustomLayer;
import org.welvavio.compatibility.IJSONObject;

/**
 * A tile layer saved to an account; its settings and JSON keys are those of CustomLayerStub.
 */
@Entity
@Getter
@Setter
public class UserLayer extends AccountObject implements FolderItem, ICustomLayer {
	private MapSource.Type type;
	private String template;
	private Integer maxresolution;
	/**
	 * A primitive boolean, so a new layer whose JSON has no alphaOverlay key keeps false.
	 */
	private boolean alphaOverlay;

	public UserLayer() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		if (properties.has("type")) setType(properties.getEnum(MapSource.Type.class, "type"));
		if (properties.has("template")) setTemplate(properties.getString("template"));
		if (properties.has("maxresolution")) setMaxresolution(properties.getInteger("maxresolution"));
		if (properties.has("alphaOverlay")) setAlphaOverlay(properties.getBoolean("alphaOverlay", false));
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("type", type);
		ret.put("template", template);
		ret.put("maxresolution", maxresolution);
		ret.put("alphaOverlay", alphaOverlay);
		return ret;
	}

	@Lob
	public String getTemplate() {
		return template;
	}

	/**
	 * A new stub is built on every call, so edits to the layer show up in the next source it
	 * returns.
	 */
	@Override
	@Transient
	public MapSource asMapSource() {
		CustomLayerStub stub = new CustomLayerStub();
		stub.setName(getTitle());
		stub.setType(type);
		stub.setTemplate(template);
		stub.setMaxresolution(maxresolution);
		stub.setAlphaOverlay(alphaOverlay);
		return stub.asMapSource();
	}
}
