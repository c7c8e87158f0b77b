/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * Only shapefiles are known.
 */
package org.geotools.data;

import java.io.File;

import org.geotools.data.shapefile.ShapefileDataStore;

public class FileDataStoreFinder {

    public static FileDataStore getDataStore(File file) {
        return new ShapefileDataStore(file);
    }
}
