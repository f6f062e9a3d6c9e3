/*
 * Builds a LocalMediaProvider for dependency injection, resolving the file and log-factory
 * providers on each get call, so each call yields a new instance.
 */
package org.welvavio.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.LocalFileProvider;

public final class LocalMediaProvider_Factory implements Factory<LocalMediaProvider> {
  private final Provider<LocalFileProvider> fileProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public LocalMediaProvider_Factory(Provider<LocalFileProvider> fileProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.fileProvider = fileProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public LocalMediaProvider get() {
    return newInstance(fileProvider.get(), logFactoryProvider.get());
  }

  public static LocalMediaProvider_Factory create(Provider<LocalFileProvider> fileProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new LocalMediaProvider_Factory(fileProvider, logFactoryProvider);
  }

  public static LocalMediaProvider newInstance(LocalFileProvider fileProvider, ILogFactory logFactory) {
    // The constructor accepts a null log factory, falling back to the static LogFactory logger,
    // and getFile accepts a null file provider by using a folder under java.io.tmpdir.
    return new LocalMediaProvider(fileProvider, logFactory);
  }
}
