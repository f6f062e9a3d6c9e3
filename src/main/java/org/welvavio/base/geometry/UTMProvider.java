package org.welvavio.base.geometry;

public class UTMProvider {

  /**
   * Easting and northing of a point in the given UTM zone, through Geometry.LatLonToUTMXY.
   */
  public static double[] computeUTMXY(CTPoint point, int zone, Datum datum) {
    return Geometry.LatLonToUTMXY(Math.toRadians(point.getLat()), Math.toRadians(point.getLng()), zone, datum);
  }
}
