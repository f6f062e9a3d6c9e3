/*
 * Turns MobileTestModule.localFileProvider into a Dagger Factory. The shared factory from create()
 * holds no state, and every get() produces a fresh provider through the null-checking static
 * method.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.LocalFileProvider;

public final class MobileTestModule_LocalFileProviderFactory implements Factory<LocalFileProvider> {
  @Override
  public LocalFileProvider get() {
    return localFileProvider();
  }

  public static MobileTestModule_LocalFileProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalFileProvider localFileProvider() {
    // The anonymous provider is never null, so this check passes, even though its folder methods
    // return null.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.localFileProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_LocalFileProviderFactory INSTANCE = new MobileTestModule_LocalFileProviderFactory();
  }
}
