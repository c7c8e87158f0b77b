/*
 * Base for geometries given directly as a vertex list, which subclasses get and replace.
 */
package cn.gartatra.sem.model;

import java.util.List;

import org.joml.Vector3d;

public abstract class BasicGeometry extends AbstractGeometry {
    public abstract List<Vector3d> getVertices();
    public abstract void setVertices(List<Vector3d> vectors);
}
