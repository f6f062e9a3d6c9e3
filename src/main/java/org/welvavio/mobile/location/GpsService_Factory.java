/*
 * Builds GpsService objects for the dependency graph. The factory holds ten providers, and get()
 * resolves nine of them on every call. It passes the TrackRecorder provider on unresolved,
 * together with the resolved values, to newInstance, which calls the GpsService constructor.
 * create and the constructor only store providers, so nothing is resolved until get() runs.
 */
package org.welvavio.mobile.location;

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
import org.welvavio.mobile.service.GpsService;

/**
 * Each call to get() builds a new GpsService. Whether its dependencies are shared between services
 * depends on how each provider is scoped.
 */
public final class GpsService_Factory implements Factory<GpsService> {
  /**
   * Resolved once per get() into the NativeLocationAdapter that becomes the service's first
   * constructor argument.
   */
  private final Provider<NativeLocationAdapter> nativeAdapterProvider;

  /**
   * Handed to newInstance as the Provider itself rather than a resolved TrackRecorder, so get()
   * never asks it for an instance.
   */
  private final Provider<TrackRecorder> trackRecorderProvider;

  private final Provider<MobileSettingsProvider> mobileSettingsProvider;

  private final Provider<APIClientProvider> apiProvider;

  private final Provider<UserTrackService> userTrackServiceProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<MetricReporting> metricReportingProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Only stores the providers and calls none of them, so no dependency is created until get() is
   * called.
   */
  public GpsService_Factory(
      Provider<NativeLocationAdapter> nativeAdapterProvider,
      Provider<TrackRecorder> trackRecorderProvider,
      Provider<MobileSettingsProvider> mobileSettingsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<MetricReporting> metricReportingProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.nativeAdapterProvider = nativeAdapterProvider;
    this.trackRecorderProvider = trackRecorderProvider;
    this.mobileSettingsProvider = mobileSettingsProvider;
    this.apiProvider = apiProvider;
    this.userTrackServiceProvider = userTrackServiceProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.metricReportingProvider = metricReportingProvider;
    this.eventBusProvider = eventBusProvider;
    this.daoProvider = daoProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public GpsService get() {
    // The arguments follow newInstance's parameter order exactly, so reordering either one changes
    // which value lands in which parameter.
    return newInstance(
        nativeAdapterProvider.get(),
        trackRecorderProvider,
        mobileSettingsProvider.get(),
        apiProvider.get(),
        userTrackServiceProvider.get(),
        mapObjectServiceProvider.get(),
        metricReportingProvider.get(),
        eventBusProvider.get(),
        daoProvider.get(),
        logFactoryProvider.get());
  }

  /**
   * Static entry point for building the factory. It stores the same ten providers as the
   * constructor.
   */
  public static GpsService_Factory create(
      Provider<NativeLocationAdapter> nativeAdapterProvider,
      Provider<TrackRecorder> trackRecorderProvider,
      Provider<MobileSettingsProvider> mobileSettingsProvider,
      Provider<APIClientProvider> apiProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MapObjectService> mapObjectServiceProvider,
      Provider<MetricReporting> metricReportingProvider,
      Provider<DownstreamEventBus> eventBusProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new GpsService_Factory(
        nativeAdapterProvider,
        trackRecorderProvider,
        mobileSettingsProvider,
        apiProvider,
        userTrackServiceProvider,
        mapObjectServiceProvider,
        metricReportingProvider,
        eventBusProvider,
        daoProvider,
        logFactoryProvider);
  }

  /**
   * Lets a caller build a GpsService from values it has already resolved, without going through
   * providers.
   */
  public static GpsService newInstance(
      NativeLocationAdapter nativeAdapter,
      Provider<TrackRecorder> trackRecorderProvider,
      MobileSettingsProvider mobileSettingsProvider,
      APIClientProvider apiProvider,
      UserTrackService userTrackService,
      MapObjectService mapObjectService,
      MetricReporting metricReporting,
      DownstreamEventBus eventBus,
      SQLiteDAO dao,
      ILogFactory logFactory) {
    // The argument order must match the GpsService constructor's parameter order.
    return new GpsService(
        nativeAdapter,
        mobileSettingsProvider,
        apiProvider,
        userTrackService,
        mapObjectService,
        metricReporting,
        eventBus,
        dao,
        logFactory);
  }
}
