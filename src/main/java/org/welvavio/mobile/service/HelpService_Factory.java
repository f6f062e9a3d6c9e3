/*
 * Supplies HelpService to the injection graph from three Providers. A factory made by create or
 * the constructor builds through get(), and the static newInstance builds from values the caller
 * already holds.
 */
package org.welvavio.mobile.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * Builds HelpService through its injected constructor; every get() asks each Provider again and
 * makes a new HelpService, so sharing comes only from how the Providers are scoped.
 */
public final class HelpService_Factory implements Factory<HelpService> {
  /**
   * Each of these Providers is called only in get(), once per built service.
   */
  private final Provider<MobileSettingsProvider> settingsProviderProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<MetricReporting> metricsProvider;

  public HelpService_Factory(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider) {
    this.settingsProviderProvider = settingsProviderProvider;
    this.daoProvider = daoProvider;
    this.metricsProvider = metricsProvider;
  }

  @Override
  public HelpService get() {
    // Arguments follow HelpService's constructor order (settings provider, DAO, metrics), so a
    // change to that constructor means changing this call and newInstance together.
    return newInstance(settingsProviderProvider.get(), daoProvider.get(), metricsProvider.get());
  }

  public static HelpService_Factory create(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<MetricReporting> metricsProvider) {
    return new HelpService_Factory(settingsProviderProvider, daoProvider, metricsProvider);
  }

  /**
   * Calls no Provider; the caller supplies ready values.
   */
  public static HelpService newInstance(MobileSettingsProvider settingsProvider,
      SQLiteDAO dao,
      MetricReporting metrics) {
    return new HelpService(settingsProvider, dao, metrics);
  }
}
