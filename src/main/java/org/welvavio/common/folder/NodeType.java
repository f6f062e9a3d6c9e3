/*
 * Lists the kinds of entry a node in the folder tree can hold, each with a singular display title.
 */
package org.welvavio.common.folder;

public enum NodeType {
  VirtualFolder, UserFolder, CollaborativeMap, MapRel, UserGeoImage, UserTrack, UserLayer, Icon, PDFLink;

  /**
   * VirtualFolder has no case and yields null; every other type returns a singular title such as
   * "Map Sheet".
   */
  public String getTypeTitle() {
    String title = null;
    switch (this) {
      case CollaborativeMap:
        title = "Map";
        break;
      case MapRel:
        title = "Bookmark";
        break;
      case UserTrack:
        title = "Track";
        break;
      case UserGeoImage:
        title = "Map Sheet";
        break;
      case UserFolder:
        title = "Folder";
        break;
      case UserLayer:
        title = "Layer";
        break;
      case Icon:
        title = "Icon";
        break;
      case PDFLink:
        title = "PDF";
    }
    return title;
  }
}
