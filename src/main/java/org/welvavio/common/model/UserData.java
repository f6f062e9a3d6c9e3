/*
 * Persists per-browser settings as a GeoJSON Feature. On input, browser, map and print are taken
 * as strings and stored in large text columns. On output they are parsed back into JSON objects.
 * Unlike the guarded reads in the other models, fromGeoJSON sets all four settings on every call
 * that has properties.
 */
package org.welvavio.common.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

import org.welvavio.base.json.IGeoJSONSerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;

/**
 * Per-browser settings (browser, map and print settings as JSON text, and whether cookies are
 * allowed), kept under the browser's id.
 */
@Entity
@Getter
@Setter
public class UserData implements IGeoJSONSerializable {
	private String id;
	private String browser;
	private String map;
	private String print;
	private Boolean cookiesAllowed;

	public UserData() { }

	@Override
	public void fromGeoJSON(IJSONObject geojson) {
		if (geojson.has("id", true)) setId(geojson.getString("id"));
		IJSONObject properties = geojson.getJSONObject("properties");
		// Without properties only the id changes, and the settings keep their values.
		if (properties == null) return;
		// These four setters run without any has check, so each call replaces every setting with
		// what the properties give.
		setBrowser(properties.getString("browser"));
		setMap(properties.getString("map"));
		setPrint(properties.getString("print"));
		setCookiesAllowed(properties.getBoolean("cookiesAllowed"));
	}

	/**
	 * The three settings are written as JSON objects, an unset one as null.
	 */
	@Override
	public IJSONObject toGeoJSON() {
		IJSONObject root = RuntimeProperties.getJSONProvider().getJSONObject();
		IJSONObject properties = RuntimeProperties.getJSONProvider().getJSONObject();
		root.put("type", "Feature");
		root.put("id", id);
		root.put("properties", properties);
		// Each stored string is parsed into an object by the JSON provider; the null check keeps a
		// null field from reaching the parser and writes it as null instead.
		properties.put("browser", browser == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(browser));
		properties.put("map", map == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(map));
		properties.put("print", print == null ? null : RuntimeProperties.getJSONProvider().getJSONObject(print));
		properties.put("cookiesAllowed", cookiesAllowed);
		return root;
	}

	@Id
	public String getId() {
		return id;
	}

	@Lob
	public String getBrowser() {
		return browser;
	}

	@Lob
	public String getMap() {
		return map;
	}

	@Lob
	public String getPrint() {
		return print;
	}
}
