package org.welvavio.common.dispatch;

import java.util.HashMap;
import java.util.Map;

/**
 * A page to render: the template's name ("/map" is map.jsp) and the values it shows.
 */
public class ViewAndModel {
	private final String view;
	private final Map<String, Object> model = new HashMap<>();

	public ViewAndModel(String view) {
		this.view = view;
	}

	public String getView() {
		return view;
	}

	public void put(String name, Object value) {
		model.put(name, value);
	}

	public Map<String, Object> getModel() {
		return model;
	}
}
