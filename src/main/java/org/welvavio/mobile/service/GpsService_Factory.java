/*
 * Holds nine Providers, one per GpsService dependency. On get() it resolves them in a fixed order
 * and passes the values to newInstance, which calls the GpsService constructor with them in its
 * own parameter order. create and the constructor only store the Providers. newInstance can be
 * used without any Provider when the values are already at hand.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.mapobject.MapObjectService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.NativeLocationAdapter;

/**
 * Dagger factory for GpsService. Each get() builds a new GpsService; the component keeps the
 * single instance.
 */
public final class GpsService_Factory implements Factory<GpsService> {
  private final Provider<NativeLocationAdapter> nativeAdapterProvider;

  /**
   * This is a Provider<MobileSettingsProvider>, not the settings object itself; get() resolves it
   * like the other eight fields.
   */
  private final Provider<MobileSettingsProvider> mobileSettingsProvider;

  private final Provider<APIClientProvider> apiProvider;

  private final Provider<UserTrackService> userTrackServiceProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<MetricReporting> metricReportingProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Stores the Providers without resolving any of them.
   */
  public GpsService_Factory(Provider<NativeLocationAdapter> nativeAdapterProvider,
      Provider<MobileSettingsProvider> mobileSettingsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<MetricReporting> metricReportingProvider,
      Provider<DownstreamEventBus> eventBusProvider, Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.nativeAdapterProvider = nativeAdapterProvider;
    this.mobileSettingsProvider = mobileSettingsProvider;
    this.apiProvider = apiProvider;
    this.userTrackServiceProvider = userTrackServiceProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.metricReportingProvider = metricReportingProvider;
    this.eventBusProvider = eventBusProvider;
    this.daoProvider = daoProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  /**
   * Resolves every Provider on each call, left to right. If one throws, the later ones are not
   * called and no GpsService is built.
   */
  @Override
  public GpsService get() {
    return newInstance(nativeAdapterProvider.get(), mobileSettingsProvider.get(), apiProvider.get(), userTrackServiceProvider.get(), mapObjectServiceProvider.get(), metricReportingProvider.get(), eventBusProvider.get(), daoProvider.get(), logFactoryProvider.get());
  }

  /**
   * Static form of the constructor, taking the Providers in the same order.
   */
  public static GpsService_Factory create(Provider<NativeLocationAdapter> nativeAdapterProvider,
      Provider<MobileSettingsProvider> mobileSettingsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<MetricReporting> metricReportingProvider,
      Provider<DownstreamEventBus> eventBusProvider, Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new GpsService_Factory(nativeAdapterProvider, mobileSettingsProvider, apiProvider, userTrackServiceProvider, mapObjectServiceProvider, metricReportingProvider, eventBusProvider, daoProvider, logFactoryProvider);
  }

  /**
   * Builds GpsService from resolved values. Here apiProvider is an APIClientProvider value and
   * mobileSettingsProvider is a MobileSettingsProvider; neither is a Provider. The nine parameter
   * types all differ, so a call with arguments in another order does not compile.
   */
  public static GpsService newInstance(NativeLocationAdapter nativeAdapter,
      MobileSettingsProvider mobileSettingsProvider, APIClientProvider apiProvider,
      UserTrackService userTrackService, MapObjectService mapObjectService,
      MetricReporting metricReporting, DownstreamEventBus eventBus, SQLiteDAO dao,
      ILogFactory logFactory) {
    return new GpsService(nativeAdapter, mobileSettingsProvider, apiProvider, userTrackService, mapObjectService, metricReporting, eventBus, dao, logFactory);
  }
}
