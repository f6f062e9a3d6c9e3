/*
 * Supplies AndroidSQLiteSource to Dagger. Each get call takes a Context from the held provider and
 * constructs a new source, which opens or creates the database file at once.
 */
package org.welvavio.compatibility;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidSQLiteSource_Factory implements Factory<AndroidSQLiteSource> {
  private final Provider<Context> contextProvider;

  public AndroidSQLiteSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidSQLiteSource get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidSQLiteSource_Factory create(Provider<Context> contextProvider) {
    return new AndroidSQLiteSource_Factory(contextProvider);
  }

  /**
   * Static, so code holding a Context can build the source without a Provider.
   */
  public static AndroidSQLiteSource newInstance(Context context) {
    return new AndroidSQLiteSource(context);
  }
}
