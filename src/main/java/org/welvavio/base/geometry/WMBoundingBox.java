/*
 * Wraps a four-value array of Web Mercator bounds, reading each edge by index and building corner
 * points from pairs of edges.
 */
package org.welvavio.base.geometry;

/**
 * Web Mercator bounds, ordered left, bottom, right, top like CTBoundingBox.
 */
public class WMBoundingBox {
  private final double[] coordinates;

  /**
   * Keeps the given array itself, so later changes by the caller show through every getter.
   */
  public WMBoundingBox(double[] coordinates) {
    this.coordinates = coordinates;
  }

  public double[] getCoordinates() {
    // A copy, so callers cannot alter these bounds through the result.
    return coordinates.clone();
  }

  public double getLeft() {
    return coordinates[0];
  }

  public double getBottom() {
    return coordinates[1];
  }

  public double getRight() {
    return coordinates[2];
  }

  public double getTop() {
    return coordinates[3];
  }

  public WMPoint getSW() {
    // Each corner is [x, y]: here left with bottom.
    return new WMPoint(new double[] {coordinates[0], coordinates[1]});
  }

  public WMPoint getSE() {
    return new WMPoint(new double[] {coordinates[2], coordinates[1]});
  }

  public WMPoint getNW() {
    return new WMPoint(new double[] {coordinates[0], coordinates[3]});
  }
}
