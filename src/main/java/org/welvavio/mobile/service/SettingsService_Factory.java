/*
 * Supplies SettingsService to the injection graph from eight Providers: settings, network
 * information, API client, tile cache, GPS service, DAO, event bus and metrics. A factory from
 * create or the constructor builds through get(), and the static newInstance builds from values
 * already in hand. GpsService also comes through a Provider, so each get() requests a GpsService
 * as well.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.NetworkInformation;

/**
 * Builds SettingsService through its injected constructor; every get() asks each Provider again
 * and makes a new SettingsService, so sharing comes only from how the Providers are scoped.
 */
public final class SettingsService_Factory implements Factory<SettingsService> {
  private final Provider<MobileSettingsProvider> settingsProviderProvider;

  private final Provider<NetworkInformation> networkProvider;

  private final Provider<APIClientProvider> apiProvider;

  private final Provider<LocalTileProvider> tileProviderProvider;

  /**
   * SettingsService keeps the GpsService it is given, so which instance it holds depends on how
   * this Provider is scoped.
   */
  private final Provider<GpsService> gpsServiceProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  private final Provider<MetricReporting> metricsProvider;

  /**
   * Parameters are in SettingsService's constructor order, where DAO and metrics are not next to
   * each other: metrics comes last, after the event bus.
   */
  public SettingsService_Factory(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<LocalTileProvider> tileProviderProvider,
      Provider<GpsService> gpsServiceProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<MetricReporting> metricsProvider) {
    this.settingsProviderProvider = settingsProviderProvider;
    this.networkProvider = networkProvider;
    this.apiProvider = apiProvider;
    this.tileProviderProvider = tileProviderProvider;
    this.gpsServiceProvider = gpsServiceProvider;
    this.daoProvider = daoProvider;
    this.eventBusProvider = eventBusProvider;
    this.metricsProvider = metricsProvider;
  }

  @Override
  public SettingsService get() {
    // Each Provider is called once, left to right in constructor order, and the results go
    // straight to newInstance; a constructor change means updating this call, create and
    // newInstance together.
    return newInstance(settingsProviderProvider.get(), networkProvider.get(), apiProvider.get(), tileProviderProvider.get(), gpsServiceProvider.get(), daoProvider.get(), eventBusProvider.get(), metricsProvider.get());
  }

  public static SettingsService_Factory create(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<LocalTileProvider> tileProviderProvider,
      Provider<GpsService> gpsServiceProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<MetricReporting> metricsProvider) {
    return new SettingsService_Factory(settingsProviderProvider, networkProvider, apiProvider, tileProviderProvider, gpsServiceProvider, daoProvider, eventBusProvider, metricsProvider);
  }

  /**
   * Calls no Provider; it only forwards the eight values to the constructor.
   */
  public static SettingsService newInstance(MobileSettingsProvider settingsProvider,
      NetworkInformation network,
      APIClientProvider api,
      LocalTileProvider tileProvider,
      GpsService gpsService,
      SQLiteDAO dao,
      DownstreamEventBus eventBus,
      MetricReporting metrics) {
    return new SettingsService(settingsProvider, network, api, tileProvider, gpsService, dao, eventBus, metrics);
  }
}
