/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * A record of a shapefile: its JTS geometry and its .dbf values by field name.
 */
package org.opengis.feature.simple;

import java.util.Map;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.Property;

public class SimpleFeature {
    private final Geometry geometry;
    private final Map<String, Object> values;

    public SimpleFeature(Geometry geometry, Map<String, Object> values) {
        this.geometry = geometry;
        this.values = values;
    }

    /** The geometry; its toString() is its WKT text. */
    public Object getDefaultGeometry() {
        return geometry;
    }

    /** Null for a field the record does not have. */
    public Property getProperty(String name) {
        return values.containsKey(name) ? new Property(values.get(name)) : null;
    }
}
