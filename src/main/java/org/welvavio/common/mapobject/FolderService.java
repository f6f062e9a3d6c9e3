/*
 * Handles folder map objects with no linking or dedupe logic of its own and declares that folders
 * apply in the CAL and SAR modes.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.Folder;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class FolderService extends MapObjectService<Folder> {

	public FolderService() {
		super(Folder.class);
	}

	public FolderService(ComponentMap map) {
		super(Folder.class, map);
	}
	
	@Override
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}

}
