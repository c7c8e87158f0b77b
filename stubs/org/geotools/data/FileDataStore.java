/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 */
package org.geotools.data;

import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureSource;

public interface FileDataStore {

    SimpleFeatureSource getFeatureSource() throws IOException;

    void dispose();
}
