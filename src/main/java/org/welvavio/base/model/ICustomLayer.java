package org.welvavio.base.model;

import org.welvavio.base.mapping.MapSource;

/**
 * A user-defined map layer.
 */
public interface ICustomLayer {
	MapSource asMapSource();
}
