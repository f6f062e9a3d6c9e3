package org.welvavio.base.geometry;

/**
 * A position in Web Mercator metres, [x, y].
 */
public class WMPoint {
  private final double[] coordinates;

  public WMPoint(double[] coordinates) {
    this.coordinates = coordinates;
  }

  public double[] getCoordinates() {
    return coordinates;
  }

  public double getX() {
    return coordinates[0];
  }

  public double getY() {
    return coordinates[1];
  }
}
