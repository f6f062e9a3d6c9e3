/*
 * Builds AccountObjectManager.Dependencies objects for Dagger from fourteen providers: the DAO,
 * the UpdatedCache and twelve account object services. get() resolves all of them in
 * constructor-parameter order and passes them to newInstance. The Dependencies constructor keeps
 * only the twelve services, as a list whose order is the search order of
 * AccountObjectManager.getService. A new Dependencies is made on every get().
 */
package org.welvavio.common.acctobject;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dao.UpdatedCache;

public final class AccountObjectManager_Dependencies_Factory implements Factory<AccountObjectManager.Dependencies> {
  /**
   * The DAO and the UpdatedCache are resolved and passed on each get(). The Dependencies
   * constructor does not store them, yet resolving them still builds whatever those bindings
   * build.
   */
  private final Provider<ICommonDAO> daoProvider;

  private final Provider<UpdatedCache> updatedCacheProvider;

  /**
   * The twelve service providers that follow each feed one element of the Dependencies services
   * list. Each service must be an AccountObjectService, since the list is typed that way.
   */
  private final Provider<UserLayerService> userLayerServiceProvider;

  private final Provider<CollaborativeMapService> collaborativeMapServiceProvider;

  private final Provider<IconService> iconServiceProvider;

  private final Provider<PDFLinkService> pdfLinkServiceProvider;

  private final Provider<ShortLinkService> shortLinkServiceProvider;

  private final Provider<TrackableDeviceService> trackableDeviceServiceProvider;

  private final Provider<TrackableFeedService> trackableFeedServiceProvider;

  private final Provider<TrackableAccessUrlService> trackableAccessUrlServiceProvider;

  private final Provider<UserCredentialService> userCredentialServiceProvider;

  private final Provider<UserGeoImageService> userGeoImageServiceProvider;

  private final Provider<UserTrackService> userTrackServiceProvider;

  private final Provider<UserFolderService> userFolderServiceProvider;

  /**
   * Only stores the fourteen providers. No service is built until get() runs.
   */
  public AccountObjectManager_Dependencies_Factory(
      Provider<ICommonDAO> daoProvider,
      Provider<UpdatedCache> updatedCacheProvider,
      Provider<UserLayerService> userLayerServiceProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<IconService> iconServiceProvider,
      Provider<PDFLinkService> pdfLinkServiceProvider,
      Provider<ShortLinkService> shortLinkServiceProvider,
      Provider<TrackableDeviceService> trackableDeviceServiceProvider,
      Provider<TrackableFeedService> trackableFeedServiceProvider,
      Provider<TrackableAccessUrlService> trackableAccessUrlServiceProvider,
      Provider<UserCredentialService> userCredentialServiceProvider,
      Provider<UserGeoImageService> userGeoImageServiceProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<UserFolderService> userFolderServiceProvider) {
    this.daoProvider = daoProvider;
    this.updatedCacheProvider = updatedCacheProvider;
    this.userLayerServiceProvider = userLayerServiceProvider;
    this.collaborativeMapServiceProvider = collaborativeMapServiceProvider;
    this.iconServiceProvider = iconServiceProvider;
    this.pdfLinkServiceProvider = pdfLinkServiceProvider;
    this.shortLinkServiceProvider = shortLinkServiceProvider;
    this.trackableDeviceServiceProvider = trackableDeviceServiceProvider;
    this.trackableFeedServiceProvider = trackableFeedServiceProvider;
    this.trackableAccessUrlServiceProvider = trackableAccessUrlServiceProvider;
    this.userCredentialServiceProvider = userCredentialServiceProvider;
    this.userGeoImageServiceProvider = userGeoImageServiceProvider;
    this.userTrackServiceProvider = userTrackServiceProvider;
    this.userFolderServiceProvider = userFolderServiceProvider;
  }

  @Override
  public AccountObjectManager.Dependencies get() {
    // The services are resolved in the listed order, and the Dependencies constructor builds its
    // list in that same order. getService scans the list from the front and returns the first
    // service whose type's simple name matches. If two services reported the same simple name,
    // only the earlier one, say UserLayerService ahead of UserFolderService, could ever be
    // returned.
    return newInstance(
        daoProvider.get(),
        updatedCacheProvider.get(),
        userLayerServiceProvider.get(),
        collaborativeMapServiceProvider.get(),
        iconServiceProvider.get(),
        pdfLinkServiceProvider.get(),
        shortLinkServiceProvider.get(),
        trackableDeviceServiceProvider.get(),
        trackableFeedServiceProvider.get(),
        trackableAccessUrlServiceProvider.get(),
        userCredentialServiceProvider.get(),
        userGeoImageServiceProvider.get(),
        userTrackServiceProvider.get(),
        userFolderServiceProvider.get());
  }

  /**
   * Returns a new factory over the given providers without resolving any of them.
   */
  public static AccountObjectManager_Dependencies_Factory create(
      Provider<ICommonDAO> daoProvider,
      Provider<UpdatedCache> updatedCacheProvider,
      Provider<UserLayerService> userLayerServiceProvider,
      Provider<CollaborativeMapService> collaborativeMapServiceProvider,
      Provider<IconService> iconServiceProvider,
      Provider<PDFLinkService> pdfLinkServiceProvider,
      Provider<ShortLinkService> shortLinkServiceProvider,
      Provider<TrackableDeviceService> trackableDeviceServiceProvider,
      Provider<TrackableFeedService> trackableFeedServiceProvider,
      Provider<TrackableAccessUrlService> trackableAccessUrlServiceProvider,
      Provider<UserCredentialService> userCredentialServiceProvider,
      Provider<UserGeoImageService> userGeoImageServiceProvider,
      Provider<UserTrackService> userTrackServiceProvider,
      Provider<UserFolderService> userFolderServiceProvider) {
    return new AccountObjectManager_Dependencies_Factory(
        daoProvider,
        updatedCacheProvider,
        userLayerServiceProvider,
        collaborativeMapServiceProvider,
        iconServiceProvider,
        pdfLinkServiceProvider,
        shortLinkServiceProvider,
        trackableDeviceServiceProvider,
        trackableFeedServiceProvider,
        trackableAccessUrlServiceProvider,
        userCredentialServiceProvider,
        userGeoImageServiceProvider,
        userTrackServiceProvider,
        userFolderServiceProvider);
  }

  /**
   * Takes the objects already built and passes them unchanged to the Dependencies constructor. The
   * argument order must follow that constructor: the DAO and cache first, then the twelve
   * services.
   */
  public static AccountObjectManager.Dependencies newInstance(
      ICommonDAO dao,
      UpdatedCache updatedCache,
      UserLayerService userLayerService,
      CollaborativeMapService collaborativeMapService,
      IconService iconService,
      PDFLinkService pdfLinkService,
      ShortLinkService shortLinkService,
      TrackableDeviceService trackableDeviceService,
      TrackableFeedService trackableFeedService,
      TrackableAccessUrlService trackableAccessUrlService,
      UserCredentialService userCredentialService,
      UserGeoImageService userGeoImageService,
      UserTrackService userTrackService,
      UserFolderService userFolderService) {
    // The services list is built with Arrays.asList, so it has a fixed size of twelve. A new
    // service type needs a constructor parameter in Dependencies, an entry in its list, and a
    // provider here. It also needs an entry in the ComponentMap branch of getServices.
    return new AccountObjectManager.Dependencies(dao, updatedCache, userLayerService, collaborativeMapService, iconService, pdfLinkService, shortLinkService, trackableDeviceService, trackableFeedService, trackableAccessUrlService, userCredentialService, userGeoImageService, userTrackService, userFolderService);
  }
}
