package org.welvavio.base.model;

import org.welvavio.base.json.IGeoJSONSerializable;

/**
 * The geometry of a map object, read from and written to a GeoJSON geometry.
 */
public abstract class GeometryObject implements IGeoJSONSerializable {
}
