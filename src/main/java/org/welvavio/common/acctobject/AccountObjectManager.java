package org.welvavio.common.acctobject;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dao.UpdatedCache;
import org.welvavio.common.model.AccountObject;
import org.welvavio.compatibility.ComponentMap;

/**
 * Finds the service for each kind of account object.
 */
@Singleton
public class AccountObjectManager {

	/**
	 * The services the manager hands out. The store and the cache come with the graph's binding of
	 * this class; the services hold the store themselves.
	 */
	public static class Dependencies {
		final List<AccountObjectService<?, ?>> services;

		@Inject
		public Dependencies(ICommonDAO dao, UpdatedCache updatedCache, UserLayerService userLayerService,
				CollaborativeMapService collaborativeMapService, IconService iconService, PDFLinkService pdfLinkService,
				ShortLinkService shortLinkService, TrackableDeviceService trackableDeviceService,
				TrackableFeedService trackableFeedService, TrackableAccessUrlService trackableAccessUrlService,
				UserCredentialService userCredentialService, UserGeoImageService userGeoImageService,
				UserTrackService userTrackService, UserFolderService userFolderService) {
			this.services = Arrays.asList(userLayerService, collaborativeMapService, iconService, pdfLinkService,
					shortLinkService, trackableDeviceService, trackableFeedService, trackableAccessUrlService,
					userCredentialService, userGeoImageService, userTrackService, userFolderService);
		}
	}

	private final Dependencies dependencies;
	private final ComponentMap components;

	@Inject
	public AccountObjectManager(Dependencies dependencies) {
		this.dependencies = dependencies;
		this.components = null;
	}

	/**
	 * The services are looked up in the map when asked for, as they are added to it after the
	 * manager (MiniServer.prepComponentMap).
	 */
	public AccountObjectManager(ComponentMap components) {
		this.dependencies = null;
		this.components = components;
	}

	/**
	 * @param type the object class's simple name, as in the /acct/{aid}/{type} routes
	 * @return its service, or null for a type no service handles
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public AccountObjectService<AccountObject, AccountObject> getService(String type) {
		for (AccountObjectService<?, ?> service : getServices()) {
			if (service != null && service.getType().getSimpleName().equals(type)) return (AccountObjectService) service;
		}
		return null;
	}

	private List<AccountObjectService<?, ?>> getServices() {
		if (dependencies != null) return dependencies.services;
		return Arrays.asList(components.get(UserLayerService.class), components.get(CollaborativeMapService.class),
				components.get(IconService.class), components.get(PDFLinkService.class), components.get(ShortLinkService.class),
				components.get(TrackableDeviceService.class), components.get(TrackableFeedService.class),
				components.get(TrackableAccessUrlService.class), components.get(UserCredentialService.class),
				components.get(UserGeoImageService.class), components.get(UserTrackService.class),
				components.get(UserFolderService.class));
	}
}
