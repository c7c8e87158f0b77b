/*
 * Stand-in: the BuildingRoom city object type, which the served citygson 1.1.4 does not have.
 * Written for this project from its callers; it registers itself under the name "BuildingRoom"
 * so that it is written with that type.
 */
package org.citygml4j.cityjson.feature;

import org.citygml4j.cityjson.CityJSONRegistry;
import org.citygml4j.cityjson.extension.ExtensionException;
import org.citygml4j.cityjson.geometry.GeometryTypeName;

public class BuildingRoomType extends AbstractCityObjectType {

	static {
		try {
			CityJSONRegistry.getInstance().registerCityObject("BuildingRoom", BuildingRoomType.class);
		} catch (ExtensionException e) {
			throw new IllegalStateException(e);
		}
	}

	public BuildingRoomType() {
	}

	public BuildingRoomType(String gmlId) {
		super(gmlId);
	}

	@Override
	public Attributes newAttributes() {
		return newAttributes(new Attributes());
	}

	@Override
	public boolean isValidGeometryType(GeometryTypeName type) {
		return true;
	}
}
