/*
 * Represents a path of points, each a double[] of lng, lat and optional altitude, coordinate time
 * (index 3) and database time (index 4), and converts it to WKB and to full or incremental
 * GeoJSON. mergeWithGeoJSON folds incoming GeoJSON into a new line that keeps a trailing window of
 * existing points plus newer incoming ones. setIncrementalTimestamp stamps points with a database
 * time, which toGeoJSON(sinceTime) then uses to emit only recent points. The incrementalSize field
 * keeps the announced window size and is echoed back as "size".
 */
package org.welvavio.base.geometry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

public class CTLineString extends CTLinearGeometry {

  private double[][] coordinates;

  // Only set during merging an incremental line
  private Integer incrementalSize = null;

  public CTLineString(double[][] inCoordinates) {
    coordinates = inCoordinates;
  }

  public CTLineString(double[][] inCoordinates, Integer incrementalSize) {
    this(inCoordinates);
    this.incrementalSize = incrementalSize;
  }

  /**
   * Returns the live array, so changes through it affect this line.
   */
  public double[][] getCoordinates() {
    return coordinates;
  }

  @Override
  public boolean isValid() {
    // A path needs at least two points to be valid.
    return (coordinates != null && coordinates.length >= 2) && super.isValid();
  }

  @Override
  public byte[] toWKB() {
    // Encodes big-endian WKB: byte order, type code, point count, then each point's doubles.
    try {
      ByteArrayOutputStream bof = new ByteArrayOutputStream();
      bof.write((byte) 0); // Big-endian
      int coordinateDepth = coordinates[0].length;
      // The first point's depth sets the type and the doubles per point: depth 2 gives 2, 3 gives
      // 1002 (LineString Z), 4 gives 3002 (LineString ZM), 5 gives 4002; shorter later points are
      // padded with 0 and longer ones cut.
      int type = coordinateDepth == 5 ? 4002 : (coordinateDepth == 4 ? 3002 : (coordinateDepth == 3 ? 1002 : 2));
      bof.write(ByteHelper.intToBytes(type));
      bof.write(ByteHelper.intToBytes(coordinates.length)); // number of points in linestring
      for (double[] coordinate : coordinates) {
        for (int i = 0; i < coordinateDepth; i++) {
          if (i < coordinate.length) {
            bof.write(ByteHelper.doubleToBytes(coordinate[i]));
          } else {
            bof.write(ByteHelper.doubleToBytes(0));
          }
        }
      }
      return bof.toByteArray();

    } catch (IOException e) {
      // Failures are logged and reported as a null result.
      logger.e("Exception converting LineString to WKB", e);
    }
    return null;
  }

