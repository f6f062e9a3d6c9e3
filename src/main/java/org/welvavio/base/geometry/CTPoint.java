/*
 * Represents one position as a double[] of lng, lat and optional elevation and time, with WKB and
 * GeoJSON conversion, accessors that treat missing elevation and time as 0, and the haversine
 * distance that CTLineString sums for its length.
 */
package org.welvavio.base.geometry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class CTPoint extends CTGeometry {

  public static final double EMPTY_ELEVATION = 0d;
  private double[] coordinates;

  /**
   * Stores the array without copying; getCoordinates returns that same array.
   */
  public CTPoint(double[] inCoordinate) {
    this.coordinates = inCoordinate;
  }

  public CTPoint(double inLng, double inLat) {
    this(new double[] {inLng, inLat});
  }

  public CTPoint(double inLng, double inLat, double inElevation, long inTime) {
    this(new double[] {inLng, inLat, inElevation, inTime });
  }

  public double[] getCoordinates() {
    return coordinates;
  }

  @Override
  public byte[] toWKB() {
    try {
      ByteArrayOutputStream bof = new ByteArrayOutputStream();
      bof.write((byte) 0); // Big-endian
      // Type follows the length: 2 values give 1 (Point), 3 give 1001 (Point Z), 4 or more give
      // 3001 (Point ZM); only the first four values are written.
      bof.write(ByteHelper.intToBytes(coordinates.length > 2 ? (coordinates.length > 3 ? 3001 : 1001) : 1));
      bof.write(ByteHelper.doubleToBytes(coordinates[0]));
      bof.write(ByteHelper.doubleToBytes(coordinates[1]));
      if(coordinates.length > 2) bof.write(ByteHelper.doubleToBytes(coordinates[2]));
      if(coordinates.length > 3) bof.write(ByteHelper.doubleToBytes(coordinates[3]));

      return bof.toByteArray();
    } catch (IOException e) {
      // Failures are logged and reported as a null result.
      logger.e("Exception converting Point to WKB", e);
    }

    return null;
  }

  @Override
  public CTPoint mergeWithGeoJSON(IJSONObject json) {
    IJSONArray coord = json.getJSONArray("coordinates");
    // GeoJSON point is invalid if it does not have at least the longitude & latitude, so if we can't find it
    // just leave the existing Geometry unchanged.
    if (coord == null) return this;
    // Always builds a new four-value point from the incoming position alone, filling missing
    // elevation and time with 0 and dropping values past the fourth.
    return coord.size() > 3 ? new CTPoint(new double[] { coord.getDouble(0), coord.getDouble(1), coord.getDouble(2), coord.getDouble(3) })
        : (coord.size() > 2 ? new CTPoint(new double[] { coord.getDouble(0), coord.getDouble(1), coord.getDouble(2), 0 })
        : new CTPoint(new double[] { coord.getDouble(0), coord.getDouble(1), 0, 0 }));
  }

  @Override
  public IJSONObject toGeoJSON(long sinceTime) {
    // Ignores sinceTime and writes every stored value.
    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
    json.put("type", "Point");
    json.put("coordinates", RuntimeProperties.getJSONProvider().getJSONArray(coordinates));
    return json;
  }

  @Override
  public double[][] getNormalizedCoordinates() {
    // Wraps the stored array itself, so edits to the returned row change this point.
    return new double[][] { coordinates };
  }

  @Override
  protected CTPoint withNewCoordinates(double[][] newCoords) {
    return new CTPoint(newCoords[0]);
  }

  public double getLng() {
    return coordinates[0];
  }

  public double getLat() {
    return coordinates[1];
  }

  public double getElevation() {
    return coordinates.length > 2 ? coordinates[2] : EMPTY_ELEVATION;
  }

  public long getTime() {
    // The time is stored as a double and truncated to long.
    return coordinates.length > 3 ? (long) coordinates[3] : 0;
  }

  public CTPoint withTime(long inTime) {
    // Always returns four values, dropping anything past the time.
    return new CTPoint(new double[] {coordinates[0], coordinates[1], coordinates.length > 2 ? coordinates[2] : EMPTY_ELEVATION, inTime });
  }

  public double distance(CTPoint point) {

    // Haversine distance
    final double R = Datum.WGS84.a; // Radius of the earth
    // Degrees are converted to radians before the haversine terms.
    double latDistance = (point.getLat() - this.getLat()) / 180.0 * Math.PI;
    double lonDistance = (point.getLng() - this.getLng()) / 180.0 * Math.PI;
    double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
            + Math.cos(this.getLat() / 180.0 * Math.PI) * Math.cos(point.getLat() / 180.0 * Math.PI)
            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
    // The central angle in radians; multiplied by R it gives distance in R's units.
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    return R * c;
  }

}
