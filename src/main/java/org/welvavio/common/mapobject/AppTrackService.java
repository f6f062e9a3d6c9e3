/*
 * Spring-managed service for AppTrack objects, available in both CAL and SAR modes.
 */
package org.welvavio.common.mapobject;

import org.welvavio.common.model.AppTrack;
import org.welvavio.common.model.ClientState;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class AppTrackService extends ActiveTrackService<AppTrack> {

	public AppTrackService() {
		super(AppTrack.class);
	}

	public AppTrackService(ComponentMap map) {
		super(AppTrack.class, map);
	}

	@Override
	public int dedupe(ClientState baseline, ClientState delta) {
		return 0;
	}
}