  @Override
  public CTLineString mergeWithGeoJSON(IJSONObject json) {
    // Clears this line's own marker, so it is gone even when this same object is returned.
    incrementalSize = null;
    String type = json.getString("type", "LineString");
    IJSONArray coord = json.getJSONArray("coordinates");
    if (coord == null) return this;
    // A Point's coordinates are one position, so they are wrapped into a one-element array and
    // treated as a one-point line.
    if ("Point".equals(type)) {
      IJSONArray c = RuntimeProperties.getJSONProvider().getJSONArray();
      c.add(coord);
      coord = c;
    }
    // Shadows the field; starts as the incoming point count and becomes the number of points the
    // merged line will hold.
    int incrementalSize = coord.size();
    // Incoming points without timestamps are not merged into a line that has database timestamps
    if (this.coordinates != null && this.coordinates.length > 0 && this.coordinates[0].length > DEPTH_COORD_TIME && coord.size() > 0 && coord.getJSONArray(0).size() < DEPTH_COORD_TIME) {
      return this;
    }
    // Timestamped merge: the existing line carries database times and there is incoming data.
    if (this.coordinates != null && this.coordinates.length > 0 && this.coordinates[0].length > DEPTH_COORD_TIME && coord.size() > 0) {
      // An incremental message states the window size to keep, replacing the point count.
      if (json.getBoolean("incremental", false)) incrementalSize = json.getInteger("size");

      // Existing points newer than the last incoming point extend the merged size
      long lastTimestamp = coord.getJSONArray(coord.size() - 1).getLong(3);
      int remaining = this.coordinates.length;
      boolean weAreLateIntoCourse = false;
      // Example: incoming last time 800 against existing times ending 900, 1000 adds 2 and marks
      // the batch as older than the line's tail.
      while (remaining > 0 && lastTimestamp < this.coordinates[remaining - 1][3]) {
        incrementalSize++;
        remaining--;
        weAreLateIntoCourse = true;
      }

      long maxTimestamp;
      List<double[]> latePoints = new ArrayList<double[]>();

      // Only when the batch reaches past the line's last time are incoming points newer than that
      // time kept, with their database time reset to 0 so setIncrementalTimestamp can stamp them.
      if (!weAreLateIntoCourse) {
        maxTimestamp = (long) this.coordinates[this.coordinates.length - 1][3];
        for (int i = 0; i < coord.size(); i++) {
          // Index DEPTH_ALTITUDE (3) is the coordinate time here.
          if (coord.getJSONArray(i).getLong(DEPTH_ALTITUDE) > maxTimestamp) {
            double[] point = pointFromGeoJSON(coord.getJSONArray(i));
            if (point.length > DEPTH_COORD_TIME) point[DEPTH_COORD_TIME] = 0;
            latePoints.add(point);
          }
        }
      }

      // Clamps the size between the count of new points and all points available. Example: 10
      // existing points timed 100 to 1000, incremental size 6, incoming times 1000 and 1100 give
      // one late point and size max(1, min(6, 11)) = 6.
      incrementalSize = Math.max(latePoints.size(), Math.min(incrementalSize, this.coordinates.length + latePoints.size()));

      // Nothing new arrived and the window spans every existing point, so the line is kept as is.
      if (incrementalSize == this.coordinates.length + latePoints.size() && latePoints.size() <= 0) return this;

      // Every row is replaced by a copied reference below, so the result shares point arrays with
      // this line and with latePoints.
      double[][] mergedCoordinates = new double[incrementalSize][5];
      // Takes the last size-minus-late existing points; in the example points 5 to 9, followed by
      // the 1100 point.
      System.arraycopy(this.coordinates, Math.max(0, this.coordinates.length - (incrementalSize - latePoints.size())), mergedCoordinates, 0, incrementalSize - latePoints.size());
      if (latePoints.size() > 0) System.arraycopy(latePoints.toArray(new double[latePoints.size()][]), 0,
           mergedCoordinates,incrementalSize- latePoints.size(), latePoints.size());
      return new CTLineString(mergedCoordinates);
    }

    // Untimestamped merge: the incoming points replace the existing ones entirely.
    if(coord.size() > 0) {
      Integer newIncrementalSize = this.incrementalSize;
      // The field was cleared above, so the new line keeps a size only for incremental input
      // reaching a line without coordinates.
      if (json.getBoolean("incremental", false) && this.coordinates == null) newIncrementalSize = json.getInteger("size");
      double[][] incrCoord = new double[incrementalSize][];
      for (int i = 0; i < incrementalSize; i++) {
        incrCoord[i] = pointFromGeoJSON(coord.getJSONArray(i));
      }
      return new CTLineString(incrCoord, newIncrementalSize);
    }
    return this;
  }

  @Override
  public IJSONObject toGeoJSON(long sinceTime) {
    IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
    // Incremental output needs a non-negative sinceTime and points carrying a coordinate time.
    if (sinceTime >= 0 && coordinates != null && coordinates.length > 0 && coordinates[0].length >= DEPTH_COORD_TIME) {
      json.put("type", "LineString");
      json.put("incremental", true);
      json.put("size", incrementalSize != null ? incrementalSize : coordinates.length);
      IJSONArray coord = RuntimeProperties.getJSONProvider().getJSONArray();
      boolean flush = false;
      for (int i = 0; i < coordinates.length; i++) {
        // Once a point's database time is at or after sinceTime, it and every later point are
        // emitted; the last point always is, and lines without database times, judged by the first
        // point, emit everything. Example: database times 10, 20, 30 with sinceTime 20 emit the
        // last two, with 50 only the last.
        if (coordinates[0].length < DEPTH_DB_TIME || coordinates[i][DEPTH_DB_TIME - 1] >= sinceTime || i == coordinates.length - 1) flush = true;
        // Rendered to four values, leaving out the database time.
        if (flush) coord.add(renderPoint(coordinates[i], DEPTH_COORD_TIME));
      }
      json.put("coordinates", coord);
    } else if (coordinates != null) {
      // A single point without an incremental size is written as a GeoJSON Point, which
      // mergeWithGeoJSON wraps back into a line.
      if (coordinates.length == 1 && incrementalSize == null) {
        json.put("type", "Point");
        json.put("coordinates", renderPoint(coordinates[0]));
      } else {
        json.put("type", "LineString");
        IJSONArray coord = RuntimeProperties.getJSONProvider().getJSONArray();
        for (int i = 0; i < coordinates.length; i++) coord.add(renderPoint(coordinates[i]));
        json.put("coordinates", coord);
      }
    }

    // A size recorded from a merge sets the incremental flags whichever branch ran.
    if (incrementalSize != null) {
      json.put("incremental", true);
      json.put("size", incrementalSize);
    }

    return json;
  }

