package org.welvavio.common.model;

import javax.persistence.Entity;

/**
 * A URL through which an account's tracked locations can be viewed.
 */
@Entity
public class TrackableAccessUrl extends AccountObject {

	public TrackableAccessUrl() { }
}
