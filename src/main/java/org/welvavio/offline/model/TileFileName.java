/*
 * Parses and rebuilds tile file names of the form layer[-variant]-lat-lng-quadrant.mbtiles, or
 * geoimage-variant.mbtiles. Instances are created only through parse.
 */
package org.welvavio.offline.model;

public class TileFileName {
	public final String layer;
	public final String variant;
	public final String squareLat;
	public final String squareLng;
	public final String quadrant;

	private TileFileName(String layer, String variant, String squareLat, String squareLng, String quadrant) {
		this.layer = layer;
		this.variant = variant;
		this.squareLat = squareLat;
		this.squareLng = squareLng;
		this.quadrant = quadrant;
	}

	public String getS3Path() {
		// The prefix is the layer cut at its first hyphen, then at its first underscore, so layer
		// "sat_hd" gives "sat/".
		return String.format("%s/%s", layer.split("-")[0].split("_")[0], getName());
	}

	public String getName() {
		if("geoimage".equals(layer)) {
			return String.format("geoimage-%s.mbtiles", variant);
		} else {
			return String.format("%s-%s-%s-%s.mbtiles",
					variant == null ? layer : layer+"-"+variant,
					squareLat, squareLng, quadrant);

		}
	}

	public static TileFileName parse(String fileName) {
		String[] components = fileName.substring(0, fileName.lastIndexOf(".")).split("-");
		if("geoimage".equals(components[0])) {
			return new TileFileName(components[0], components[1], null, null, null); 
		} else {
			// the last three components are lat, lng and quadrant; a variant, if any, sits right after the layer
			int latIndex = components.length - 3;
			// "roads-hd-12-34-2.mbtiles" has five components, so latIndex is 2 and the variant is
			// "hd". "roads-12-34-2.mbtiles" gives latIndex 1 and no variant.
			return new TileFileName(components[0], latIndex == 2 ? components[1] : null, components[latIndex], components[latIndex+1], components[latIndex+2]);
		}
	}
}