  /**
   * Sums haversine distances of consecutive points in the radius units CTPoint.distance uses; 0
   * for fewer than two points.
   */
  public double length() {
    double len = 0d;
    for (int i = 1; i < coordinates.length; i++) {
      len += new CTPoint(coordinates[i - 1]).distance(new CTPoint(coordinates[i]));
    }
    return len;
  }

  @Override
  public double[][] getNormalizedCoordinates() {
    return coordinates;
  }

  /**
   * Points under five values are rebuilt with inTime as database time and need at least four
   * values; nonzero database times are kept, and zero ones are stamped in place, which also shows
   * in lines sharing those arrays. inTime must be non-null.
   */
  public void setIncrementalTimestamp(Long inTime) {
    for (int i = 0; i < this.coordinates.length; i++) {
      double[] point = this.coordinates[i];
      if (point.length < DEPTH_DB_TIME) this.coordinates[i] = new double[] {point[0], point[1], point[2], point[3], (double) inTime};
      else {
        if (point[4] == 0) point[4] = (double) inTime;
      }
    }
  }

  /**
   * Buffers in Web Mercator meters: points are projected, buffered with round caps and 4 segments
   * per quadrant, and the exterior ring is projected back to two-value lng/lat points, dropping
   * holes. JTS needs at least two points to build the line.
   */
  public CTPolygon buffer(double meters) {
    GeometryFactory gf = new GeometryFactory();
    double[][] coord = this.getCoordinates();
    Coordinate[] metersCoordinates = new Coordinate[coord.length];
    for (int i = 0; i < coord.length; i++) {
      WMPoint point = WebMercator.LatLngToMeters(new CTPoint(coord[i]));
      metersCoordinates[i] = new Coordinate(point.getX(), point.getY());
    }
    LineString geom = gf.createLineString(metersCoordinates);
    // Divides by the projection's scale factor at the centroid's projected y, turning ground
    // meters into projected units there.
    Geometry buf = BufferOp.bufferOp(geom, meters / WebMercator.getScaleFactor((geom.getCentroid().getCoordinate().y)), 4, BufferParameters.CAP_ROUND);
    // The cast requires the buffer to come back as a single Polygon.
    Polygon poly = (Polygon) buf;
    Coordinate[] outerbufs = poly.getExteriorRing().getCoordinates();
    double[][] bufCoords = new double[outerbufs.length][2];
    for (int i = 0; i < outerbufs.length; i++) {
      CTPoint point = WebMercator.MetersToLatLng(new WMPoint(new double[] {outerbufs[i].x, outerbufs[i].y}));
      bufCoords[i][0] = point.getCoordinates()[0];
      bufCoords[i][1] = point.getCoordinates()[1];
    }
    return new CTPolygon(bufCoords);
  }

  /**
   * Holds this line's points then the given line's, sharing the point arrays; no incremental size
   * is kept.
   */
  public CTLineString append(CTLineString line) {
    double[][] appendCoordinates = line.getCoordinates();
    double[][] coords = new double[this.coordinates.length + appendCoordinates.length][];
    System.arraycopy(this.coordinates, 0, coords, 0, this.coordinates.length);
    System.arraycopy(appendCoordinates, 0, coords, this.coordinates.length, appendCoordinates.length);
    return new CTLineString(coords);
  }

  /**
   * Keeps points from index from onward; from must lie between 0 and the point count.
   */
  public CTLineString slice(int from) {
    double[][] points = new double[this.coordinates.length - from][];
    System.arraycopy(this.coordinates, from, points, 0, points.length);
    return new CTLineString(points);
  }

  /**
   * Used by withMaximumDepth; drops incrementalSize.
   */
  @Override
  protected CTLineString withNewCoordinates(double[][] newCoords) {
    return new CTLineString(newCoords);
  }
}
