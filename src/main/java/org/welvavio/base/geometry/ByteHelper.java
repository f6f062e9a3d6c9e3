/*
 * Converts ints and doubles to and from big-endian bytes, which is ByteBuffer's default order, as
 * 4- and 8-byte arrays.
 */
package org.welvavio.base.geometry;

import java.nio.ByteBuffer;

/**
 * Big-endian numbers for WKB.
 */
public class ByteHelper {

  public static byte[] intToBytes(int value) {
    return ByteBuffer.allocate(4).putInt(value).array();
  }

  public static byte[] doubleToBytes(double value) {
    return ByteBuffer.allocate(8).putDouble(value).array();
  }

  /**
   * Needs 4 bytes from offset on; fewer throws IndexOutOfBoundsException.
   */
  public static int bytesToInt(byte[] bytes, int offset) {
    return ByteBuffer.wrap(bytes, offset, 4).getInt();
  }

  public static double bytesToDouble(byte[] bytes, int offset) {
    return ByteBuffer.wrap(bytes, offset, 8).getDouble();
  }
}
