package org.welvavio.base.mapping;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;

/**
 * A configured map layer that can be downloaded for offline use: the setting
 * welvavio.map.background.ALIAS.offline is true. Its max-zoom tree is named by
 * welvavio.map.background.ALIAS.zoomtree as "alias" or "alias/cfg".
 */
public class OfflineMapSource {
	private final MapSource source;
	private final String zoomTreeAlias;
	private final String zoomTreeCfg;

	private OfflineMapSource(MapSource source, String zoomTree) {
		this.source = source;
		int slash = zoomTree == null ? -1 : zoomTree.indexOf('/');
		this.zoomTreeAlias = slash < 0 ? zoomTree : zoomTree.substring(0, slash);
		this.zoomTreeCfg = slash < 0 ? null : zoomTree.substring(slash + 1);
	}

	/**
	 * @return the offline form of the layer, or null when it is unknown or not for offline use
	 */
	public static OfflineMapSource getOfflineMapSourceForAlias(String alias) {
		MapSource source = RuntimeProperties.getMapSourceByAlias(alias);
		String key = "welvavio.map.background." + alias;
		if (source == null || !Boolean.parseBoolean(RuntimeProperties.getProperty(key + ".offline"))) return null;
		return new OfflineMapSource(source, RuntimeProperties.getProperty(key + ".zoomtree"));
	}

	public String getZoomTreeAlias() {
		return zoomTreeAlias;
	}

	public String getZoomTreeCfg() {
		return zoomTreeCfg;
	}

	/**
	 * The layers a client can download, as their JSON properties.
	 */
	public static IJSONArray downstreamOfflineLayers() {
		IJSONArray layers = RuntimeProperties.getJSONProvider().getJSONArray();
		for (MapSource source : RuntimeProperties.getMapSources()) {
			OfflineMapSource offline = getOfflineMapSourceForAlias(source.getAlias());
			if (offline != null) layers.add(offline.source.toJSONProperties());
		}
		return layers;
	}
}
