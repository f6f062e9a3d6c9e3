/*
 * Holds a box as [left, bottom, right, top], meaning [west lng, south lat, east lng, north lat],
 * built from an array or from south-west and north-east points.
 */
package org.welvavio.base.geometry;

public class CTBoundingBox {
  private double[] coordinates;

  /**
   * Stores the caller's array without copying, and it must have at least four entries.
   */
  public CTBoundingBox(double[] coordinates) {
    this.coordinates = coordinates;
  }

  public CTBoundingBox(CTPoint inSW, CTPoint inNE) {
    this(new double[] {inSW.getLng(), inSW.getLat(), inNE.getLng(), inNE.getLat()});
  }

  public double[] getCoordinates() {
    return coordinates.clone();
  }

  public CTPoint getSW() {
    return new CTPoint(coordinates[0], coordinates[1]);
  }

  public CTPoint getNE() {
    return new CTPoint(coordinates[2], coordinates[3]);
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
}
