/*
 * Holds a vertex list and a flat list of integer point entries. The getters return the live lists
 * and the setters replace them, with no checks on either.
 */
package cn.gartatra.sem.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public class MultiPoint extends BasicGeometry{
    private List<Vector3d> vertices =new ArrayList<>();
    private List<Integer> points=new ArrayList<>();

    @Override
    public List<Vector3d> getVertices() {
        return vertices;
    }

    @Override
    public void setVertices(List<Vector3d> vertices) {
        this.vertices = vertices;
    }

    public List<Integer> getPoints() {
        return points;
    }

    public void setPoints(List<Integer> points) {
        this.points = points;
    }
}
