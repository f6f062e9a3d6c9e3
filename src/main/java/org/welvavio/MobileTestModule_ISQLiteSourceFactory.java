/*
 * Lets Dagger obtain the ISQLiteSource through a Factory. create() returns one stateless factory,
 * and each get() asks MobileTestModule.iSQLiteSource() again.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ISQLiteSource;

public final class MobileTestModule_ISQLiteSourceFactory implements Factory<ISQLiteSource> {
  @Override
  public ISQLiteSource get() {
    return iSQLiteSource();
  }

  public static MobileTestModule_ISQLiteSourceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ISQLiteSource iSQLiteSource() {
    // If getInMemoryDatabase returns null, this throws NullPointerException instead of handing
    // null to a consumer.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.iSQLiteSource());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_ISQLiteSourceFactory INSTANCE = new MobileTestModule_ISQLiteSourceFactory();
  }
}
