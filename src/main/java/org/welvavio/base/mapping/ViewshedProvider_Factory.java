/*
 * Builds ViewshedProvider instances for dagger. Each call to get pulls a fresh ImageProvider from
 * the held Provider and passes it to a new ViewshedProvider.
 */
package org.welvavio.base.mapping;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ImageProvider;

public final class ViewshedProvider_Factory implements Factory<ViewshedProvider> {
  private final Provider<ImageProvider> imageProvider;

  public ViewshedProvider_Factory(Provider<ImageProvider> imageProvider) {
    this.imageProvider = imageProvider;
  }

  @Override
  public ViewshedProvider get() {
    // A new ViewshedProvider is created on every call.
    return newInstance(imageProvider.get());
  }

  public static ViewshedProvider_Factory create(Provider<ImageProvider> imageProvider) {
    return new ViewshedProvider_Factory(imageProvider);
  }

  public static ViewshedProvider newInstance(ImageProvider imageProvider) {
    return new ViewshedProvider(imageProvider);
  }
}
