package org.welvavio.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.base.json.GeoJsonUtil;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * A set of map objects grouped by class name, read from and written to a GeoJSON
 * FeatureCollection. Each feature names its class in properties.class.
 */
public class ClientState {

	private final Map<String, List<MapObject>> objects = new LinkedHashMap<String, List<MapObject>>();

	public ClientState() { }

	/**
	 * Reads every feature of a FeatureCollection. A feature without a class is a Marker when its
	 * geometry is a Point and a Shape otherwise; features of unknown classes are skipped.
	 */
	public ClientState(IJSONObject geojson) {
		IJSONArray features = geojson != null ? geojson.getJSONArray("features") : null;
		if (features == null) return;
		for (int i = 0; i < features.size(); i++) {
			IJSONObject feature = features.getJSONObject(i);
			if (feature == null) continue;
			IJSONObject properties = feature.getJSONObject("properties");
			String className = properties != null ? properties.getString("class") : null;
			if (className == null) {
				IJSONObject geometry = feature.getJSONObject("geometry");
				if (geometry == null) continue;
				className = "Point".equals(geometry.getString("type")) ? "Marker" : "Shape";
			}
			MapObject object = newMapObject(className);
			if (object == null) continue;
			object.fromGeoJSON(feature);
			add(object);
		}
	}

	private static MapObject newMapObject(String className) {
		if (className.indexOf('.') >= 0) return null;
		try {
			Class<?> cls = Class.forName(MapObject.class.getPackage().getName() + "." + className);
			if (!MapObject.class.isAssignableFrom(cls) || java.lang.reflect.Modifier.isAbstract(cls.getModifiers())) return null;
			return (MapObject) cls.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * The live list of objects of one class (by simple name), empty if there are none.
	 */
	public List<MapObject> get(String className) {
		List<MapObject> list = objects.get(className);
		if (list == null) {
			list = new ArrayList<MapObject>();
			objects.put(className, list);
		}
		return list;
	}

	public Set<String> getClassNames() {
		return objects.keySet();
	}

	public void add(MapObject object) {
		get(object.getClass().getSimpleName()).add(object);
	}

	public void addAll(ClientState other) {
		for (String className : other.objects.keySet()) {
			get(className).addAll(other.objects.get(className));
		}
	}

	/**
	 * Removes exactly the given instances.
	 */
	public void remove(String className, List<MapObject> toRemove) {
		List<MapObject> list = objects.get(className);
		if (list == null) return;
		for (MapObject o : toRemove) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == o) {
					list.remove(i);
					break;
				}
			}
		}
	}

	public IJSONObject toGeoJSON() {
		return toGeoJSON(null);
	}

	/**
	 * since is handed to each object's toGeoJSON.
	 */
	public IJSONObject toGeoJSON(Long since) {
		IJSONArray features = RuntimeProperties.getJSONProvider().getJSONArray();
		for (List<MapObject> list : objects.values()) {
			for (MapObject o : list) {
				features.add(o.toGeoJSON(since));
			}
		}
		return GeoJsonUtil.featuresToCollection(features);
	}
}
