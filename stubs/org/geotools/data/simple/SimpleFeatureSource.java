/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 */
package org.geotools.data.simple;

public class SimpleFeatureSource {
    private final SimpleFeatureCollection features;

    public SimpleFeatureSource(SimpleFeatureCollection features) {
        this.features = features;
    }

    public SimpleFeatureCollection getFeatures() {
        return features;
    }
}
