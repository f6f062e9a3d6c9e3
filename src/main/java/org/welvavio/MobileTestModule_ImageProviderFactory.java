/*
 * Wraps MobileTestModule.imageProvider in a Factory. The static method does the work, and get()
 * and create() only route to it or to the shared holder instance.
 */
package org.welvavio;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.welvavio.compatibility.ImageProvider;

public final class MobileTestModule_ImageProviderFactory implements Factory<ImageProvider> {
  @Override
  public ImageProvider get() {
    return imageProvider();
  }

  public static MobileTestModule_ImageProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ImageProvider imageProvider() {
    // Only the provider object is checked for null. The images its methods return are null and
    // pass through unchecked.
    return Preconditions.checkNotNullFromProvides(MobileTestModule.imageProvider());
  }

  private static final class InstanceHolder {
    private static final MobileTestModule_ImageProviderFactory INSTANCE = new MobileTestModule_ImageProviderFactory();
  }
}
