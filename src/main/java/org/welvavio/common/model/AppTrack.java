package org.welvavio.common.model;

import javax.persistence.Entity;

/**
 * A track recorded by the app on this device.
 */
@Entity
public class AppTrack extends ActiveTrack {

	public AppTrack() { }
}
