/*
 * Dagger's factory for ServerInfo takes Providers for the common DAO and the feature flag service.
 * get() resolves both on every call and builds a new ServerInfo through newInstance(), the
 * factory's only constructor call.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.IFeatureFlagService;
import org.welvavio.common.dao.ICommonDAO;

public final class ServerInfo_Factory implements Factory<ServerInfo> {
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<IFeatureFlagService> featureFlagServiceProvider;

  public ServerInfo_Factory(Provider<ICommonDAO> daoProvider,
      Provider<IFeatureFlagService> featureFlagServiceProvider) {
    this.daoProvider = daoProvider;
    this.featureFlagServiceProvider = featureFlagServiceProvider;
  }

  @Override
  public ServerInfo get() {
    // The DAO comes first and the feature flag service second, matching ServerInfo's constructor.
    return newInstance(daoProvider.get(), featureFlagServiceProvider.get());
  }

  public static ServerInfo_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<IFeatureFlagService> featureFlagServiceProvider) {
    return new ServerInfo_Factory(daoProvider, featureFlagServiceProvider);
  }

  public static ServerInfo newInstance(ICommonDAO dao, IFeatureFlagService featureFlagService) {
    return new ServerInfo(dao, featureFlagService);
  }
}
