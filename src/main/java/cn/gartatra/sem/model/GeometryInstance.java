/*
 * Places one geometry template, referenced by id, with a transform matrix, an optional per-LOD
 * matrix map and a location. The class only holds these values and applies none of them.
 */
package cn.gartatra.sem.model;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * GeometryInstance： matrix4d 默认是单位矩阵
 */
public class GeometryInstance extends AbstractGeometry {
    private int templateId ;
    private Matrix4d matrix4d;
    /**
     * Kept separate from matrix4d; setLodMatrix4d adds or replaces one entry per LOD key.
     */
    private Map<Number,Matrix4d> lodMatrix4dMap=new HashMap<>();
    private Vector3d location;//注意生成geometryInstance 是形状不变的 (凸包，范围，中心点坐标不变)，当前的templates和matrix 是基于当前location而定的。
    /**
     * A null matrix or location is replaced here with the identity or the origin, but the setters
     * store whatever they receive, including null.
     */
    GeometryInstance(int templateId, Matrix4d matrix4d, Vector3d location){
        if (matrix4d==null){
            matrix4d=new Matrix4d();
        }
        if (location==null){
            location=new Vector3d();
        }
        this.templateId=templateId;
        this.matrix4d=matrix4d;
        this.location=location;
    }


    /**
     * Returns the live map, not a copy.
     */
    public Map<Number, Matrix4d> getLodMatrix4dMap() {
        return lodMatrix4dMap;
    }

    public void setLodMatrix4dMap(Map<Number, Matrix4d> lodMatrix4dMap) {
        this.lodMatrix4dMap = lodMatrix4dMap;
    }

    public void setLodMatrix4d(Number lod,Matrix4d matrix4d) {
        this.lodMatrix4dMap.put(lod,matrix4d);
    }

    public Matrix4d getMatrix4d() {
        return matrix4d;
    }

    public void setMatrix4d(Matrix4d matrix4d) {
        this.matrix4d = matrix4d;
    }

    public Vector3d getLocation() {
        return location;
    }
    public void setLocation(Vector3d location) {
        this.location = location;
    }
    public int getTemplateId() {
        return templateId;
    }
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }
}
