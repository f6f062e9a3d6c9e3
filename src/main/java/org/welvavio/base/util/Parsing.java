package org.welvavio.base.util;

import java.util.Map;

public class Parsing {

	/**
	 * A place read from a geo URI.
	 */
	public static class Geo {
		public double lat;
		public double lon;
		public int zoom;
		/** The search text of a q= parameter that names no coordinates, else null. */
		public String query;
		/** True when the URI carried options that were not understood and so were ignored. */
		public boolean parseError;
	}

	/**
	 * Reads a geo URI (RFC 5870, with the common z= and q= query parameters), such as
	 * "geo:46.5,7.9;u=30?z=14" or "geo:0,0?q=46.5,7.9(Hut)" or "geo:0,0?q=Grindelwald".
	 *
	 * @param altZoom the zoom when the URI gives none
	 * @return the place, or null when the text is not a geo URI with valid coordinates
	 */
	public static Geo parseGeo(String uri, int altZoom) {
		if (uri == null || !uri.regionMatches(true, 0, "geo:", 0, 4)) return null;
		String rest = uri.substring(4);
		int q = rest.indexOf('?');
		String path = q < 0 ? rest : rest.substring(0, q);
		String[] params = path.split(";");
		double[] coords = parseCoordinates(params[0]);
		if (coords == null) return null;

		Geo geo = new Geo();
		geo.lat = coords[0];
		geo.lon = coords[1];
		geo.zoom = altZoom;
		for (int i = 1; i < params.length; i++) {
			String param = params[i].toLowerCase();
			if (!param.startsWith("u=") && !param.equals("crs=wgs84")) geo.parseError = true;
		}
		if (q < 0) return geo;

		for (Map.Entry<String, String> entry : URLUtil.parseQueryFromUrl(rest.substring(q)).entrySet()) {
			String value = entry.getValue();
			if (entry.getKey().equals("z")) {
				try {
					geo.zoom = Integer.parseInt(value.trim());
				} catch (NumberFormatException e) {
					geo.parseError = true;
				}
			} else if (entry.getKey().equals("q")) {
				int label = value.indexOf('(');
				double[] place = parseCoordinates(label < 0 ? value : value.substring(0, label));
				if (place == null) {
					geo.query = value.trim();
				} else {
					geo.lat = place[0];
					geo.lon = place[1];
				}
			} else {
				geo.parseError = true;
			}
		}
		return geo;
	}

	/**
	 * "lat,lon[,alt]" as {lat, lon}, or null when either is missing, not a number or out of range.
	 */
	private static double[] parseCoordinates(String text) {
		String[] parts = text.trim().split(",");
		if (parts.length < 2 || parts.length > 3) return null;
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lon = Double.parseDouble(parts[1].trim());
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
			return new double[] { lat, lon };
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
