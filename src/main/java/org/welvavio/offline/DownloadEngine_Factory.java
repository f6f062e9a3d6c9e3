/*
 * Builds a DownloadEngine for dependency injection, asking the log-factory provider for its value
 * on each get call and handing it to the constructor, so each call yields a new engine.
 */
package org.welvavio.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.ILogFactory;

public final class DownloadEngine_Factory implements Factory<DownloadEngine> {
  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Only stores the provider; nothing is resolved until get runs.
   */
  public DownloadEngine_Factory(Provider<ILogFactory> logFactoryProvider) {
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public DownloadEngine get() {
    return newInstance(logFactoryProvider.get());
  }

  public static DownloadEngine_Factory create(Provider<ILogFactory> logFactoryProvider) {
    return new DownloadEngine_Factory(logFactoryProvider);
  }

  public static DownloadEngine newInstance(ILogFactory logFactory) {
    return new DownloadEngine(logFactory);
  }
}
