/*
 * Dagger's factory for MobileRequestHandler holds six Providers, one per constructor argument, and
 * turns them into a handler on demand. create() wires the Providers in. get() resolves them and
 * passes the values to newInstance(), which makes the one constructor call. Callers that already
 * hold the six objects can call newInstance() directly and skip the Providers altogether.
 */
package org.welvavio.common.admin;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.UserDataService;
import org.welvavio.common.dispatch.RequestDispatcher;
import org.welvavio.common.imaging.MobileImageryHandler;
import org.welvavio.mobile.service.GpsService;
import org.welvavio.mobile.service.OpenMapOptionsService;
import org.welvavio.offline.NetworkInformation;

/**
 * Builds MobileRequestHandler through its injected constructor; every get() asks each Provider
 * again and makes a new MobileRequestHandler, so sharing comes only from how the Providers are
 * scoped.
 */
public final class MobileRequestHandler_Factory implements Factory<MobileRequestHandler> {
  /**
   * The Providers are only stored here. Nothing is resolved until get() runs, so building the
   * factory creates none of the handler's dependencies.
   */
  private final Provider<RequestDispatcher> dispatcherProvider;

  private final Provider<MobileImageryHandler> imageryHandlerProvider;

  private final Provider<UserDataService> userDataServiceProvider;

  private final Provider<OpenMapOptionsService> openMapOptionsServiceProvider;

  private final Provider<GpsService> gpsServiceProvider;

  private final Provider<NetworkInformation> networkProvider;

  public MobileRequestHandler_Factory(Provider<RequestDispatcher> dispatcherProvider,
      Provider<MobileImageryHandler> imageryHandlerProvider,
      Provider<UserDataService> userDataServiceProvider,
      Provider<OpenMapOptionsService> openMapOptionsServiceProvider,
      Provider<GpsService> gpsServiceProvider,
      Provider<NetworkInformation> networkProvider) {
    this.dispatcherProvider = dispatcherProvider;
    this.imageryHandlerProvider = imageryHandlerProvider;
    this.userDataServiceProvider = userDataServiceProvider;
    this.openMapOptionsServiceProvider = openMapOptionsServiceProvider;
    this.gpsServiceProvider = gpsServiceProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public MobileRequestHandler get() {
    // The values are passed in newInstance()'s parameter order. All six types differ, so a swapped
    // argument fails to compile rather than silently mixing up services.
    return newInstance(dispatcherProvider.get(), imageryHandlerProvider.get(), userDataServiceProvider.get(), openMapOptionsServiceProvider.get(), gpsServiceProvider.get(), networkProvider.get());
  }

  public static MobileRequestHandler_Factory create(Provider<RequestDispatcher> dispatcherProvider,
      Provider<MobileImageryHandler> imageryHandlerProvider,
      Provider<UserDataService> userDataServiceProvider,
      Provider<OpenMapOptionsService> openMapOptionsServiceProvider,
      Provider<GpsService> gpsServiceProvider,
      Provider<NetworkInformation> networkProvider) {
    // Each call builds a new factory. The factories of argument-less classes hand out one shared
    // instance instead.
    return new MobileRequestHandler_Factory(dispatcherProvider, imageryHandlerProvider, userDataServiceProvider, openMapOptionsServiceProvider, gpsServiceProvider, networkProvider);
  }

  public static MobileRequestHandler newInstance(RequestDispatcher dispatcher,
      MobileImageryHandler imageryHandler,
      UserDataService userDataService,
      OpenMapOptionsService openMapOptionsService,
      GpsService gpsService,
      NetworkInformation network) {
    // This is the factory's single constructor call. A change to MobileRequestHandler's parameters
    // needs this line, get(), create() and the fields changed together.
    return new MobileRequestHandler(dispatcher, imageryHandler, userDataService, openMapOptionsService, gpsService, network);
  }
}
