/*
 * A folder item that exists only in the folder tree, used for the account root and for the folder
 * of each item type. It reports a fixed state of SYNCED, no account, zero times and empty JSON
 * properties.
 */
package org.welvavio.common.folder;

import lombok.Getter;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.FolderItem;
import org.welvavio.compatibility.IJSONObject;

@Getter
public class VirtualFolder implements FolderItem {

  private final String id;

  /**
   * Always null, so the item reports no parent folder.
   */
  private final String folderId = null;

  private final String title;

  public VirtualFolder(String id, String title) {
    this.id = id;
    this.title = title;
  }

  @Override
  public AccountObject.State getState() {
    return AccountObject.State.SYNCED;
  }

  @Override
  public String getAccountId() {
    return null;
  }

  @Override
  public long getTimestamp() {
    return 0L;
  }

  @Override
  public long getUpdated() {
    return 0;
  }

  @Override
  public IJSONObject toJSONProperties() {
    return RuntimeProperties.getJSONProvider().getJSONObject();
  }
}
