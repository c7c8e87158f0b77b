/*
 * Exposes a triangle mesh as surfaces. Every accessor reads or writes the wrapped TriangleMesh, so
 * vertices, triangle index triples and triangle UVs live only there.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.TriangleMesh;

import java.util.List;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;

public class MultiSurface extends BasicGeometry {
    /**
     * Created empty with each instance and never replaced, so setVertices and setSurface both
     * change this one mesh.
     */
    private TriangleMesh tm =new TriangleMesh();

    @Override
    public List<Vector3d> getVertices() {
        return tm.getVertices();
    }

    @Override
    public void setVertices(List<Vector3d> vertices) {
        tm.setVertices(vertices);
    }

    public List<Vector3i> getSurfaces() {
        return tm.getTriangles();
    }

    public void setSurface(List<Vector3i> surfaces) {
        tm.setTriangles(surfaces);
    }

    public List<Vector2d> getTriangleUvs() {
        return tm.getTriangleUvs();
    }

    public void setTriangleUvs(List<Vector2d> triangleUvs) {
        tm.setTriangleUvs(triangleUvs);
    }
}
