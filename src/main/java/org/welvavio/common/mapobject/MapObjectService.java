package org.welvavio.common.mapobject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.base.util.Hash;
import org.welvavio.base.util.Pair;
import org.welvavio.common.admin.MapAuthorization;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dispatch.HandlerStatusException;
import org.welvavio.common.model.BaseMapObject;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Permission;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stores, links and dedupes the map objects of one class. Every concrete service registers itself
 * by class name when built. The services built together (DownstreamMapObjectService's, or the
 * registry for the older ComponentMap wiring) answer the map-wide calls: loadSince, saveAsUser and
 * the rest, through any one of them.
 *
 * Saving needs update permission on the map (12) and deleting needs write permission (16).
 */
public abstract class MapObjectService<T extends MapObject> {

	/** Every concrete service built, by class name; a later one replaces an earlier one. */
	static final Map<String, MapObjectService<?>> registry = new LinkedHashMap<String, MapObjectService<?>>();

	/** Objects per page of loadSincePaginate; a page is longer when objects share its last timestamp. */
	static final int PAGE_SIZE = 1000;

	protected final Class<T> clazz;
	protected ICommonDAO dao;
	/** The classes this one links to; their objects are saved first. */
	protected final Set<Class<? extends MapObject>> dependencies = new LinkedHashSet<Class<? extends MapObject>>();
	/** The services answering the map-wide calls, by class name. */
	Map<String, MapObjectService<?>> services = registry;

	public MapObjectService(Class<T> clazz) {
		this.clazz = clazz;
		if (!Modifier.isAbstract(clazz.getModifiers())) register(this);
	}

	public MapObjectService(Class<T> clazz, ComponentMap map) {
		this(clazz);
		this.dao = map.get(ICommonDAO.class);
	}

	private static void register(MapObjectService<?> service) {
		synchronized (registry) {
			registry.put(service.clazz.getSimpleName(), service);
			wire(registry.values(), false);
		}
	}

	/**
	 * Sets each service's @Autowired fields that take another service of the family (Spring set
	 * them once). With replace false only empty fields are set.
	 */
	static void wire(Collection<MapObjectService<?>> family, boolean replace) {
		for (MapObjectService<?> target : family) {
			for (Class<?> c = target.getClass(); c != MapObjectService.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!field.isAnnotationPresent(Autowired.class)) continue;
					for (MapObjectService<?> candidate : family) {
						if (candidate == target || !field.getType().isInstance(candidate)) continue;
						try {
							field.setAccessible(true);
							if (replace || field.get(target) == null) field.set(target, candidate);
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
		}
	}

	/** The class names of the registered services. */
	public static List<String> getClassNames() {
		synchronized (registry) {
			return new ArrayList<String>(registry.keySet());
		}
	}

	/**
	 * A new, empty object of the named class.
	 */
	public static BaseMapObject create(String className) throws HandlerStatusException {
		MapObjectService<?> service;
		synchronized (registry) {
			service = registry.get(className);
		}
		if (service == null) throw new HandlerStatusException(400, "Unknown object type " + className);
		return service.create();
	}

	/** The display label of the named class's service, or the name when no service has it. */
	public static String getLabel(String className) {
		MapObjectService<?> service;
		synchronized (registry) {
			service = registry.get(className);
		}
		return service != null ? service.getLabel() : className;
	}

	public T create() {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + clazz.getSimpleName(), e);
		}
	}

