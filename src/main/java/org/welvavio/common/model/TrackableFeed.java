package org.welvavio.common.model;

import javax.persistence.Entity;

/**
 * A location feed an account receives from an outside service.
 */
@Entity
public class TrackableFeed extends AccountObject {

	public TrackableFeed() { }
}
