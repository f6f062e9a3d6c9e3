/*
 * Supplies DownstreamBackendMediaService for dependency injection. get pulls one value from each
 * of the four providers, in the constructor's order (dao, statsd, image provider, local media
 * provider), and hands them to newInstance. create only wraps the providers in a factory. The
 * factory holds no service itself and builds a new one on every get.
 */
package org.welvavio.common.mapobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.LocalMediaProvider;

public final class DownstreamBackendMediaService_Factory implements Factory<DownstreamBackendMediaService> {
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<IStatsd> statsdProvider;

  private final Provider<ImageProvider> imageProvider;

  private final Provider<LocalMediaProvider> localMediaProvider;

  public DownstreamBackendMediaService_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<IStatsd> statsdProvider, Provider<ImageProvider> imageProvider,
      Provider<LocalMediaProvider> localMediaProvider) {
    this.daoProvider = daoProvider;
    this.statsdProvider = statsdProvider;
    this.imageProvider = imageProvider;
    this.localMediaProvider = localMediaProvider;
  }

  @Override
  public DownstreamBackendMediaService get() {
    // Providers are read on each call, not when the factory is made, so every service gets the
    // dependencies current at that moment.
    return newInstance(daoProvider.get(), statsdProvider.get(), imageProvider.get(), localMediaProvider.get());
  }

  public static DownstreamBackendMediaService_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<IStatsd> statsdProvider, Provider<ImageProvider> imageProvider,
      Provider<LocalMediaProvider> localMediaProvider) {
    return new DownstreamBackendMediaService_Factory(daoProvider, statsdProvider, imageProvider, localMediaProvider);
  }

  public static DownstreamBackendMediaService newInstance(SQLiteDAO dao, IStatsd statsd,
      ImageProvider imageProvider, LocalMediaProvider localMediaProvider) {
    return new DownstreamBackendMediaService(dao, statsd, imageProvider, localMediaProvider);
  }
}
