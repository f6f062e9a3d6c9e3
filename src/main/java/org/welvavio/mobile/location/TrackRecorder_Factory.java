/*
 * Dagger factory that builds TrackRecorder instances from five providers, one for each constructor
 * dependency. get asks each provider for a value in constructor argument order and passes them to
 * newInstance, which calls the TrackRecorder constructor directly. create is the static entry
 * point for building the factory itself.
 */
package org.welvavio.mobile.location;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

public final class TrackRecorder_Factory implements Factory<TrackRecorder> {
  /**
   * Providers are stored without being resolved, so dependencies are fetched on each get call
   * rather than when the factory is built.
   */
  private final Provider<MetricReporting> metricsProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<UserTrackService> userServiceProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  public TrackRecorder_Factory(Provider<MetricReporting> metricsProvider,
      Provider<SQLiteDAO> daoProvider, Provider<MapObjectService> mapObjectServiceProvider,
      Provider<UserTrackService> userServiceProvider, Provider<ILogFactory> logFactoryProvider) {
    this.metricsProvider = metricsProvider;
    this.daoProvider = daoProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.userServiceProvider = userServiceProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public TrackRecorder get() {
    // Every call asks each provider again, so whether instances are shared between recorders
    // depends on how each provider scopes its value.
    return newInstance(metricsProvider.get(), daoProvider.get(), mapObjectServiceProvider.get(), userServiceProvider.get(), logFactoryProvider.get());
  }

  public static TrackRecorder_Factory create(Provider<MetricReporting> metricsProvider,
      Provider<SQLiteDAO> daoProvider, Provider<MapObjectService> mapObjectServiceProvider,
      Provider<UserTrackService> userServiceProvider, Provider<ILogFactory> logFactoryProvider) {
    return new TrackRecorder_Factory(metricsProvider, daoProvider, mapObjectServiceProvider, userServiceProvider, logFactoryProvider);
  }

  /**
   * Builds a TrackRecorder from dependencies that are already resolved, without going through the
   * providers.
   */
  public static TrackRecorder newInstance(MetricReporting metrics, SQLiteDAO dao,
      MapObjectService mapObjectService, UserTrackService userService, ILogFactory logFactory) {
    return new TrackRecorder(metrics, dao, mapObjectService, userService, logFactory);
  }
}
