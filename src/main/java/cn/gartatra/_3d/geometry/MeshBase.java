/*
 * Keeps a mesh's per-vertex positions, normals and colors as three parallel lists and answers
 * bound, box and transform queries from the vertex list, passing it to the Geometry3D helpers and
 * the OrientedBoundingBox factories. Normals or colors count as present only when their list is
 * non-empty and exactly as long as the vertex list, and add uses that test to decide whether to
 * merge or drop each attribute. The lists are held by reference, so getters, setters and add share
 * list objects with callers. Transforms change the lists in place and return this for chaining.
 */
package cn.gartatra._3d.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class MeshBase extends Geometry3D {
    /**
     * Entry i of each attribute list belongs to vertex i; a list whose size differs from vertices
     * is treated as absent by the has checks.
     */
    protected List<Vector3d> vertexColors;
    protected List<Vector3d> vertices;
    protected List<Vector3d> vertexNormals;

    protected MeshBase(GeometryType type) {
        super(type);
    }

    protected MeshBase(GeometryType type, List<Vector3d> vertices) {
        super(type);
        this.vertices = vertices;
    }

    public List<Vector3d> getVertexColors() {
        return vertexColors;
    }

    public void setVertexColors(List<Vector3d> vertexColors) {
        this.vertexColors = vertexColors;
    }

    public List<Vector3d> getVertices() {
        return vertices;
    }

    public void setVertices(List<Vector3d> vertices) {
        this.vertices = vertices;
    }

    public List<Vector3d> getVertexNormals() {
        return vertexNormals;
    }

    public void setVertexNormals(List<Vector3d> vertexNormals) {
        this.vertexNormals = vertexNormals;
    }

    @Override
    public Vector3d getMinBound() {
        return computeMinBound(vertices);
    }

    @Override
    public Vector3d getMaxBound() {
        return computeMaxBound(vertices);
    }

    @Override
    public Vector3d getCenter() {
        return computeCenter(vertices);
    }

    @Override
    public AxisAlignedBoundingBox getAxisAlignedBoundingBox() {
        return AxisAlignedBoundingBox.createFromPoints(vertices);
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Boolean robust) {
        return OrientedBoundingBox.createFromPoints(vertices, robust);
    }

    @Override
    public OrientedBoundingBox getMinimalOrientedBoundingBox(Boolean robust) {
        return OrientedBoundingBox.createFromPointsMinimal(vertices, robust);
    }

    @Override
    public Geometry3D transform(Matrix4d transformation) {
        transformPoints(transformation, vertices);
        // Normals are carried along only when some exist; translate and scale below never touch
        // them.
        if (vertexNormals != null && !vertexNormals.isEmpty()) {
            transformNormals(transformation, vertexNormals);
        }
        return this;
    }

    @Override
    public Geometry3D translate(Vector3d translation, boolean relative) {
        translatePoints(translation, vertices, relative);
        return this;
    }

    @Override
    public Geometry3D scale(double scale, Vector3d center) {
        scalePoints(scale, vertices, center);
        return this;
    }

    @Override
    public Geometry3D rotate(Matrix3d r, Vector3d center) {
        rotatePoints(r, vertices, center);
        rotateNormals(r, vertexNormals);
        return this;
    }

    @Override
    public Boolean isEmpty() {
        // Emptiness looks only at vertices, so a mesh holding normals or colors but no vertices
        // counts as empty.
        return !hasVertices();
    }

    @Override
    public Geometry clear() {
        vertices = null;
        vertexNormals = null;
        vertexColors = null;
        return null;
    }

    /**
     * Appended vectors are the other mesh's own objects, not copies, so in-place changes through
     * one mesh show in the other.
     */
    public MeshBase add(MeshBase mesh) {
        if (mesh.isEmpty()) {
            return this;
        }
        // Read as (this has vertices and lacks normals) or (other lacks normals). Example: this
        // has 3 vertices with 3 normals and other has 2 vertices without normals, so normals are
        // cleared and 5 vertices remain; a vertex-less this takes the other's normals.
        if (hasVertices() && !hasVertexNormals() || !mesh.hasVertexNormals()) {
            if (vertexNormals != null) {
                vertexNormals.clear();
            }
        } else {
            if (vertexNormals == null) vertexNormals = new ArrayList<>();
            vertexNormals.addAll(mesh.vertexNormals);
        }
        if (hasVertices() && !hasVertexColors() || !mesh.hasVertexColors()) {
            if (vertexColors != null) {
                vertexColors.clear();
            }
        } else {
            if (vertexColors == null) vertexColors = new ArrayList<>();
            vertexColors.addAll(mesh.vertexColors);
        }
        // Vertices go last because the has checks above compare attribute sizes with this mesh's
        // old vertex count.
        if (vertices == null) vertices = new ArrayList<>();
        vertices.addAll(mesh.vertices);
        return  this;
    }

    public boolean hasVertices() {
        return vertices != null && vertices.size() > 0;
    }

    public boolean hasVertexNormals() {
        return vertexNormals != null && vertexNormals.size() > 0 && vertexNormals.size() == vertices.size();
    }

    public boolean hasVertexColors() {
        return vertexColors != null && vertexColors.size() > 0 && vertexColors.size() == vertices.size();
    }

    /**
     * Each normal is normalized in place, so holders of the same vectors see the change; a
     * zero-length normal gets NaN components.
     */
    public MeshBase normalizeNormals() {
        if (vertexNormals != null) {
            for (int i = 0; i < vertexNormals.size(); i++) {
                vertexNormals.get(i).normalize();
            }
        }
        return this;
    }

    public MeshBase paintUniformColor(Vector3d color) {
        return null;
    }

    public Map<TriangleMesh, List<Integer>> computeConvexHull() {
        return null;
    }

    enum SimplificationContraction {
        AVERAGE, // Average contraction scheme
        QUADRIC; // Quadric-error-metric contraction scheme
    }

    enum FilterScope {
        ALL,
        COLOR,
        NORMAL,
        VERTEX;
    }

    enum DeformAsRigidAsPossibleEnergy {
        SPOKES,   // Spokes energy
        SMOOTHED  // Smoothed energy
    }
}
