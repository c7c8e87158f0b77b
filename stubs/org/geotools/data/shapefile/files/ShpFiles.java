/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * Names the files of one shapefile by the path of any of them.
 */
package org.geotools.data.shapefile.files;

import java.io.File;

public class ShpFiles {
    private final File file;

    public ShpFiles(File file) {
        this.file = file;
    }

    /** The file of this shapefile with the given extension, such as "dbf". */
    public File get(String extension) {
        String path = file.getPath();
        int dot = path.lastIndexOf('.');
        return new File((dot < 0 ? path : path.substring(0, dot)) + "." + extension);
    }
}
