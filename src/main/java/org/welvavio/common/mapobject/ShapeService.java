/*
 * Handles lines and polygons kept in folders for the CAL and SAR modes. dedupe matches them by
 * label prefix and then compares their ways point by point.
 */
package org.welvavio.common.mapobject;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.MapObject;
import org.welvavio.common.model.Shape;
import org.welvavio.compatibility.ComponentMap;
import org.springframework.stereotype.Component;

@Component
public class ShapeService extends GeoMapObjectService<Shape> {

	public ShapeService() {
		super(Shape.class);
	}
	
	public ShapeService(ComponentMap map) {
		super(Shape.class, map);
	}

	@Override
	public String[] getModes() {
		return new String[] { "CAL", "SAR" };
	}
	
	@Override
	public int dedupe(ClientState receiver, ClientState sender) {
		List<MapObject> duplicates = new ArrayList<MapObject>();
		for (MapObject o : sender.get("Shape")) {
			Shape thisOne = (Shape) o;
			for (MapObject otherObj : receiver.get("Shape")) {
				Shape otherOne = (Shape) otherObj;
				if ((thisOne.getLabel() == null || otherOne.getLabel() == null) || thisOne.getLabel().toUpperCase().startsWith(otherOne.getLabel().toUpperCase())) {
					// areDuplicates closes an unclosed polygon before comparing, and any pair of
					// points more than 5 apart by distanceFrom rules the shapes out.
					if (areDuplicates(thisOne.getWay(), otherOne.getWay()) && (!duplicates.contains(otherOne))) {
						duplicates.add(otherOne);
					}
				}
			}
		}
		// The returned count is the number of receiver shapes removed, not the number of sender
		// shapes that matched.
		receiver.remove("Shape", duplicates);
		return duplicates.size();
	}

	@Override
	public String getLabel() {
		return "Lines and Polygons";
	}

}
