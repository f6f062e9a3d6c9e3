/*
 * Converts single points between GeoJSON position arrays and double[] points for line geometries.
 */
package org.welvavio.base.geometry;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;

public abstract class CTLinearGeometry extends CTGeometry {

  /**
   * The point gets as many slots as the JSON array has values; only the first five are read, and
   * missing times default to 0 through the getter default.
   */
  protected double[] pointFromGeoJSON(IJSONArray json) {
    double[] point = new double[json.size()];
    point[0] = json.getDouble(0);
    point[1] = json.getDouble(1);
    if (point.length > DEPTH_ALTITUDE - 1) point[2] = json.getDouble(2);
    if (point.length > DEPTH_COORD_TIME - 1) point[3] = json.getDouble(3, 0d);
    if (point.length > DEPTH_DB_TIME - 1) point[4] = json.getDouble(4, 0d);
    return point;
  }

  protected IJSONArray renderPoint(double[] point) {
    return renderPoint(point, point.length);
  }

  /**
   * Longitude and latitude stay doubles, other values are cast to long, and the array is padded
   * with 0 up to depth. Example: [5.5, 52.1, 12.7] at depth 4 gives [5.5, 52.1, 12, 0].
   */
  protected IJSONArray renderPoint(double[] point, int depth) {
    IJSONArray coord = RuntimeProperties.getJSONProvider().getJSONArray();
    coord.add(point[0]);
    coord.add(point[1]);
    if (depth > DEPTH_COORDINATES && point.length > DEPTH_COORDINATES) coord.add((long) point[2]);
    if (depth > DEPTH_ALTITUDE && point.length > DEPTH_ALTITUDE) coord.add((long) point[3]);
    if (depth > DEPTH_COORD_TIME && point.length > DEPTH_COORD_TIME) coord.add((long) point[4]);
    while (coord.size() < depth) coord.add((long) 0);
    return coord;
  }
}
