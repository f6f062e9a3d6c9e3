package org.welvavio.base.geometry;

/**
 * Spherical Web Mercator (EPSG:3857) on 256-pixel tiles. Tile and pixel rows count from the
 * south (TMS) unless a method says Google; GoogleY converts between the two.
 */
public class WebMercator {
  public static final int TILE_SIZE = 256;
  private static final double RADIUS = 6378137;
  private static final double ORIGIN_SHIFT = Math.PI * RADIUS;
  private static final double INITIAL_RESOLUTION = 2 * Math.PI * RADIUS / TILE_SIZE;
  /**
   * Rounding slack, so that a value computed to be whole (from a float resolution, too) is not
   * pushed to the next integer.
   */
  private static final double EPSILON = 1e-4;

  /** Converts a row between TMS and Google numbering, in either direction. */
  public static int GoogleY(int y, int zoom) {
    return (1 << zoom) - 1 - y;
  }

  /** The latitude of the centre of a Google row. */
  public static float GoogleTileCenterLat(int zoom, int googleY) {
    double n = Math.PI * (1 - 2 * (googleY + 0.5) / (1 << zoom));
    return (float) Math.toDegrees(Math.atan(Math.sinh(n)));
  }

  /** @return {x, y} in metres */
  public static double[] LatLngToMeters(double lat, double lng) {
    double x = lng * ORIGIN_SHIFT / 180.0;
    double y = Math.log(Math.tan((90 + lat) * Math.PI / 360.0)) * RADIUS;
    return new double[] {x, y};
  }

  public static WMPoint LatLngToMeters(CTPoint point) {
    return new WMPoint(LatLngToMeters(point.getLat(), point.getLng()));
  }

  /** @return {lat, lng} in degrees */
  public static double[] MetersToLatLng(double x, double y) {
    double lng = x / ORIGIN_SHIFT * 180.0;
    double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2.0);
    return new double[] {lat, lng};
  }

  public static CTPoint MetersToLatLng(WMPoint point) {
    double[] latLng = MetersToLatLng(point.getX(), point.getY());
    return new CTPoint(latLng[1], latLng[0]);
  }

  /** Metres per pixel at the equator at a zoom. */
  public static double Resolution(int zoom) {
    return INITIAL_RESOLUTION / Math.pow(2, zoom);
  }

  /** Metres per pixel on the ground at the equator, where a zoom's tiles are nominally made for. */
  public static double NominalResolutionForZoom(int zoom) {
    return Resolution(zoom);
  }

  /** The highest zoom whose resolution is still at least the given metres per pixel (0 at least). */
  public static int Zoom(double resolution) {
    for (int zoom = 0; zoom < 30; zoom++) {
      if (resolution > Resolution(zoom) + EPSILON) return Math.max(0, zoom - 1);
    }
    return 29;
  }

  /** @return TMS pixel {px, py} at the zoom */
  public static double[] MetersToPixels(WMPoint point, int zoom) {
    double resolution = Resolution(zoom);
    return new double[] {(point.getX() + ORIGIN_SHIFT) / resolution, (point.getY() + ORIGIN_SHIFT) / resolution};
  }

  /** @return metres {x, y} of a TMS pixel position */
  public static double[] PixelsToMeters(double px, double py, int zoom) {
    double resolution = Resolution(zoom);
    return new double[] {px * resolution - ORIGIN_SHIFT, py * resolution - ORIGIN_SHIFT};
  }

  public static WMPoint PixelsToMeters(int px, int py, int zoom) {
    return new WMPoint(PixelsToMeters((double) px, (double) py, zoom));
  }

  /** @return the TMS tile {x, y} holding the point */
  public static int[] LatLngToTile(CTPoint point, int zoom) {
    double[] pixels = MetersToPixels(LatLngToMeters(point), zoom);
    return new int[] {(int) Math.ceil(pixels[0] / TILE_SIZE) - 1, (int) Math.ceil(pixels[1] / TILE_SIZE) - 1};
  }

  /** The bounds in metres of a TMS tile. */
  public static WMBoundingBox TileBounds(int tx, int ty, int zoom) {
    double[] min = PixelsToMeters((double) tx * TILE_SIZE, (double) ty * TILE_SIZE, zoom);
    double[] max = PixelsToMeters((double) (tx + 1) * TILE_SIZE, (double) (ty + 1) * TILE_SIZE, zoom);
    return new WMBoundingBox(new double[] {min[0], min[1], max[0], max[1]});
  }

  /** The bounds in degrees of a TMS tile. */
  public static CTBoundingBox TileLLBounds(int tx, int ty, int zoom) {
    WMBoundingBox bounds = TileBounds(tx, ty, zoom);
    double[] sw = MetersToLatLng(bounds.getLeft(), bounds.getBottom());
    double[] ne = MetersToLatLng(bounds.getRight(), bounds.getTop());
    return new CTBoundingBox(new double[] {sw[1], sw[0], ne[1], ne[0]});
  }

  /**
   * Ground metres per Web Mercator metre at a northing: the cosine of its latitude.
   */
  public static double getScaleFactor(double y) {
    return 1 / Math.cosh(y / RADIUS);
  }

  /**
   * The zoom whose ground resolution at the latitude is the given metres per pixel, rounded up.
   */
  public static Integer getZoomForResolutionAndLatitude(float resolution, double lat) {
    double zoom = Math.log(INITIAL_RESOLUTION * Math.cos(Math.toRadians(lat)) / resolution) / Math.log(2);
    return (int) Math.ceil(zoom - EPSILON);
  }

  /**
   * The zoom whose nominal (equator) resolution is what the given zoom shows on the ground at the
   * latitude, rounded down: the inverse of getZoomForResolutionAndLatitude.
   */
  public static int getNominalZoomForLatitude(int zoom, float lat) {
    return (int) Math.floor(zoom - Math.log(Math.cos(Math.toRadians(lat))) / Math.log(2) + EPSILON);
  }

  /** A tile column or row taken around the world, into 0 .. 2^zoom - 1. */
  public static int wrapTileIndex(int index, int zoom) {
    int count = 1 << zoom;
    return ((index % count) + count) % count;
  }
}
