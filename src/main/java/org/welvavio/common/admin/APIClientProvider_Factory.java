/*
 * Builds APIClientProvider objects for the dagger.internal.Factory contract. The constructor, or
 * the equivalent static create, stores thirteen Providers. Each get() pulls a value from twelve of
 * them and hands those values to newInstance, which calls the APIClientProvider constructor. The
 * CollaborativeMapService dependency is passed on as its Provider, so get() never calls that
 * provider's get(). Whether a dependency is new or shared on each call depends on the Providers
 * supplied, not on this class.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.util.EventDispatcher;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.mapobject.DownstreamBackendMediaService;
import org.welvavio.common.mapobject.DownstreamMapObjectService;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamSettingsProvider;
import org.welvavio.offline.NetworkInformation;

public final class APIClientProvider_Factory implements Factory<APIClientProvider> {
  private final Provider<SQLiteDAO> daoProvider;

  private final Provider<DownstreamMapObjectService> mapObjectServiceProvider;

  private final Provider<AccountObjectManager> accountObjectManagerProvider;

  private final Provider<DownstreamAdminService> adminServiceProvider;

  /**
   * Kept unresolved: both get() and newInstance forward this Provider object itself rather than a
   * CollaborativeMapService.
   */
  private final Provider<CollaborativeMapService> collaborativeMapServiceProvider;

  private final Provider<UserTrackService> userTrackServiceProvider;

  private final Provider<MaxZoomTreeProvider> maxZoomTreeProvider;

  /**
   * The wildcard accepts a provider of any DownstreamServerInfo subtype; its value is only used as
   * a DownstreamServerInfo.
   */
  private final Provider<? extends DownstreamServerInfo> downstreamServerInfoProvider;

  private final Provider<DownstreamBackendMediaService> backendMediaServiceProvider;

  private final Provider<DownstreamSettingsProvider> settingsProvider;

  private final Provider<NetworkInformation> networkProvider;

  private final Provider<EventDispatcher> eventDispatcherProvider;

  private final Provider<ILogFactory> logFactoryProvider;

  /**
   * Parameters come in the same order that newInstance and the APIClientProvider constructor
   * expect. Nothing is checked here, so a null provider only fails with a NullPointerException
   * when get() reaches it.
   */
  public APIClientProvider_Factory(Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamMapObjectService> mapObjectServiceProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<DownstreamAdminService> adminServiceProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider,
      Provider<? extends DownstreamServerInfo> downstreamServerInfoProvider,
      Provider<DownstreamBackendMediaService> backendMediaServiceProvider,
      Provider<DownstreamSettingsProvider> settingsProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<EventDispatcher> eventDispatcherProvider,
      Provider<ILogFactory> logFactoryProvider) {
    this.daoProvider = daoProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.accountObjectManagerProvider = accountObjectManagerProvider;
    this.adminServiceProvider = adminServiceProvider;
    this.collaborativeMapServiceProvider = collaborativeMapServiceProvider;
    this.userTrackServiceProvider = userTrackServiceProvider;
    this.maxZoomTreeProvider = maxZoomTreeProvider;
    this.downstreamServerInfoProvider = downstreamServerInfoProvider;
    this.backendMediaServiceProvider = backendMediaServiceProvider;
    this.settingsProvider = settingsProvider;
    this.networkProvider = networkProvider;
    this.eventDispatcherProvider = eventDispatcherProvider;
    this.logFactoryProvider = logFactoryProvider;
  }

  @Override
  public APIClientProvider get() {
    // Java evaluates the arguments left to right, so the providers are queried in this order. If
    // one throws, the later ones are not called and no APIClientProvider is built. The
    // collaborative map provider is not queried at all.
    return newInstance(daoProvider.get(), mapObjectServiceProvider.get(),
        accountObjectManagerProvider.get(), adminServiceProvider.get(), 
	collaborativeMapServiceProvider, userTrackServiceProvider.get(),
        maxZoomTreeProvider.get(), downstreamServerInfoProvider.get(),
        backendMediaServiceProvider.get(), settingsProvider.get(), networkProvider.get(),
        eventDispatcherProvider.get(), logFactoryProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the same thirteen providers in the same order.
   */
  public static APIClientProvider_Factory create(Provider<SQLiteDAO> daoProvider,
      Provider<DownstreamMapObjectService> mapObjectServiceProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<DownstreamAdminService> adminServiceProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<MaxZoomTreeProvider> maxZoomTreeProvider,
      Provider<? extends DownstreamServerInfo> downstreamServerInfoProvider,
      Provider<DownstreamBackendMediaService> backendMediaServiceProvider,
      Provider<DownstreamSettingsProvider> settingsProvider,
      Provider<NetworkInformation> networkProvider,
      Provider<EventDispatcher> eventDispatcherProvider,
      Provider<ILogFactory> logFactoryProvider) {
    return new APIClientProvider_Factory(daoProvider, mapObjectServiceProvider,
        accountObjectManagerProvider, adminServiceProvider, 
	collaborativeMapServiceProvider, userTrackServiceProvider, maxZoomTreeProvider,
        downstreamServerInfoProvider, backendMediaServiceProvider, settingsProvider, 
	networkProvider, eventDispatcherProvider, logFactoryProvider);
  }

  /**
   * Builds an APIClientProvider from already resolved values, with no Providers involved apart
   * from the collaborative map one, which the constructor itself takes as a Provider.
   */
  public static APIClientProvider newInstance(SQLiteDAO dao,
      DownstreamMapObjectService mapObjectService, AccountObjectManager accountObjectManager,
      DownstreamAdminService adminService, Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      UserTrackService userTrackService, MaxZoomTreeProvider maxZoomTreeProvider,
      DownstreamServerInfo serverInfo, DownstreamBackendMediaService backendMediaService,
      DownstreamSettingsProvider settingsProvider, NetworkInformation networkInfo,
      EventDispatcher eventDispatcher, ILogFactory logFactory) {
    return new APIClientProvider(dao, mapObjectService, accountObjectManager, adminService,
        collaborativeMapServiceProvider, userTrackService, maxZoomTreeProvider, serverInfo,
	backendMediaService, settingsProvider, networkInfo, eventDispatcher, logFactory);
  }
}
