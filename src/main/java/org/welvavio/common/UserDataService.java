package org.welvavio.common;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserData;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;

/**
 * Keeps a browser's preferences (UserData) as a generic object: in the app there is one record,
 * "app"; a browser gets a record of its own, named by its _ssid cookie.
 */
@Singleton
public class UserDataService {
	public static final String COOKIE = "_ssid";

	private final ICommonDAO dao;

	@Inject
	public UserDataService(ICommonDAO dao) {
		this.dao = dao;
	}

	public UserDataService(ComponentMap map) {
		this(map.get(ICommonDAO.class));
	}

	public UserData getOrCreate(HttpServletResponse response) {
		String id = "app";
		if (!RuntimeProperties.isApp()) {
			id = RequestProperties.getSSID();
			if (id == null) {
				id = UUID.randomUUID().toString();
				response.addCookie(new Cookie(COOKIE, id));
			}
		}
		UserData data = dao.getGenericObject(UserData.class, id);
		if (data == null) {
			data = new UserData();
			data.setId(id);
			dao.saveGenericObject(data);
		}
		return data;
	}
}
