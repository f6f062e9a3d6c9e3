package org.welvavio.common.model;

import org.welvavio.compatibility.IJSONObject;

/**
 * An entry of an account's folder tree: a folder, map, bookmark, track, map sheet, icon, layer or
 * PDF.
 */
public interface FolderItem {

	/**
	 * The kind of a folder item, with its singular display name.
	 */
	enum Type {
		VirtualFolder, UserFolder, CollaborativeMap, MapRel, GeoImage, UserTrack, UserLayer, Icon, PDFLink;

		/**
		 * VirtualFolder has no display name and gives null.
		 */
		public String getTypeTitle() {
			switch (this) {
				case UserFolder:
					return "Folder";
				case CollaborativeMap:
					return "Map";
				case MapRel:
					return "Bookmark";
				case GeoImage:
					return "Map Sheet";
				case UserTrack:
					return "Track";
				case UserLayer:
					return "Layer";
				case Icon:
					return "Icon";
				case PDFLink:
					return "PDF";
				default:
					return null;
			}
		}
	}

	String getId();

	String getFolderId();

	String getTitle();

	AccountObject.State getState();

	String getAccountId();

	long getTimestamp();

	long getUpdated();

	IJSONObject toJSONProperties();
}
