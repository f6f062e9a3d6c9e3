package org.welvavio.mobile.model;

import java.util.List;

/**
 * What the main navigation shows: the open map's title and draft mode, the actions on that map
 * and the navigation menu.
 */
public class MainNavInfo {
	public OpenMapOptions.DraftMode draftMode;
	public String mapTitle;
	public List<AppMenuItem> mapActions;
	public List<AppMenuItem> navigationMenuItems;
}
