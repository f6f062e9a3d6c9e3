package org.welvavio.mobile.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

/**
 * One row of a menu or picker list: an action with its payload, an icon name (a drawable
 * resource), a text and optional sub text, extra actions shown beside it, or a separator heading.
 * The payload is kept as JSON text taken when the item is made, so a payload object changed
 * afterwards does not change the item.
 */
public class AppMenuItem {
	private String action;
	private String icon;
	private String text;
	private String subText;
	private String payload;
	private List<AppMenuItem> moreActions;
	private boolean separator;
	private boolean enabled = true;
	private Runnable callback;

	private AppMenuItem() {
	}

	public static AppMenuItem createMenuItem(String action, String icon, String text, Object payload) {
		return createMenuItem(action, icon, text, null, payload, null);
	}

	/**
	 * An item without payload, dimmed and not clickable when enabled is false.
	 */
	public static AppMenuItem createMenuItem(String action, String icon, String text, boolean enabled) {
		AppMenuItem item = createMenuItem(action, icon, text, null, null, null);
		item.enabled = enabled;
		return item;
	}

	public static AppMenuItem createMenuItem(String action, String text, Object payload) {
		return createMenuItem(action, null, text, null, payload, null);
	}

	public static AppMenuItem createMenuItem(String action, String icon, String text, Object payload, List<AppMenuItem> moreActions) {
		return createMenuItem(action, icon, text, null, payload, moreActions);
	}

	public static AppMenuItem createMenuItem(String action, String icon, String text, String subText, Object payload, List<AppMenuItem> moreActions) {
		AppMenuItem item = new AppMenuItem();
		item.action = action;
		item.icon = icon;
		item.text = text;
		item.subText = subText;
		item.payload = toJSONText(payload);
		item.moreActions = moreActions;
		return item;
	}

	/**
	 * An item that runs callback when chosen.
	 */
	public static AppMenuItem createMenuItem(String text, Runnable callback) {
		AppMenuItem item = new AppMenuItem();
		item.text = text;
		item.callback = callback;
		return item;
	}

	public static AppMenuItem createSeparator(String text) {
		AppMenuItem item = new AppMenuItem();
		item.text = text;
		item.separator = true;
		item.enabled = false;
		return item;
	}

	/**
	 * A String becomes a quoted JSON string; JSON objects and arrays their text; other values
	 * (maps, numbers) their Gson form; null stays null.
	 */
	private static String toJSONText(Object payload) {
		if (payload == null) return null;
		if (payload instanceof IJSONObject || payload instanceof IJSONArray) return payload.toString();
		return new Gson().toJson(payload);
	}

	/**
	 * The items of a JSON array as written by menuToData.
	 */
	public static List<AppMenuItem> menuFromData(String json) {
		List<AppMenuItem> items = new ArrayList<>();
		IJSONArray data = RuntimeProperties.getJSONProvider().getJSONArray(json);
		for (int i = 0; i < data.size(); i++) {
			IJSONObject o = data.getJSONObject(i);
			AppMenuItem item = new AppMenuItem();
			item.action = o.getString("action");
			item.icon = o.getString("icon");
			item.text = o.getString("text");
			item.subText = o.getString("subText");
			item.payload = o.getString("payload");
			item.separator = o.getBoolean("separator", false);
			item.enabled = o.getBoolean("enabled", true);
			if (o.has("more", true)) item.moreActions = menuFromData(o.getJSONArray("more").toString());
			items.add(item);
		}
		return items;
	}

	/**
	 * The items as JSON text for menuFromData, e.g. as the payload of another item. Callbacks are
	 * not kept.
	 */
	public static String menuToData(List<AppMenuItem> items) {
		IJSONArray data = RuntimeProperties.getJSONProvider().getJSONArray();
		for (AppMenuItem item : items) {
			IJSONObject o = RuntimeProperties.getJSONProvider().getJSONObject();
			o.put("action", item.action);
			o.put("icon", item.icon);
			o.put("text", item.text);
			o.put("subText", item.subText);
			o.put("payload", item.payload);
			o.put("separator", item.separator);
			o.put("enabled", item.enabled);
			if (item.moreActions != null) o.put("more", RuntimeProperties.getJSONProvider().getJSONArray(menuToData(item.moreActions)));
			data.add(o);
		}
		return data.toString();
	}

	public String getAction() {
		return action;
	}

	/** The payload as JSON text, or null. */
	public String getPayload() {
		return payload;
	}

	public String getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}

	public String getSubText() {
		return subText;
	}

	public List<AppMenuItem> getMoreActions() {
		return moreActions;
	}

	public boolean isSeparator() {
		return separator;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Runnable getCallback() {
		return callback;
	}
}
