/*
 * Holds three lists given together at construction, with getters and setters that return and
 * replace the same list objects rather than copies; nothing here checks that the lists agree in
 * length.
 */
package cn.gartatra._3d.geometry;

import java.util.List;

public class TriangleClusters {
    private List<Integer> triangleClusters;
    private List<Integer> numTriangles;
    private List<Double> areas;

    /**
     * Stores the three references as passed, so later changes by the caller show through the
     * getters.
     */
    public TriangleClusters(List<Integer> triangleClusters, List<Integer> numTriangles, List<Double> areas) {
        this.triangleClusters = triangleClusters;
        this.numTriangles = numTriangles;
        this.areas = areas;
    }

    public List<Integer> getTriangleClusters() {
        return triangleClusters;
    }

    public void setTriangleClusters(List<Integer> triangleClusters) {
        this.triangleClusters = triangleClusters;
    }

    public List<Integer> getNumTriangles() {
        return numTriangles;
    }

    public void setNumTriangles(List<Integer> numTriangles) {
        this.numTriangles = numTriangles;
    }

    public List<Double> getAreas() {
        return areas;
    }

    public void setAreas(List<Double> areas) {
        this.areas = areas;
    }
}