	/** The server modes (CAL, SAR) that offer this class. */
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}

	public String getLabel() {
		return clazz.getSimpleName() + "s";
	}

	/** The class names this one links to. */
	public String[] getLinkDependencies() {
		return new String[0];
	}

	/** Connects the object to the objects its ids name, before it is saved. */
	public void link(T item) {
	}

	/** Disconnects the object from the objects it is linked to, before it is deleted. */
	public void unlink(T item) {
	}

	public T persist(T item) {
		dao.saveMapObject(item);
		return item;
	}

	/**
	 * Removes from receiver the objects of this class that sender duplicates; returns how many.
	 */
	public int dedupe(ClientState receiver, ClientState sender) {
		return 0;
	}

	/**
	 * Links this class's objects that name parent to it and returns them; they are saved again once
	 * the parent's delete has unlinked them.
	 */
	protected List<T> attach(MapObject parent) {
		return Collections.emptyList();
	}

	/** Saves to the map of the current request (RequestProperties); null without update permission. */
	public T save(T item) {
		String mapId = RequestProperties.getTenant();
		if (mapId == null || RequestProperties.getTenantPermission() < Permission.UPDATE.getLevel()) return null;
		return store(mapId, item);
	}

	/** Deletes from the map of the current request (RequestProperties); null without write permission. */
	public T delete(String id) {
		String mapId = RequestProperties.getTenant();
		if (mapId == null || RequestProperties.getTenantPermission() < Permission.WRITE.getLevel()) return null;
		return remove(mapId, id);
	}

	/**
	 * Saves the object on the map, under a new id when it has none and with the current time as its
	 * timestamp. Null when its id belongs to an object of another map.
	 */
	T store(String mapId, MapObject object) {
		T item = clazz.cast(object);
		if (item.getId() == null) item.setId(Hash.getUUID());
		T existing = dao.getMapObject(clazz, item.getId());
		if (existing != null && !mapId.equals(existing.getTenant())) return null;
		item.setTenant(mapId);
		item.setTimestamp(System.currentTimeMillis());
		link(item);
		return persist(item);
	}

	/**
	 * Deletes the object from the map, leaving a tombstone. The objects linked to it are unlinked
	 * and saved again. Null when the map has no such object.
	 */
	T remove(String mapId, String id) {
		T item = dao.getMapObject(clazz, id);
		if (item == null || !mapId.equals(item.getTenant())) return null;
		List<Pair<MapObjectService<?>, MapObject>> linked = new ArrayList<Pair<MapObjectService<?>, MapObject>>();
		for (MapObjectService<?> service : family()) {
			for (MapObject child : service.attach(item)) linked.add(new Pair<MapObjectService<?>, MapObject>(service, child));
		}
		unlink(item);
		dao.deleteMapObject(item);
		for (Pair<MapObjectService<?>, MapObject> pair : linked) {
			pair.getSecond().setTimestamp(System.currentTimeMillis());
			pair.getFirst().persistObject(pair.getSecond());
		}
		return item;
	}

	private T persistObject(MapObject object) {
		return persist(clazz.cast(object));
	}

	/** The family's services, each after the services of the classes it depends on. */
	List<MapObjectService<?>> family() {
		List<MapObjectService<?>> remaining;
		synchronized (services) {
			remaining = new ArrayList<MapObjectService<?>>(services.values());
		}
		List<MapObjectService<?>> ordered = new ArrayList<MapObjectService<?>>();
		while (!remaining.isEmpty()) {
			boolean moved = false;
			for (Iterator<MapObjectService<?>> it = remaining.iterator(); it.hasNext();) {
				MapObjectService<?> service = it.next();
				boolean waits = false;
				for (MapObjectService<?> other : remaining) {
					if (other != service && service.dependencies.contains(other.clazz)) waits = true;
				}
				if (!waits) {
					ordered.add(service);
					it.remove();
					moved = true;
				}
			}
			if (!moved) {
				ordered.addAll(remaining);
				break;
			}
		}
		return ordered;
	}

	/** The family's service for the class name. */
	public MapObjectService<?> getService(String className) {
		synchronized (services) {
			return services.get(className);
		}
	}

	private MapObjectService<?> service(String className) throws HandlerStatusException {
		MapObjectService<?> service = getService(className);
		if (service == null) throw new HandlerStatusException(400, "Unknown object type " + className);
		return service;
	}

	/**
	 * Ids with their class names. Not generic itself, so that callers holding a raw
	 * MapObjectService still iterate Pairs.
	 */
	public static class IdList extends ArrayList<Pair<String, String>> {
	}

	/** The id and class name of every object on the map. */
	public IdList loadAllIds(String mapId) {
		IdList ids = new IdList();
		for (MapObjectService<?> service : family()) {
			for (String id : service.dao.getMapObjectIds(service.clazz, mapId)) {
				ids.add(new Pair<String, String>(id, service.clazz.getSimpleName()));
			}
		}
		return ids;
	}

	/** The map's objects saved after the time; all of them when since is null. */
	ClientState load(String mapId, Long since) {
		ClientState state = new ClientState();
		for (MapObjectService<?> service : family()) {
			List<? extends MapObject> objects = since == null ? service.dao.getMapObjects(service.clazz, mapId)
					: service.dao.getMapObjectsSince(service.clazz, mapId, since);
			for (MapObject object : objects) state.add(object);
		}
		return state;
	}

	public ClientState loadSince(String mapId, long since) {
		return load(mapId, since);
	}

	/**
	 * The oldest page of the objects saved after the time, and the timestamp to ask from for the
	 * next page (null when this page is the last).
	 */
	public Pair<ClientState, Long> loadSincePaginate(String mapId, long since) {
		ClientState all = load(mapId, since);
		List<MapObject> objects = new ArrayList<MapObject>();
		for (String className : all.getClassNames()) objects.addAll(all.get(className));
		Collections.sort(objects, Comparator.comparing(MapObject::getTimestamp));
		ClientState page = new ClientState();
		Long next = null;
		for (int i = 0; i < objects.size(); i++) {
			MapObject object = objects.get(i);
			if (i >= PAGE_SIZE && !object.getTimestamp().equals(objects.get(i - 1).getTimestamp())) {
				next = objects.get(i - 1).getTimestamp();
				break;
			}
			page.add(object);
		}
		return new Pair<ClientState, Long>(page, next);
	}

	public BaseMapObject getAsUser(MapAuthorization authorization, String type, String id) throws HandlerStatusException {
		MapObjectService<?> service = service(type);
		MapObject object = service.dao.getMapObject(service.clazz, id);
		return object != null && authorization.getMapId().equals(object.getTenant()) ? object : null;
	}

	/**
	 * Saves the object on the authorized map. 403 without update permission; null when its id
	 * belongs to another map.
	 */
	public BaseMapObject saveAsUser(MapAuthorization authorization, String type, BaseMapObject object, String userId) throws HandlerStatusException {
		MapObjectService<?> service = service(type);
		if (authorization.getPermission() < Permission.UPDATE.getLevel()) throw new HandlerStatusException(403, "No permission to change map " + authorization.getMapId());
		return service.store(authorization.getMapId(), (MapObject) object);
	}

	/**
	 * Deletes the object from the authorized map. 403 without write permission; null when the map
	 * has no such object.
	 */
	public BaseMapObject deleteAsUser(MapAuthorization authorization, String type, String id, String userId) throws HandlerStatusException {
		MapObjectService<?> service = service(type);
		if (authorization.getPermission() < Permission.WRITE.getLevel()) throw new HandlerStatusException(403, "No permission to delete from map " + authorization.getMapId());
		return service.remove(authorization.getMapId(), id);
	}

	/**
	 * Saves every object of the state on the authorized map, the objects others link to first.
	 * Nothing is saved without update permission.
	 */
	public void toDBAsUser(MapAuthorization authorization, ClientState state, String userId) {
		if (authorization == null || authorization.getPermission() < Permission.UPDATE.getLevel()) return;
		storeAll(authorization.getMapId(), state, false);
	}

	/**
	 * With purge, folder ids naming no folder of the state are cleared first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void storeAll(String mapId, ClientState state, boolean purge) {
		for (MapObjectService<?> service : family()) {
			List<MapObject> objects = state.get(service.clazz.getSimpleName());
			if (purge && service instanceof GeoMapObjectService) ((GeoMapObjectService) service).purgeDeadReferences(objects, state);
			for (MapObject object : objects) service.store(mapId, object);
		}
	}
}
