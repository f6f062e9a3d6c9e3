package org.welvavio.common.admin;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.DownstreamFeatureFlagService_Factory;
import org.welvavio.common.IFeatureFlagService;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.SQLiteDAO;

/**
 * Server info of the app, which also keeps the backend it is linked to and the name it goes by
 * there (settings "upstream_server" and "device_name"). A stored backend is the one in use from
 * the start.
 */
public class DownstreamServerInfo extends ServerInfo {
	static final String UPSTREAM_SERVER_KEY = "upstream_server";
	static final String DEVICE_NAME_KEY = "device_name";

	public DownstreamServerInfo(ICommonDAO dao, IFeatureFlagService featureFlagService) {
		super(dao, featureFlagService);
		String server = dao.getSetting(UPSTREAM_SERVER_KEY);
		if (server != null) RuntimeProperties.setUpstreamServer(server);
	}

	public DownstreamServerInfo(ComponentMap map) {
		this(map.get(ICommonDAO.class), map.has(IFeatureFlagService.class) ? map.get(IFeatureFlagService.class)
				: DownstreamFeatureFlagService_Factory.newInstance((SQLiteDAO) map.get(ICommonDAO.class)));
	}

	/** The name this device was linked under, or null. */
	public String getDeviceName() {
		return dao.getSetting(DEVICE_NAME_KEY);
	}

	/** The name this device was linked under, else the name given. */
	public String getDeviceName(String defaultName) {
		return dao.getSetting(DEVICE_NAME_KEY, defaultName);
	}

	/** Keeps the backend just linked to, and the device's name there, and uses that backend. */
	public void commitUpstream(String server, String deviceName) {
		dao.putSetting(UPSTREAM_SERVER_KEY, server);
		dao.putSetting(DEVICE_NAME_KEY, deviceName);
		RuntimeProperties.setUpstreamServer(server);
	}

	/** Forgets the linked backend; the configured one is used again. */
	public void clearUpstream() {
		dao.putSetting(UPSTREAM_SERVER_KEY, null);
		RuntimeProperties.setUpstreamServer(null);
	}
}
