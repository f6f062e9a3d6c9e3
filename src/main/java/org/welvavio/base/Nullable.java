/*
 * Wraps a possibly-null value in a holder; create() is a shorthand constructor.
 */
package org.welvavio.base;

public class Nullable<T> {
  private final T value;

  public Nullable(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public static <T> Nullable<T> create(T value) {
    return new Nullable<T>(value);
  }
}
