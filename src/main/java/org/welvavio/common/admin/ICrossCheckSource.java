/*
 * Contract for a local source that answers cross-checks for an item type and id.
 */
package org.welvavio.common.admin;

import org.welvavio.compatibility.IJSONObject;

public interface ICrossCheckSource {

	public IJSONObject crosscheck(String type, String id);

}
