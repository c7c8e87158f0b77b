/*
 * Pairs a LOD value with the triangle mesh used for that level, either given directly or read from
 * an OBJ file.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class LodTemplate {
    private Number lod;
    private TriangleMesh triangleMesh;

    /**
     * Keeps the first non-null mesh that has vertices, in the read map's iteration order; if none
     * qualifies, triangleMesh stays null.
     */
    public LodTemplate(Number lod, File objFile) throws IOException {
        this.lod=lod;
        Map<String, TriangleMesh> tmMap=ObjUtils.readTriFromObjFile(objFile);
        for (TriangleMesh tm :tmMap.values()){
            if (tm==null||!tm.hasVertices()){
                continue;
            }else{
                triangleMesh=tm;
                break;
            }
        }
    }
    LodTemplate(Number lod, TriangleMesh triangleMesh) {
        this.lod=lod;
        this.triangleMesh = triangleMesh;
    }

    public Number getLod() {
        return lod;
    }

    public void setLod(Number lod) {
        this.lod = lod;
    }

    /**
     * Package-private; the template writer reads it.
     */
    TriangleMesh getTriangleMesh() {
        return triangleMesh;
    }
}
