/*
 * Holds a vertex list and a list of integer lists for line strings. The getters return the live
 * lists so callers can fill them in place, while the setters replace them wholesale.
 */
package cn.gartatra.sem.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public class MultiLineString extends BasicGeometry {
    private List<Vector3d> vertices =new ArrayList<>();
    private List<List<Integer>> LineString=new ArrayList<>();

    @Override
    public List<Vector3d> getVertices() {
        return vertices;
    }

    @Override
    public void setVertices(List<Vector3d> vertices) {
        this.vertices = vertices;
    }

    public List<List<Integer>> getLineString() {
        return LineString;
    }

    public void setLineString(List<List<Integer>> lineString) {
        LineString = lineString;
    }
}
