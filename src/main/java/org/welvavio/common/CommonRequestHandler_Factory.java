/*
 * Builds CommonRequestHandler objects for Dagger. The factory holds one Provider per constructor
 * argument. Each get() asks every provider for a value and hands the nine values to newInstance,
 * which calls the handler's constructor. create wraps a set of providers in a factory, and
 * newInstance can be called directly with objects already built. The factory keeps no instance of
 * its own, so every get() constructs a new handler.
 */
package org.welvavio.common;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.base.mapping.LayerAttributionService;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.mapobject.BackendMediaService;
import org.welvavio.common.mapobject.MapObjectService;

public final class CommonRequestHandler_Factory implements Factory<CommonRequestHandler> {
  /**
   * Each Provider field stands for one constructor parameter of CommonRequestHandler and is read
   * only in get().
   */
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<MapObjectService> mapObjectServiceProvider;

  private final Provider<IconProvider> iconProvider;

  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<AccountObjectManager> accountObjectManagerProvider;

  private final Provider<TileProvider> tileProvider;

  private final Provider<AccountClientJsonSerializer> accountClientJsonSerializerProvider;

  private final Provider<BackendMediaService> backendMediaServiceProvider;

  private final Provider<LayerAttributionService> layerAttributionServiceProvider;

  /**
   * Stores the providers without calling them, so no dependency is built until get() runs.
   */
  public CommonRequestHandler_Factory(Provider<ICommonDAO> daoProvider,
      Provider<MapObjectService> mapObjectServiceProvider, Provider<IconProvider> iconProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<TileProvider> tileProvider,
      Provider<AccountClientJsonSerializer> accountClientJsonSerializerProvider,
      Provider<BackendMediaService> backendMediaServiceProvider,
      Provider<LayerAttributionService> layerAttributionServiceProvider) {
    this.daoProvider = daoProvider;
    this.mapObjectServiceProvider = mapObjectServiceProvider;
    this.iconProvider = iconProvider;
    this.dispatcherProvider = dispatcherProvider;
    this.accountObjectManagerProvider = accountObjectManagerProvider;
    this.tileProvider = tileProvider;
    this.accountClientJsonSerializerProvider = accountClientJsonSerializerProvider;
    this.backendMediaServiceProvider = backendMediaServiceProvider;
    this.layerAttributionServiceProvider = layerAttributionServiceProvider;
  }

  @Override
  public CommonRequestHandler get() {
    // The providers are called in the order of the handler's constructor parameters, from the DAO
    // to the LayerAttributionService. If any of them fails to build its value, the call ends
    // before the handler is constructed, and the values already obtained go nowhere.
    return newInstance(daoProvider.get(), mapObjectServiceProvider.get(), iconProvider.get(),
        dispatcherProvider.get(), accountObjectManagerProvider.get(), tileProvider.get(),
        accountClientJsonSerializerProvider.get(), backendMediaServiceProvider.get(),
        layerAttributionServiceProvider.get());
  }

  /**
   * Returns a new factory over the same nine providers without calling any of them.
   */
  public static CommonRequestHandler_Factory create(Provider<ICommonDAO> daoProvider,
      Provider<MapObjectService> mapObjectServiceProvider, Provider<IconProvider> iconProvider,
      Provider<RequestDispatcher> dispatcherProvider,
      Provider<AccountObjectManager> accountObjectManagerProvider,
      Provider<TileProvider> tileProvider,
      Provider<AccountClientJsonSerializer> accountClientJsonSerializerProvider,
      Provider<BackendMediaService> backendMediaServiceProvider,
      Provider<LayerAttributionService> layerAttributionServiceProvider) {
    return new CommonRequestHandler_Factory(daoProvider, mapObjectServiceProvider, iconProvider,
        dispatcherProvider, accountObjectManagerProvider, tileProvider,
        accountClientJsonSerializerProvider, backendMediaServiceProvider,
        layerAttributionServiceProvider);
  }

  /**
   * The values pass straight through in the same order to CommonRequestHandler's constructor. A
   * new constructor parameter therefore needs a matching field, a constructor argument, a provider
   * call in get(), and a parameter both in create and here.
   */
  public static CommonRequestHandler newInstance(ICommonDAO dao, MapObjectService mapObjectService,
      IconProvider iconProvider, RequestDispatcher dispatcher,
      AccountObjectManager accountObjectManager, TileProvider tileProvider,
      AccountClientJsonSerializer accountClientJsonSerializer,
      BackendMediaService backendMediaService, LayerAttributionService layerAttributionService) {
    return new CommonRequestHandler(dao, mapObjectService, iconProvider, dispatcher,
        accountObjectManager, tileProvider, accountClientJsonSerializer, backendMediaService,
        layerAttributionService);
  }
}
