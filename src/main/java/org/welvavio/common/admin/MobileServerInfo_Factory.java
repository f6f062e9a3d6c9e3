/*
 * Dagger's factory for MobileServerInfo is built from three Providers: the settings source, and
 * the DAO and feature flag service that the DownstreamServerInfo superclass takes. get() resolves
 * them and passes them to newInstance(), which makes the factory's one constructor call. The
 * @Singleton on MobileServerInfo is not applied in this class.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.DownstreamFeatureFlagService;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileSettingsProvider;

/**
 * Builds MobileServerInfo through its injected constructor; every get() asks each Provider again
 * and makes a new MobileServerInfo, so sharing comes only from how the Providers are scoped.
 */
public final class MobileServerInfo_Factory implements Factory<MobileServerInfo> {
  private final Provider<MobileSettingsProvider> settingsProviderProvider;

  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<DownstreamFeatureFlagService> featureFlagServiceProvider;

  public MobileServerInfo_Factory(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamFeatureFlagService> featureFlagServiceProvider) {
    this.settingsProviderProvider = settingsProviderProvider;
    this.daoProvider = daoProvider;
    this.featureFlagServiceProvider = featureFlagServiceProvider;
  }

  @Override
  public MobileServerInfo get() {
    // The order follows MobileServerInfo's constructor: settings first, then the DAO and the
    // feature flag service, which are handed on to the superclass.
    return newInstance(settingsProviderProvider.get(), daoProvider.get(), featureFlagServiceProvider.get());
  }

  public static MobileServerInfo_Factory create(Provider<MobileSettingsProvider> settingsProviderProvider,
      Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamFeatureFlagService> featureFlagServiceProvider) {
    return new MobileServerInfo_Factory(settingsProviderProvider, daoProvider, featureFlagServiceProvider);
  }

  public static MobileServerInfo newInstance(MobileSettingsProvider settingsProvider,
      SQLiteDAO dao,
      DownstreamFeatureFlagService featureFlagService) {
    // Changing MobileServerInfo's constructor means changing this call, get() and create()
    // together.
    return new MobileServerInfo(settingsProvider, dao, featureFlagService);
  }
}
