package org.welvavio.common.model;

import javax.persistence.Entity;

/**
 * A folder of an account's tree; its folderId names the parent folder, null for the root.
 */
@Entity
public class UserFolder extends AccountObject implements FolderItem {

	public UserFolder() { }
}
