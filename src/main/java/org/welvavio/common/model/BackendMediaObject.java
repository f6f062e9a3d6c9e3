package org.welvavio.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * The metadata of one uploaded media file (a photo or a PDF): who made it, what it is, and where
 * and when it was taken, as read from its EXIF data. Map objects refer to it by id.
 */
@Entity
@Getter
@Setter
public class BackendMediaObject implements IGeoJSONSerializable {

	/**
	 * Formats (file extensions, lower case) that are images and get resized renderings.
	 */
	public static final Set<String> imageFormats = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp")));

	private String id;
	private String creator;
	private Long created;
	private String filename;
	private String format;
	private Double lat;
	private Double lng;
	private Integer heading;
	private Long EXIFCreated;
	private String EXIFCreatedTZ;
	private Boolean isPhotoSphereShaped;
	private Integer filesize;
	private boolean mediaIsReady;

	public BackendMediaObject() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		if (properties == null) return;
		setCreator(properties.getString("creator"));
		setCreated(properties.getLong("created"));
		setFilename(properties.getString("filename"));
		setFormat(properties.getString("format"));
		setLat(properties.getDouble("lat"));
		setLng(properties.getDouble("lng"));
		setHeading(properties.getInteger("heading"));
		setEXIFCreated(properties.getLong("exifCreated"));
		setEXIFCreatedTZ(properties.getString("exifCreatedTZ"));
		setIsPhotoSphereShaped(properties.getBoolean("isPhotoSphereShaped"));
		setFilesize(properties.getInteger("filesize"));
		setMediaIsReady(properties.getBoolean("mediaIsReady", false));
	}

	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		properties.put("class", getClass().getSimpleName());
		properties.put("creator", creator);
		properties.put("created", created);
		properties.put("filename", filename);
		properties.put("format", format);
		properties.put("mimeType", getMimeType());
		properties.put("lat", lat);
		properties.put("lng", lng);
		properties.put("heading", heading);
		properties.put("exifCreated", EXIFCreated);
		properties.put("exifCreatedTZ", EXIFCreatedTZ);
		properties.put("isPhotoSphereShaped", isPhotoSphereShaped);
		properties.put("filesize", filesize);
		properties.put("mediaIsReady", mediaIsReady);
		return root;
	}

	@Id
	public String getId() {
		return id;
	}

	/**
	 * Formats are kept in lower case, so "PDF" from format detection reads as "pdf".
	 */
	public void setFormat(String format) {
		this.format = format == null ? null : format.toLowerCase();
	}

	/**
	 * Derived from the format: image/&lt;format&gt; for images (image/jpeg for jpg),
	 * application/pdf for pdf, else application/octet-stream; null while the format is unknown.
	 */
	@Transient
	public String getMimeType() {
		if (format == null) return null;
		if ("jpg".equals(format)) return "image/jpeg";
		if (imageFormats.contains(format)) return "image/" + format;
		if ("pdf".equals(format)) return "application/pdf";
		return "application/octet-stream";
	}

	public boolean mediaIsReady() {
		return mediaIsReady;
	}
}
