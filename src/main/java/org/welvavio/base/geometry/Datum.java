package org.welvavio.base.geometry;

/**
 * An ellipsoid by its semi-major (a) and semi-minor (b) axes in metres.
 */
public class Datum {
  public static final Datum WGS84 = new Datum(6378137.0, 6356752.314245);

  public final double a;
  public final double b;

  public Datum(double a, double b) {
    this.a = a;
    this.b = b;
  }
}
