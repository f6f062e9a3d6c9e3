/*
 * Wires MobileSettingsProvider into the object graph. create() receives four Providers, and each
 * get() pulls the DAO, metrics, device settings and event bus from them in constructor order
 * before handing them to newInstance().
 */
package org.welvavio.mobile;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.DownstreamEventBus;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Builds MobileSettingsProvider through its injected constructor; every get() asks each Provider
 * again and makes a new MobileSettingsProvider, so sharing comes only from how the Providers are
 * scoped.
 */
public final class MobileSettingsProvider_Factory implements Factory<MobileSettingsProvider> {
  /**
   * Only the Provider is held, so the DAO is not fetched until get().
   */
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  private final Provider<DeviceSettings> deviceSettingsProvider;

  private final Provider<DownstreamEventBus> eventBusProvider;

  public MobileSettingsProvider_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<DeviceSettings> deviceSettingsProvider,
      Provider<DownstreamEventBus> eventBusProvider) {
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
    this.deviceSettingsProvider = deviceSettingsProvider;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public MobileSettingsProvider get() {
    // Any Provider that builds its object lazily does so here, on the first get(), not when the
    // factory is made.
    return newInstance(daoProvider.get(), metricsProvider.get(), deviceSettingsProvider.get(), eventBusProvider.get());
  }

  public static MobileSettingsProvider_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider,
      Provider<DeviceSettings> deviceSettingsProvider,
      Provider<DownstreamEventBus> eventBusProvider) {
    return new MobileSettingsProvider_Factory(daoProvider, metricsProvider, deviceSettingsProvider, eventBusProvider);
  }

  /**
   * Builds the provider straight from ready objects without any Provider; get() also ends here, so
   * the constructor call is in one place.
   */
  public static MobileSettingsProvider newInstance(SQLiteDAO dao,
      MetricReporting metrics,
      DeviceSettings deviceSettings,
      DownstreamEventBus eventBus) {
    return new MobileSettingsProvider(dao, metrics, deviceSettings, eventBus);
  }
}
