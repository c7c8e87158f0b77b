/*
 * Holds one template's LOD variants in insertion order, which is the order in which they are
 * written and indexed.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.TriangleMesh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeometryTemplates {
    List<LodTemplate> lodTemplates = new ArrayList<LodTemplate>();

    public List<LodTemplate> getLodTemplates() {
        return lodTemplates;
    }

    /**
     * This public entry loads the mesh from an OBJ file; the mesh overload is package-private.
     */
    public void addLodTemplates(Number lod, File objFile) throws IOException {
        lodTemplates.add(new LodTemplate(lod,objFile));
    }

    void addLodTemplates(Number lod, TriangleMesh tm) throws IOException {
        lodTemplates.add(new LodTemplate(lod,tm));
    }
}
