package org.welvavio.common.mapobject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.location.LocatorGroupService;
import org.welvavio.location.LocatorService;

/**
 * The map-object service the app uses: it builds one service per map-object class on the DAO and
 * answers the map-wide calls (load, save, delete, dedupe) through them.
 */
public class DownstreamMapObjectService extends MapObjectService<MapObject> {

	@Inject
	public DownstreamMapObjectService(ICommonDAO dao, AccountObjectManager accountObjectManager) {
		this(dao, new LinkedHashMap<String, MapObjectService<?>>());
		for (MapObjectService<?> service : Arrays.<MapObjectService<?>>asList(new FolderService(), new OperationalPeriodService(),
				new MarkerService(), new ShapeService(), new AssignmentService(), new ClueService(), new FieldTrackService(),
				new FieldWaypointService(), new ResourceService(), new AppTrackService(), new LocatorService(), new LocatorGroupService(),
				new CustomLayerService(), new ConfiguredLayerService(), new MapGeoImageService(), new GeoRefService(),
				new MapMediaObjectService())) {
			service.dao = dao;
			service.services = services;
			services.put(service.clazz.getSimpleName(), service);
		}
		wire(services.values(), true);
	}

	/** Answers through services built elsewhere, keyed by class name. */
	DownstreamMapObjectService(ICommonDAO dao, Map<String, MapObjectService<?>> services) {
		super(MapObject.class);
		this.dao = dao;
		this.services = services;
	}

	/**
	 * Removes from receiver every object that sender duplicates, class by class; returns how many.
	 */
	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		int count = 0;
		for (MapObjectService<?> service : family()) {
			count += service.dedupe(receiver, sender);
		}
		return count;
	}
}
