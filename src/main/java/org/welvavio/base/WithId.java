/*
 * Pairs a value with a string id in immutable public fields.
 */
package org.welvavio.base;

public class WithId<T> {
  public final String id;
  public final T value;

  public WithId(String id, T value) {
    this.id = id;
    this.value = value;
  }
}
