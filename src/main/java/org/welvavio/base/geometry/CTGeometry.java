/*
 * Base for geometries stored as arrays of points, each a double[] of lng, lat and optionally
 * altitude, coordinate time and database time; the DEPTH_ constants count those values. Subclasses
 * supply the point arrays, WKB, GeoJSON output and GeoJSON merging, while this class builds depth
 * truncation and bounding boxes on getNormalizedCoordinates().
 */
package org.welvavio.base.geometry;

import org.welvavio.base.json.IGeoJSONSource;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LogFactory;

public abstract class CTGeometry implements IGeoJSONSource {

  protected static final ILogger logger = LogFactory.getLogger(CTGeometry.class);
  public static final int DEPTH_COORDINATES = 2;
  public static final int DEPTH_ALTITUDE = 3;
  public static final int DEPTH_COORD_TIME = 4;
  public static final int DEPTH_DB_TIME = 5;

  public abstract byte[] toWKB();

  protected abstract CTGeometry withNewCoordinates(double[][] coordinates);

  public abstract double[][] getNormalizedCoordinates();

  /**
   * Copies each point into a new array of at most depth values, so depth 3 turns [lng, lat, alt,
   * t] into [lng, lat, alt]; shorter points keep their length.
   */
  public CTGeometry withMaximumDepth(int depth) {
    double[][] oldcoord = getNormalizedCoordinates();
    double[][] newcoord = new double[oldcoord.length][];
    for (int i = 0; i < oldcoord.length; i++) {
      newcoord[i] = new double[Math.min(depth, oldcoord[i].length)];
      System.arraycopy(oldcoord[i], 0, newcoord[i], 0, newcoord[i].length);
    }
    return withNewCoordinates(newcoord);
  }

  public int getCoordinateLength() {
    return getNormalizedCoordinates().length;
  }

  /**
   * Reads the first point only, so it fails on an empty geometry.
   */
  public int getCoordinateDepth() {
    return getNormalizedCoordinates()[0].length;
  }

  public boolean isValid() {
    return true;
  }

  @Override
  public IJSONObject toGeoJSON()
  {
      // -1 asks subclasses for the full, non-incremental form.
      return toGeoJSON(-1);
  }
  public abstract IJSONObject toGeoJSON(long sinceTime);

  public abstract CTGeometry mergeWithGeoJSON(IJSONObject json);

  /**
   * Needs at least one point; the loop revisits the first point without changing the result.
   */
  public CTBoundingBox bbox() {
    double xMin;
    double xMax;
    double yMin;
    double yMax;

    double[][] coord = getNormalizedCoordinates();
    xMin = coord[0][0];
    yMin = coord[0][1];
    xMax = coord[0][0];
    yMax = coord[0][1];
    for (double[] point : coord) {
      xMin = Math.min(xMin, point[0]);
      yMin = Math.min(yMin, point[1]);
      xMax = Math.max(xMax, point[0]);
      yMax = Math.max(yMax, point[1]);
    }
    return new CTBoundingBox(new double[] { xMin, yMin, xMax, yMax});
  }

}
