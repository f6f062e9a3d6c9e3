/*
 * Stores an icon's size, two style flags and raw image bytes for an account. fromJSONProperties
 * applies only the keys that are present, decoding data from Base64. toJSONProperties always
 * writes all four keys, encoding the bytes again.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.compatibility.IJSONObject;

/**
 * A marker icon saved to an account. The image bytes travel in JSON as Base64 under "data".
 */
@Entity
@Getter
@Setter
public class Icon extends AccountObject implements FolderItem {
	private Integer size;
	private Boolean colorable;
	private Boolean rotateable;
	private byte[] data;

	public Icon() { }

	@Override
	public void fromJSONProperties(IJSONObject properties) {
		super.fromJSONProperties(properties);
		// Only keys that are present are applied, so a partial update leaves the other fields as
		// they were.
		if (properties.has("size")) setSize(properties.getInteger("size"));
		if (properties.has("colorable")) setColorable(properties.getBoolean("colorable"));
		if (properties.has("rotateable")) setRotateable(properties.getBoolean("rotateable"));
		if (properties.has("data")) {
			String encoded = properties.getString("data");
			try {
				// A null string clears the image without calling decode.
				setData(encoded == null ? null : Base64.decode(encoded));
			} catch (Base64DecoderException e) {
				// Undecodable data leaves the icon without an image.
				setData(null);
			}
		}
	}

	@Override
	public IJSONObject toJSONProperties() {
		IJSONObject ret = super.toJSONProperties();
		ret.put("size", size);
		ret.put("colorable", colorable);
		ret.put("rotateable", rotateable);
		// Null bytes are written as null rather than encoded.
		ret.put("data", data == null ? null : Base64.encode(data));
		return ret;
	}

	@Lob
	public byte[] getData() {
		return data;
	}
}
