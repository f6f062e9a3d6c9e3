/*
 * Carries either a result or the IOException that stopped it, so get() can rethrow the failure
 * later; the no-argument form yields null.
 */
package org.welvavio.base;

import java.io.IOException;

public class IOExceptionable<T> {
  private T value;
  private IOException exception;

  public IOExceptionable(T in) {
    this.value = in;
    this.exception = null;
  }

  public IOExceptionable() {
    value = null;
    exception = null;
  }

  public IOExceptionable(IOException exception) {
    value = null;
    this.exception = exception;
  }

  public T get() throws IOException {
    if (exception != null) throw exception;
    return value;
  }
}
