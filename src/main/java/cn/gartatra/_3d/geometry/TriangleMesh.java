/*
 * Holds an indexed triangle mesh on top of the vertex, vertex-normal and vertex-colour lists of
 * MeshBase, together with parallel per-triangle lists: one normal and one material id per
 * triangle, three UVs per triangle in corner order, and an optional per-vertex adjacency list.
 * Most queries start from a map from sorted vertex pairs to the triangles using that edge. The
 * has* checks decide which parallel lists the compacting removals carry along with the triangles.
 * Clean-up, repair, hole filling and orientation change the triangles in place and rebuild their
 * maps as they go, so indices taken before such a call can go stale. It also tests triangle
 * intersection, computes area, volume and plane data, estimates a transform between two meshes
 * with matching triangles, and samples point clouds weighted by area.
 */
package cn.gartatra._3d.geometry;

import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector2d;
import org.joml.Vector2i;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector3i;
import org.joml.Vector4d;

/**
 * 三角网格数据结构
 * <p>
 * 包含顶点列表vertices{@code List<Vector3d>}、三角形索引triangles{@code List<Vector3i>}
 * 三角形内置材质列表materials{@code Map<String, Material>}，
 * 材质索引列表triangleMaterialIds{@code List<String>}
 * </p>
 */
public class TriangleMesh extends MeshBase implements Cloneable {
    /**
     * Each entry holds three indices into vertices. The corner order x, y, z sets the winding that
     * computeTriangleNormals, getVolume and the orientation walk rely on, and per-corner data such
     * as UVs follows the same order.
     */
    private List<Vector3i> triangles;
    /**
     * 三角形法线
     */
    private List<Vector3d> triangleNormals;
    /**
     * 与指定顶点相邻的顶点列表，一个list<Integer>表示一行（一个顶点），list<list<Integer>> 存储整个网格的邻域
     * adjacencyList[i]表示第i个顶点的邻域
     */
    private List<List<Integer>> adjacencyList;
    /**
     * 三角形纹理坐标
     */
    private List<Vector2d> triangleUvs;
    /**
     * 材质
     */
    private Map<String, Material> materials;
    /**
     * 三角面片对应的材质id
     */
    private List<String> triangleMaterialIds;

    /**
     * Absolute tolerance used in two places: noDivTriTriIsect snaps signed plane distances smaller
     * than this to zero, and getTransformMatrixFrom treats determinants at or below it as
     * unusable.
     */
    private static final double EPSILON = 1e-6;
    /**
     * Static and mutable, so a change applies to every mesh at once. When false, the plane
     * distances in noDivTriTriIsect are used by sign alone, and a corner a tiny distance off a
     * plane is not taken as lying on it.
     */
    private static boolean USE_EPSILON_TEST = true;// 是否启用误差处理


    // region Constructor

    public TriangleMesh() {
        // Every list starts empty rather than null, so the has* checks report false until data is
        // added.
        super(GeometryType.TRIANGLEMESH);
        this.triangles = new ArrayList<>();
        this.triangleNormals = new ArrayList<>();
        this.adjacencyList = new ArrayList<>();
        this.triangleUvs = new ArrayList<>();
        this.materials = new HashMap<>();
        this.triangleMaterialIds = new ArrayList<>();

        // vertices, vertexNormals and vertexColors are declared in MeshBase and set here so that a
        // new mesh has non-null inherited lists.
        this.vertices = new ArrayList<>();
        this.vertexNormals = new ArrayList<>();
        this.vertexColors = new ArrayList<>();
    }

    /**
     * Stores each argument by reference with no copy, so the caller and the mesh share those
     * lists. Null is accepted, as selectByIndex does for the adjacency list.
     */
    public TriangleMesh(List<Vector3i> triangles, List<Vector3d> triangleNormals, List<List<Integer>> adjacencyList,
                        List<Vector2d> triangleUvs, Map<String, Material> materials, List<String> triangleMaterialIds,
                        List<Vector3d> vertices, List<Vector3d> vertexNormals, List<Vector3d> vertexColors) {
        super(GeometryType.TRIANGLEMESH);
        this.triangles = triangles;
        this.triangleNormals = triangleNormals;
        this.adjacencyList = adjacencyList;
        this.triangleUvs = triangleUvs;
        this.materials = materials;
        this.triangleMaterialIds = triangleMaterialIds;

        this.vertices = vertices;
        this.vertexNormals = vertexNormals;
        this.vertexColors = vertexColors;
    }

    // endregion

    // region Getter and Setter

    public List<Vector3i> getTriangles() {
        return triangles;
    }

    /**
     * Replacing triangles alone leaves the per-triangle lists at their old sizes; the has* checks
     * then report false for any list whose size no longer matches.
     */
    public void setTriangles(List<Vector3i> triangles) {
        this.triangles = triangles;
    }

    public List<Vector3d> getTriangleNormals() {
        return triangleNormals;
    }

    public void setTriangleNormals(List<Vector3d> triangleNormals) {
        this.triangleNormals = triangleNormals;
    }

    public List<List<Integer>> getAdjacencyList() {
        return adjacencyList;
    }

    public void setAdjacencyList(List<List<Integer>> adjacencyList) {
        this.adjacencyList = adjacencyList;
    }

    public List<Vector2d> getTriangleUvs() {
        return triangleUvs;
    }

    public void setTriangleUvs(List<Vector2d> triangleUvs) {
        this.triangleUvs = triangleUvs;
    }

    public Map<String, Material> getMaterials() {
        return materials;
    }

    public void setMaterials(Map<String, Material> materials) {
        this.materials = materials;
    }

    public List<String> getTriangleMaterialIds() {
        return triangleMaterialIds;
    }

    public void setTriangleMaterialIds(List<String> triangleMaterialIds) {
        this.triangleMaterialIds = triangleMaterialIds;
    }

    /**
     * Both lists must be non-empty; the per-triangle has* checks all start from this test.
     */
    private boolean hasTriangles() {
        return (vertices.size() > 0) && (triangles.size() > 0);
    }

    /**
     * 检查triangleMaterialIds中是否存在有效（非null）的材料索引;
     * 如果全部都为null，那么将triangleMaterialIds设为null
     */
    public boolean hasTriangleMaterialIds() {
        // Besides answering, this check can change state. true needs one id per triangle and at
        // least one non-null id; a list with the right size whose ids are all null is replaced by
        // null.
        if (!hasTriangles()) return false;
        if (triangleMaterialIds == null) return false;
        if (triangleMaterialIds.size() != triangles.size()) return false;

        Boolean flag = false;
        for (String materialId : triangleMaterialIds) {
            if (materialId != null) {
                flag = true;
            }
        }

        // An all-null list carries no material, so it is dropped; a later call then returns false
        // at the null test.
        if (!flag) {
            triangleMaterialIds = null;
        }

        return flag;
    }

    /**
     * 检查当前mesh是否存在三角面片法线
     *
     * @return
     */
    public boolean hasTriangleNormals() {
        // One normal per triangle is required, so a list computed before triangles were added or
        // removed fails the size test.
        return hasTriangles() && (triangleNormals != null) && (triangleNormals.size() == triangles.size());
    }

    /**
     * 判断三角面片是否有对应的uv坐标，只要存在一个非null的uv坐标就返回true；
     * 如果全部是null，那么将三角面片uv坐标设为null
     *
     * @return
     */
    public boolean hasTriangleUvs() {
        // Three UVs per triangle, at 3*t, 3*t+1 and 3*t+2 for triangle t; e.g. four triangles need
        // exactly twelve entries.
        if (!hasTriangles()) return false;
        if (triangleUvs == null) return false;
        if (triangleUvs.size() != (3 * triangles.size())) return false;

        Boolean flag = false;
        for (Vector2d uv : triangleUvs) {
            if (uv != null) {
                flag = true;
            }
        }
        if (!flag) {
            // As with material ids, an all-null list is dropped and the next call returns false at
            // the null test.
            triangleUvs = null;
        }
        return flag;
    }

    public boolean hasTextures() {
        // Every triangle needs a material id whose material has an image.
        boolean isAllTextureValid = hasTriangleMaterialIds() && triangleMaterialIds.stream().allMatch(mid -> materials.get(mid) != null
                && materials.get(mid).albedo != null && materials.get(mid).albedo.bytes != null);
        return isAllTextureValid;
    }

    // endregion

    @Override
    public TriangleMesh clone() {
        // Delegates the copy to the superclass; if that throws CloneNotSupportedException the
        // trace is printed and null is returned, so callers should expect null.
        try {
            return (TriangleMesh) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将原网格中加入一个指定网格，并重新计算原网格的三角面片法线列表和顶点邻域
     *
     * @param mesh
     * @return
     */
    public TriangleMesh add(TriangleMesh mesh) {
        // 要加入的网格为空时直接返回
        if (mesh.isEmpty()) return this;

        // Sizes are taken before the merge and the triangle loop change the lists: oldVerticeNum
        // is the offset for the added indices and oldTriNum counts the padding needed further
        // down.
        Integer oldTriNum = triangles.size();
        Integer oldVerticeNum = vertices.size();
        Integer addTriNum = mesh.triangles.size();
        // 判断原网格是否存在Uv列表和材料索引列表，不存在就为空
        boolean hasTriUvs = hasTriangleUvs();
        // These checks run before any triangle is appended, because afterwards the per-triangle
        // lists and the triangle count no longer line up. They may also replace an all-null list
        // with null.
        boolean hasTriMatIds = hasTriangleMaterialIds();
        // 判断要加入的网格是否存在Uv列表和材料索引列表，不存在就为空
        boolean hasTriUvs1 = mesh.hasTriangleUvs();
        boolean hasTriMatIds1 = mesh.hasTriangleMaterialIds();
        // 判断加入的网格是否存在纹理特征，存在就填写其纹理特征
        boolean addTextures = hasTriUvs && hasTriMatIds && mesh.hasTriangles();
        // The combined flag is true when either side carries both UVs and material ids and the
        // other side has triangles; e.g. a textured mesh merged into an untextured one keeps its
        // textures, with nulls padding the untextured part.
        boolean addTextures1 = hasTriUvs1 && hasTriMatIds1 && hasTriangles();
        addTextures = addTextures || addTextures1;
        // Recorded before the merge, because the adjacency list matches only the old vertex count.
        boolean hasAdjacency = hasAdjacencyList();
        // 数据结构的父类方法，将网格需要加入的内容加入原网格属性内
        super.add(mesh);
        // 原网格没有三角面片或存在三角面片法线，并且要加入的网格存在三角面片法线时合并法线
        if (hasTriangles() && !hasTriangleNormals() || !mesh.hasTriangleNormals()) {
            // Reached when this mesh has triangles but no matching normals, or when the added mesh
            // has none. The test runs before the new triangles are appended, so it compares the
            // old normal count with the old triangle count; clearing keeps the merged mesh from
            // holding normals for only part of its triangles.
            if (triangleNormals != null) triangleNormals.clear();
        } else {
            triangleNormals.addAll(mesh.triangleNormals);
        }
        // Every added index is shifted by the old vertex count: with 10 existing vertices, an
        // added triangle (0, 1, 2) becomes (10, 11, 12).
        Vector3i addNum = new Vector3i(oldVerticeNum, oldVerticeNum, oldVerticeNum);
        // 更新三角面片，需要将要加入的网格的三角面片索引加上现有网格的顶点数
        for (int i = 0; i < addTriNum; i++) {
            // add with a destination writes into a new Vector3i, so the other mesh's triangles are
            // not changed.
            Vector3i newt = mesh.triangles.get(i).add(addNum, new Vector3i());
            triangles.add(newt);
        }
        // 判断原网格是否存在邻接点信息，存在的话就重新计算
        if (hasAdjacency) {
            // Rebuilt only when an adjacency list matching the vertex count existed before the merge.
            computeAdjacencyList();
        }
        //如果任一网格有纹理，为原网格的材料列表，材料索引列表，纹理坐标列表赋值
        if (addTextures) {
            // Each side without UVs contributes three nulls per triangle to keep the
            // three-per-triangle size; e.g. 5 old untextured triangles followed by 2 textured ones
            // give 15 nulls and then 6 UVs.
            if (hasTriUvs) {
                if (hasTriUvs1) {
                    triangleUvs.addAll(mesh.triangleUvs);
                } else {
                    for (int i = 0; i < mesh.triangles.size(); i++) {
                        triangleUvs.add(null);
                        triangleUvs.add(null);
                        triangleUvs.add(null);
                    }
                }
            } else {
                if (hasTriUvs1) {
                    // A new list is made because hasTriangleUvs may have left the field null or
                    // holding a list of the wrong size.
                    triangleUvs = new ArrayList<>();
                    for (int i = 0; i < oldTriNum; i++) {
                        triangleUvs.add(null);
                        triangleUvs.add(null);
                        triangleUvs.add(null);
                    }
                    triangleUvs.addAll(mesh.triangleUvs);
                }
            }
            // Material ids follow the same padding rule, with one null per triangle on the side
            // that has none.
            if (hasTriMatIds) {
                if (!hasTriMatIds1) {
                    for (int i = 0; i < mesh.triangles.size(); i++)
                        triangleMaterialIds.add(null);
                } else {
                    triangleMaterialIds.addAll(mesh.triangleMaterialIds);
                }
            } else {
                if (hasTriMatIds1) {
                    triangleMaterialIds = new ArrayList<>();
                    for (int i = 0; i < oldTriNum; i++) {
                        triangleMaterialIds.add(null);
                    }
                    triangleMaterialIds.addAll(mesh.triangleMaterialIds);
                }
            }

            // putAll lets the added mesh's entry win when both maps use the same id.
            if ((materials != null) && (mesh.materials != null)) {
                materials.putAll(mesh.materials);
            } else if (materials == null) {
                // This mesh then refers to the other mesh's map object, so later changes through
                // either mesh show in both.
                materials = mesh.materials;
            }
        } else {
            // With no texture data on either side, the UVs, ids and materials are emptied so that
            // no partial data remains.
            if (triangleUvs != null) triangleUvs.clear();
            if (triangleMaterialIds != null) triangleMaterialIds.clear();
            if (materials != null) materials.clear();
        }
        return this;
    }

    public TriangleMesh computeTriangleNormals(boolean normalized) {
        // A fresh list replaces the old one, so a list obtained earlier through getTriangleNormals
        // keeps the old normals.
        triangleNormals = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            Vector3d p0 = vertices.get(triangle.x);
            Vector3d p1 = vertices.get(triangle.y);
            Vector3d p2 = vertices.get(triangle.z);

            // The normal is (p1 - p0) x (p2 - p0): its length is twice the triangle's area and its
            // direction follows the right-hand winding, e.g. (0,0,0), (1,0,0), (0,1,0) give
            // (0,0,1).
            Vector3d v0 = p1.sub(p0, new Vector3d());
            Vector3d v1 = p2.sub(p0, new Vector3d());
            // cross with three scalars overwrites v0 and returns it; v0 is a fresh vector, so the
            // vertices are untouched.
            triangleNormals.add(v0.cross(v1.x,v1.y,v1.z));
        }
        // normalizeNormals also runs the superclass version, so the vertex normals are normalized
        // too.
        if (normalized) {
            normalizeNormals();
        }
        return this;
    }

    public TriangleMesh computeVertexNormals(boolean normalized) {
        // Unnormalized face normals are used so that each face adds a vector whose length is twice
        // its area, giving large faces more weight in the sum.
        computeTriangleNormals(false);
        vertexNormals = new ArrayList<>();
        // Keys are vertex indices; the map holds one running sum per used vertex.
        Map<Integer, Vector3d> normalMap = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            Vector3d v0 = normalMap.get(triangle.x);
            if (v0 == null) {
                // A copy is stored so that the in-place add below accumulates into the map's own
                // vector rather than into an entry of triangleNormals.
                v0 = new Vector3d(triangleNormals.get(i));
                normalMap.put(triangle.x, v0);
            } else {
                // add without a destination mutates v0 in place; the put stores the same object
                // again.
                v0 = v0.add(triangleNormals.get(i));
                normalMap.put(triangle.x, v0);
            }

            Vector3d v1 = normalMap.get(triangle.y);
            if (v1 == null) {
                v1 = new Vector3d(triangleNormals.get(i));
                normalMap.put(triangle.y, v1);
            } else {
                v1 = v1.add(triangleNormals.get(i));
                normalMap.put(triangle.y, v1);
            }

            Vector3d v2 = normalMap.get(triangle.z);
            if (v2 == null) {
                v2 = new Vector3d(triangleNormals.get(i));
                normalMap.put(triangle.z, v2);
            } else {
                v2 = v2.add(triangleNormals.get(i));
                normalMap.put(triangle.z, v2);
            }
        }

        // A vertex used by no triangle gets (0, 0, 1), as a degenerate triangle normal does.
        for (int i = 0; i < vertices.size(); i++) {
            vertexNormals.add(normalMap.getOrDefault(i, new Vector3d(0.0, 0.0, 1.0)));
        }

        // With normalized true both triangleNormals and vertexNormals end as unit vectors; with
        // false the face normals keep their area-scaled length.
        if (normalized) {
            normalizeNormals();
        }
        return this;
    }

    /**
     * 返回一条边的从小到大的顶点索引对
     *
     * @param i 边的顶点索引1
     * @param j 边的顶点索引2
     * @return
     */
    public static Vector2i getOrderedEdge(int i, int j) {
        // Every edge map keys on this sorted pair, so (5, 2) and (2, 5) name the same edge (2, 5).
        return new Vector2i(Math.min(i, j), Math.max(i, j));
    }

    /**
     * 返回按照从小到大顺序排列的三角形（三角形的三个顶点顺序按照升序排列）
     *
     * @param vidx0 三角形顶点1
     * @param vidx1 三角形顶点2
     * @param vidx2 三角形顶点3
     * @return
     */
    public static Vector3i getOrderedTriangle(int vidx0, int vidx1, int vidx2) {
        // Three compare-and-swap steps sort the indices: (7, 3, 5) becomes (5, 3, 7), then (3, 5,
        // 7), and the last swap is skipped. Winding is lost, so (1, 2, 3) and (3, 2, 1) give the
        // same key.
        int temp;
        if (vidx0 > vidx2) {
            temp = vidx0;
            vidx0 = vidx2;
            vidx2 = temp;
        }
        if (vidx0 > vidx1) {
            temp = vidx0;
            vidx0 = vidx1;
            vidx1 = temp;
        }
        if (vidx1 > vidx2) {
            temp = vidx1;
            vidx1 = vidx2;
            vidx2 = temp;
        }
        return new Vector3i(vidx0, vidx1, vidx2);
    }

    /**
     * 计算三角形面积
     *
     * @param v0 三角形顶点1
     * @param v1 三角形顶点2
     * @param v2 三角形顶点3
     * @return
     */
    public double computeTriangleArea(Vector3d v0, Vector3d v1, Vector3d v2) {
        // Half the length of the cross product of two edge vectors: legs (1,0,0) and (0,1,0) give
        // 0.5. Coincident or collinear corners give 0.
        Vector3d x = v0.sub(v1, new Vector3d());
        Vector3d y = v0.sub(v2, new Vector3d());
        // cross without a destination overwrites x, which is a fresh vector.
        return 0.5 * x.cross(y).length();
    }

    /**
     * 计算三角面片的面积
     *
     * @param triangleId 三角面片索引
     * @return
     */
    public double getTriangleArea(int triangleId) {
        // The index must be valid for triangles and each corner valid for vertices; no range check
        // is made here.
        Vector3i triangle = triangles.get(triangleId);
        return computeTriangleArea(vertices.get(triangle.x),
                vertices.get(triangle.y),
                vertices.get(triangle.z));
    }

    /**
     * 计算网格总表面积
     *
     * @return
     */
    public double getSurfaceArea() {
        // Sums the area of each triangle; a mesh without triangles gives 0.
        double surfaceArea = 0;
        for (int i = 0; i < triangles.size(); i++) {
            surfaceArea += getTriangleArea(i);
        }
        return surfaceArea;
    }

    /**
     * 重载方法
     * 计算网格总表面积，每个面片的面积列表都存储在triangleAreas(i)中
     *
     * @param triangleAreas 三角面片面积列表
     * @return
     */
    public double getSurfaceArea(List<Double> triangleAreas) {
        // Areas are appended, so the list should start empty for entry i to match triangle i;
        // removeNonManifoldEdges and samplePointsUniformly rely on that.
        double surfaceArea = 0;
        for (int i = 0; i < triangles.size(); i++) {
            Double areaI = getTriangleArea(i);
            triangleAreas.add(areaI);
            surfaceArea += areaI;
        }
        return surfaceArea;
    }

    /**
     * 获取边邻域
     * 存储每条边的邻域三角形，保存的是该边邻域的每个三角形的索引
     *
     * @return
     */
    public Map<Vector2i, List<Integer>> getEdgeToTriangleMap() {
        // Each triangle adds its index under its three sorted edges. A closed manifold surface
        // gives two triangles per edge, an open border one, and three or more mark a non-manifold
        // edge; a triangle with a repeated index, such as (a, a, b), adds itself twice under (a,
        // b).
        Map<Vector2i, List<Integer>> triasPerEdge = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            addEdge(triasPerEdge, triangle.x, triangle.y, i);
            addEdge(triasPerEdge, triangle.x, triangle.z, i);
            addEdge(triasPerEdge, triangle.y, triangle.z, i);
        }
        return triasPerEdge;
    }

    /**
     * The value holds the corner opposite the edge in each triangle: edge (1, 2) shared by (1, 2,
     * 3) and (2, 1, 4) maps to [3, 4]. getConnectTriOfPoint walks around a vertex with it.
     */
    public Map<Vector2i, List<Integer>> getEdgeToVerticesMap() {
        Map<Vector2i, List<Integer>> triasPerEdge = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            addEdge(triasPerEdge, triangle.x, triangle.y, triangle.z);
            addEdge(triasPerEdge, triangle.x, triangle.z, triangle.y);
            addEdge(triasPerEdge, triangle.y, triangle.z, triangle.x);
        }
        return triasPerEdge;
    }

    /**
     * getEdgeToTriangleMap()的辅助函数，用来向edge映射中添加边数据，key为边的顶点索引对，value为该边的邻接三角面片索引
     *
     * @param triasPerEdge
     * @param vid0
     * @param vid1
     * @param tid
     * @return
     */
    private Map<Vector2i, List<Integer>> addEdge(Map<Vector2i, List<Integer>> triasPerEdge, int vid0, int vid1, int tid) {
        // getOrDefault hands back a new list for a new key, and put stores it; for an existing key
        // the same list is extended.
        Vector2i key = getOrderedEdge(vid0, vid1);
        List<Integer> value = triasPerEdge.getOrDefault(key, new ArrayList<>());
        value.add(tid);
        triasPerEdge.put(key, value);
        return triasPerEdge;
    }

    /**
     * 判断网格结构是否完整
     * 本函数会先清理退化、重复的三角面片和重复、未引用的顶点
     * 如果网格isEdgeManifold和isVertexManifold都为true，并且网格中不存在自交三角面片，则返回true
     *
     * @return
     */
    public boolean isWatertight() {
        // The clean-up runs on this mesh itself, so asking the question drops and renumbers
        // triangles and vertices. Degenerate and duplicate triangles go first, then vertices with
        // equal coordinates are merged and unused ones dropped.
        removeDegenerateTriangles();
        removeDuplicatedTriangles();
        removeDuplicatedVertices();
        removeUnreferencedVertices();
        // Boundaries are not allowed, so each edge needs exactly two triangles; isSelfIntersecting
        // then compares the triangle pairs.
        return isEdgeManifold(false) && isVertexManifold() && !isSelfIntersecting();
    }

    /**
     * With boundaries allowed an edge may have one or two triangles; otherwise it needs exactly
     * two, so any open border fails.
     */
    public boolean isEdgeManifold(boolean allowBoundaryEdges) {
        Map<Vector2i, List<Integer>> edges = getEdgeToTriangleMap();
        for (Map.Entry<Vector2i, List<Integer>> entry : edges.entrySet()) {
            if (allowBoundaryEdges && (entry.getValue().size() < 1 || entry.getValue().size() > 2)
                    || (!allowBoundaryEdges && entry.getValue().size() != 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断网格中是否不存在非流形顶点
     *
     * @return
     */
    public boolean isVertexManifold() {
        // A vertex is non-manifold here when the ring of edges opposite it in its triangles splits
        // into more than one connected piece.
        return getNonManifoldVertices().isEmpty();
    }

    /**
     * 判断网格中是否存在自交三角面片（两个三角面片的相交点不在顶点上，同时边与三角面片的相交点也不存在顶点上）
     *
     * @return
     */
    public boolean isSelfIntersecting() {
        // getSelfIntersectingTriangles first merges duplicated vertices and drops unreferenced
        // ones, so this query also changes the mesh.
        return !getSelfIntersectingTriangles().isEmpty();
    }

    /**
     * 获取网格中的非流形顶点
     * 非流形顶点：该顶点邻接三角面片的对边构成的图不连通
     *
     * @return
     */
    public List<Integer> getNonManifoldVertices() {
        // 该顶点对应的邻接三角面片
        Map<Integer, Set<Integer>> map = new HashMap<>();
        // First pass: each vertex index maps to the set of triangles that use it.
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i tri = triangles.get(i);
            Set<Integer> sx = map.getOrDefault(tri.x, new HashSet<>());
            sx.add(i);
            map.put(tri.x, sx);

            Set<Integer> sy = map.getOrDefault(tri.y, new HashSet<>());
            sy.add(i);
            map.put(tri.y, sy);

            Set<Integer> sz = map.getOrDefault(tri.z, new HashSet<>());
            sz.add(i);
            map.put(tri.z, sz);
        }

        List<Integer> nonManifoldVerts = new ArrayList<>();

        // Vertices used by no triangle are skipped and never reported.
        for (int i = 0; i < vertices.size(); i++) {
            // 获取顶点的临边数据
            Set<Integer> tris = map.get(i);
            if (tris == null || tris.isEmpty()) {
                continue;
            }

            // edges holds the link of vertex i: an undirected graph on its neighbours with one
            // edge per triangle, namely the side opposite i.
            Map<Integer, Set<Integer>> edges = new HashMap<>();
            // temp用来保存三角面片顶点
            Integer temp = i;
            // A triangle with i at two corners matches none of the branches below and adds nothing
            // to the link.
            for (Integer j : tris) {
                Vector3i triangle = triangles.get(j);
                Integer tx = triangle.x;
                Integer ty = triangle.y;
                Integer tz = triangle.z;
                // Each branch finds the two corners other than i; temp keeps one link vertex as
                // the start of the search below.
                if (tx != i && ty != i) {
                    temp = tx;
                    Set<Integer> edx = edges.getOrDefault(tx, new HashSet<>());
                    edx.add(ty);
                    edges.put(tx, edx);
                    Set<Integer> edy = edges.getOrDefault(ty, new HashSet<>());
                    edy.add(tx);
                    edges.put(ty, edy);
                } else if (tx != i && tz != i) {
                    temp = tx;
                    Set<Integer> edx = edges.getOrDefault(tx, new HashSet<>());
                    edx.add(tz);
                    edges.put(tx, edx);

                    Set<Integer> edz = edges.getOrDefault(tz, new HashSet<>());
                    edz.add(tx);
                    edges.put(tz, edz);

                } else if (ty != i && tz != i) {
                    temp = ty;
                    Set<Integer> edy = edges.getOrDefault(ty, new HashSet<>());
                    edy.add(tz);
                    edges.put(ty, edy);

                    Set<Integer> edz = edges.getOrDefault(tz, new HashSet<>());
                    edz.add(ty);
                    edges.put(tz, edz);
                }
            }

            // Breadth-first search over the link from temp; temp still equal to i means no link
            // edge was recorded, and the search is skipped.
            Set<Integer> visited = new HashSet<>();
            Queue<Integer> next = new LinkedList<>();
            if (temp == i) {
                next = null;
            } else {
                visited.add(temp);
                next.add(temp);
            }
            while (next != null && !next.isEmpty()) {
                Integer vert = next.poll();
                // edges.get(vert) is non-null because every queued vertex is a key of edges.
                for (Integer j : edges.get(vert)) {
                    if (!visited.contains(j)) {
                        visited.add(j);
                        next.add(j);
                    }
                }
            }
            // Fewer reached link vertices than link vertices means the link is split. E.g.
            // triangles (0,1,2), (0,2,3) and (0,4,5) give vertex 0 the link edges 1-2, 2-3 and
            // 4-5; a search reaches 3 or 2 of the 5 link vertices, so 0 is reported.
            if (visited.size() != edges.size()) {
                nonManifoldVerts.add(i);
            }
        }
        return nonManifoldVerts;
    }

    /**
     * Same rule as isEdgeManifold, but each failing edge is collected instead of stopping at the
     * first.
     */
    public List<Vector2i> getNonManifoldEdges(boolean allowBoundaryEdges) {
        Map<Vector2i, List<Integer>> edges = getEdgeToTriangleMap();
        List<Vector2i> nonManifoldEdges = new ArrayList<>();
        // The lambda parameter triangles is the map value and hides the field of the same name.
        edges.forEach((edge, triangles) -> {
            if ((allowBoundaryEdges && (triangles.size() < 1 || triangles.size() > 2))
                    || (!allowBoundaryEdges && triangles.size() != 2)) {
                nonManifoldEdges.add(edge);
            }
        });
        return nonManifoldEdges;
    }

    /**
     * 判断是否存在重复顶点
     * 存在顶点坐标相同的顶点
     *
     * @return
     */
    public boolean hasDuplicatedVertices() {
        // Coordinates are compared exactly through Vector3d equality and hashing, so 1.0 and
        // 1.0000001 count as different. The stored 1 only marks a coordinate as seen.
        Map<Vector3d, Integer> pointToOldIndex = new HashMap<>();
        Integer oldVertexNum = vertices.size();
        for (int i = 0; i < oldVertexNum; i++) {
            Vector3d pointI = vertices.get(i);
            Vector3d coor = new Vector3d(pointI.x, pointI.y, pointI.z);
            // A copy is used as the key, so a later in-place change to the vertex cannot alter a
            // key already in the map.
            Integer newIndex = pointToOldIndex.get(coor);
            if ((newIndex != null) && (newIndex >= 1)) {
                return true;
            } else {
                pointToOldIndex.put(coor, 1);
            }
        }
        return false;
    }

    /**
     * 删除指定网格中坐标（x,y,z）相同的点，并删除相应索引
     *
     * @return
     */
    public TriangleMesh removeDuplicatedVertices() {
        // Keeps the first vertex with each exact coordinate and points later copies at it; their
        // normals and colours are dropped. E.g. A, B, A gives indexMap {0→0, 1→1, 2→0}, vertices
        // [A, B], and triangle (0, 1, 2) becomes (0, 1, 0), which is degenerate.
        Map<Vector3d, Integer> pointToOldIndex = new HashMap<>();//这个map存放点的坐标和排序的编号
        Map<Integer, Integer> indexMap = new HashMap<>();

        // Vertex normals and colours are carried along only when hasVertexNormals and
        // hasVertexColors report them.
        Boolean hasVertNormal = hasVertexNormals();
        Boolean hasVertColor = hasVertexColors();
        Integer oldVertexNum = vertices.size();
        int k = 0;
        List<Vector3d> newVertices = new ArrayList<>();
        List<Vector3d> newVerticesNormal = new ArrayList<>();
        List<Vector3d> newVerticesColor = new ArrayList<>();

        // indexMap receives an entry for every old index, which resetTrianglesIndex needs.
        for (int i = 0; i < oldVertexNum; i++) {
            Vector3d pointI = vertices.get(i);
            Vector3d coor = new Vector3d(pointI.x, pointI.y, pointI.z);
            Integer newIndex = pointToOldIndex.get(coor);
            if (newIndex != null) {
                indexMap.put(i, newIndex);//如果三角面顶点中存在之前已存储过的换成已存储过的索引
            } else {
                indexMap.put(i, newVertices.size());
                pointToOldIndex.put(coor, newVertices.size());
                // The original Vector3d object is kept in the new list, not the key copy.
                newVertices.add(pointI);//存储不同的顶点，坐标各不相同
                if (hasVertNormal) {
                    newVerticesNormal.add(vertexNormals.get(i));
                }
                if (hasVertColor) {
                    newVerticesColor.add(vertexColors.get(i));
                }
                k++;//计数变量
            }
        }
        vertices = newVertices;
        if (hasVertColor) {
            vertexColors = newVerticesColor;
        }
        if (hasVertNormal) {
            vertexNormals = newVerticesNormal;
        }

        // k counts distinct coordinates; when it equals the old count nothing was merged and the
        // triangles keep their indices.
        if (k < oldVertexNum) {//把重复的顶点删除了的重新改变三角面的索引
            resetTrianglesIndex(indexMap);
        }
        return this;
    }

    /**
     * Each triangle index must be a key of indexMap. New Vector3i objects are built, so triangle
     * objects held elsewhere keep their old indices.
     */
    private void resetTrianglesIndex(Map<Integer, Integer> indexMap) {
        List<Vector3i> newTriangles = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            newTriangles.add(new Vector3i(indexMap.get(triangle.x), indexMap.get(triangle.y), indexMap.get(triangle.z)));
        }
        triangles = newTriangles;
    }

    /**
     * 判断mesh中是否存在未被三角面片引用的顶点
     *
     * @return
     */
    public boolean hasUnreferencedVertices() {
        // Only counts are compared, so this relies on every triangle index being in range: 5
        // vertices with {0, 1, 2, 3} used gives true.
        Set<Integer> referenceSet = new HashSet<>();
        for (Vector3i triangle : triangles) {
            referenceSet.add(triangle.x);
            referenceSet.add(triangle.y);
            referenceSet.add(triangle.z);
        }
        Integer oldVerticesNum = vertices.size();
        Integer referVerticesNum = referenceSet.size();
        if (oldVerticesNum > referVerticesNum) {
            return true;
        }
        return false;
    }

    /**
     * 剔除网格中未被三角面片引用的顶点
     *
     * @return
     */
    public TriangleMesh removeUnreferencedVertices() {
        // Keeps the referenced vertices in their original order; with 5 vertices and {0, 2, 4}
        // referenced, indexMap is {0→0, 2→1, 4→2} and three vertices remain.
        Map<Integer, Boolean> referenceMap = new HashMap<>();
        //将所有三角面片顶点索引放在map里，key为索引，value为true
        for (Vector3i triangle : triangles) {
            referenceMap.put(triangle.x, true);
            referenceMap.put(triangle.y, true);
            referenceMap.put(triangle.z, true);
        }
        int k = 0;
        List<Vector3d> newVertices = new ArrayList<>();
        List<Vector3d> newVerticesNormal = new ArrayList<>();
        List<Vector3d> newVerticesColor = new ArrayList<>();
        Map<Integer, Integer> indexMap = new HashMap<>();
        Integer oldVerticesNum = vertices.size();
        Boolean hasVertexNormals = hasVertexNormals();
        Boolean hasVertexColors = hasVertexColors();
        //遍历顶点数组，将顶点索引在referenceMap中的顶点放入newVertices数组中
        for (int i = 0; i < oldVerticesNum; i++) {
            // A missing key means no triangle uses vertex i.
            Boolean ref = referenceMap.get(i);
            if (ref != null) {//说明这个点不是无用点
                indexMap.put(i, k);
                newVertices.add(vertices.get(i));
                if (hasVertexNormals) {
                    newVerticesNormal.add(vertexNormals.get(i));
                }
                if (hasVertexColors) {
                    newVerticesColor.add(vertexColors.get(i));
                }
                k++;
            }
        }
        //删除无用点后，需要重新设置三角面片的索引
        if (k < oldVerticesNum) {
            // Triangles are renumbered only when something was dropped; indexMap covers every
            // referenced index.
            resetTrianglesIndex(indexMap);
        }

        vertices = newVertices;
        if (hasVertexColors) {
            vertexColors = newVerticesColor;
        }
        if (hasVertexNormals) {
            vertexNormals = newVerticesNormal;
        }

        return this;
    }

    /**
     * 移除非流形边
     *
     * @return
     */
    public TriangleMesh removeNonManifoldEdges() {
        // triangleAreas doubles as a live flag: -1 marks a triangle for removal, and on each
        // crowded edge the two triangles with the largest positive areas survive.
        List<Double> triangleAreas = new ArrayList<>();
        getSurfaceArea(triangleAreas);
        Boolean meshIsEdgeManifold = false;
        // Each round rebuilds the edge map from the current triangles; the loop ends after a round
        // in which no edge has more than two triangles.
        while (!meshIsEdgeManifold) {
            meshIsEdgeManifold = true;
            Map<Vector2i, List<Integer>> edgesToTriangles = getEdgeToTriangleMap();
            for (Map.Entry<Vector2i, List<Integer>> entry : edgesToTriangles.entrySet()) {
                List<Integer> value = entry.getValue();
                Integer nEdgeTriangleRefs = value.size();
                // Edges with at most two triangles need no change.
                if (nEdgeTriangleRefs == 0 || nEdgeTriangleRefs == 1 || nEdgeTriangleRefs == 2) {
                    continue;
                } else {
                    meshIsEdgeManifold = false;
                    // Only positive-area triangles count: with areas 3, 1 and 2 on one edge,
                    // nTriangles is 3 and one triangle, the one of area 1, is marked.
                    int nTriangles = 0;
                    for (int tid : value) {
                        if (triangleAreas.get(tid) > 0) {
                            nTriangles += 1;
                        }
                    }
                    // Each step marks the smallest still-positive area on the edge, so the
                    // smallest triangles go first.
                    for (int nTrianglesToDelete = nTriangles - 2; nTrianglesToDelete > 0; nTrianglesToDelete--) {
                        int minTidx = -1;
                        double minArea = Double.MAX_VALUE;
                        for (int tidx : value) {
                            double area = triangleAreas.get(tidx);
                            if ((area > 0) && (area < minArea)) {
                                minArea = area;
                                minTidx = tidx;
                            }
                        }
                        triangleAreas.set(minTidx, -1.0);
                    }
                }
            }
            // These checks run after the marking and before any removal, while the per-triangle
            // lists still match the triangle count.
            boolean hasTriNormal = hasTriangleNormals();
            boolean hasTriMaterialIds = hasTriangleMaterialIds();
            boolean containUvs = !triangleUvs.isEmpty();
            List<Integer> removeIndex = new ArrayList<>();
            int index = 0;
            // Zero-area triangles are removed along with the marked ones, since the test is <= 0.
            for (int i = 0; i < triangles.size(); i++) {
                if (triangleAreas.get(i) <= 0) {
                    // ArrayList.remove(int) shifts later entries left, so i is decremented to look
                    // again at the entry that moved into slot i; triangleAreas is shortened the
                    // same way to stay aligned.
                    triangles.remove(i);
                    if (hasTriNormal) triangleNormals.remove(i);
                    if (hasTriMaterialIds) triangleMaterialIds.remove(i);
                    if (containUvs) {
                        // Three removals at 3 * i drop the three UVs of triangle i, each removal
                        // shifting the next one into that slot.
                        triangleUvs.remove(3 * i);
                        triangleUvs.remove(3 * i);
                        triangleUvs.remove(3 * i);
                    }
                    triangleAreas.remove(i);
                    removeIndex.add(index);
                    i--;
                }
                index++;
            }
        }
        return this;
    }

    /**
     * Walks the triangles breadth-first across shared edges and records, per undirected edge, the
     * direction in which a visited triangle runs along it. Neighbours on a consistently wound
     * surface run a shared edge in opposite directions, so a triangle that repeats a recorded
     * direction is flipped, and one that still repeats a direction after the flip makes the result
     * false. With swap true the flips are written into the Vector3i objects of the list.
     */
    public Boolean orientTriangleHelper(List<Vector3i> triangles, Boolean swap) {
        // Value is the directed edge (from, to) first recorded under that key.
        Map<Vector2i, Vector2i> edgeToOrientation = new HashMap<>();
        List<Integer> unvisitedTriangles = new ArrayList<>();
        Map<Vector2i, List<Integer>> adjacentTriangles = new HashMap<>();
        Queue<Integer> triangleQueue = new LinkedList<>();
        // adjacentTriangles lists the triangles on each sorted edge and is used to queue
        // neighbours.
        for (int i = 0; i < triangles.size(); i++) {
            unvisitedTriangles.add(i);
            Vector3i triangle = triangles.get(i);
            int vidx0 = triangle.x;
            int vidx1 = triangle.y;
            int vidx2 = triangle.z;
            Vector2i orderedEdge0 = getOrderedEdge(vidx0, vidx1);
            List<Integer> temp0 = adjacentTriangles.getOrDefault(orderedEdge0, new ArrayList<>());
            temp0.add(i);
            adjacentTriangles.put(orderedEdge0, temp0);
            Vector2i orderedEdge1 = getOrderedEdge(vidx1, vidx2);
            List<Integer> temp1 = adjacentTriangles.getOrDefault(orderedEdge1, new ArrayList<>());
            temp1.add(i);
            adjacentTriangles.put(orderedEdge1, temp1);
            Vector2i orderedEdge2 = getOrderedEdge(vidx2, vidx0);
            List<Integer> temp2 = adjacentTriangles.getOrDefault(orderedEdge2, new ArrayList<>());
            temp2.add(i);
            adjacentTriangles.put(orderedEdge2, temp2);
        }
        // When the queue runs dry, the first unvisited triangle starts a new connected piece,
        // which keeps its own winding.
        while (!unvisitedTriangles.isEmpty()) {
            Integer i;
            if (triangleQueue.isEmpty()) {
                i = unvisitedTriangles.get(0);
            } else {
                i = triangleQueue.poll();
            }
            // A triangle is queued once per shared edge, so many polled entries are already
            // visited and skipped here.
            if (!unvisitedTriangles.contains(i)) {
                continue;
            }
            // i is an Integer, so this removes by value rather than by position.
            unvisitedTriangles.remove(i);
            Vector3i triangle = triangles.get(i);
            int vidx0 = triangle.x;
            int vidx1 = triangle.y;
            int vidx2 = triangle.z;
            Vector2i key01 = getOrderedEdge(vidx0, vidx1);
            Vector2i key12 = getOrderedEdge(vidx1, vidx2);
            Vector2i key20 = getOrderedEdge(vidx2, vidx0);
            // Example: (0, 1, 2) records 0→1, 1→2 and 2→0. Neighbour (0, 1, 3) finds 0→1 recorded
            // from 0, so it is treated as (1, 0, 3), whose edges 1→0, 0→3 and 3→1 then pass
            // verifyAndAdd.
            Boolean exist01 = edgeToOrientation.containsKey(key01);
            Boolean exist12 = edgeToOrientation.containsKey(key12);
            Boolean exist20 = edgeToOrientation.containsKey(key20);
            if (exist01 || exist12 || exist20) {
                // A recorded edge starting at the same vertex means a neighbour already walks
                // vidx0 -> vidx1, so this triangle is flipped by swapping those two corners. Only
                // the first matching edge decides the flip; verifyAndAdd then checks all three.
                if (exist01 && !(edgeToOrientation.get(key01) == null) && edgeToOrientation.get(key01).x == vidx0) {
                    int temp = vidx0;
                    vidx0 = vidx1;
                    vidx1 = temp;
                    if (swap) {
                        int tempX = triangle.x;
                        triangle.x = triangle.y;
                        triangle.y = tempX;
                    }
                } else if (exist12 && !(edgeToOrientation.get(key12) == null) && edgeToOrientation.get(key12).x == vidx1) {
                    int temp = vidx1;
                    vidx1 = vidx2;
                    vidx2 = temp;
                    if (swap) {
                        int tempY = triangle.y;
                        triangle.y = triangle.z;
                        triangle.z = tempY;
                    }
                } else if (exist20 && !(edgeToOrientation.get(key20) == null) && edgeToOrientation.get(key20).x == vidx2) {
                    int temp = vidx2;
                    vidx2 = vidx0;
                    vidx0 = temp;
                    if (swap) {
                        int tempZ = triangle.z;
                        triangle.z = triangle.x;
                        triangle.x = tempZ;
                    }
                }
                // An edge that still runs the way a neighbour already ran it means no flip
                // satisfies both, so false is returned at once.
                if (!verifyAndAdd(vidx0, vidx1, edgeToOrientation)) return false;
                if (!verifyAndAdd(vidx1, vidx2, edgeToOrientation)) return false;
                if (!verifyAndAdd(vidx2, vidx0, edgeToOrientation)) return false;
            } else {
                // The first triangle of a piece, or one sharing no recorded edge, fixes its edge
                // directions as they are.
                edgeToOrientation.put(key01, new Vector2i(vidx0, vidx1));
                edgeToOrientation.put(key12, new Vector2i(vidx1, vidx2));
                edgeToOrientation.put(key20, new Vector2i(vidx2, vidx0));
            }
            // The current triangle is queued again with its neighbours and skipped when polled.
            addTriangleNbsToQueue(key01, adjacentTriangles, triangleQueue);
            addTriangleNbsToQueue(key12, adjacentTriangles, triangleQueue);
            addTriangleNbsToQueue(key20, adjacentTriangles, triangleQueue);
        }
        return true;
    }

    /**
     * Runs the same walk without writing flips; the local swaps still drive the checks, so the
     * answer matches what orientTriangles would reach.
     */
    public Boolean isOrientable() {
        return orientTriangleHelper(triangles, false);
    }

    /**
     * Only the index triples are reordered; triangleNormals and triangleUvs are not touched here.
     * On a false result the walk stops part-way, with the flips made so far kept.
     */
    public Boolean orientTriangles() {
        return orientTriangleHelper(triangles, true);
    }

    /**
     * Rejects the edge when it is already recorded with the same start vertex; a new edge is
     * recorded, and one recorded in the opposite direction is accepted.
     */
    private Boolean verifyAndAdd(int vidx0, int vidx1, Map<Vector2i, Vector2i> edgeToOrientation) {
        Vector2i key = getOrderedEdge(vidx0, vidx1);
        if (edgeToOrientation.containsKey(key)) {
            if (!(edgeToOrientation.get(key) == null) && edgeToOrientation.get(key).x == vidx0) return false;
        } else {
            edgeToOrientation.put(key, new Vector2i(vidx0, vidx1));
        }
        return true;
    }

    /**
     * Every triangle on the edge is queued, the current one included.
     */
    private void addTriangleNbsToQueue(Vector2i edge, Map<Vector2i, List<Integer>> adjacentTriangles, Queue<Integer> triangleQueue) {
        for (int nbTidx : adjacentTriangles.get(edge)) {
            triangleQueue.add(nbTidx);
        }
    }

    /**
     * Sums the signed volumes of the tetrahedra from the origin to each triangle, v0 · (v1 × v2) /
     * 6; for a closed surface the choice of origin cancels out. The sign follows the winding and
     * is positive for faces turning counter-clockwise seen from outside. Returns null with a
     * printed message when a check fails.
     */
    public Double getVolume() {
        double volume = 0d;
        // isWatertight cleans the mesh first, so the volume is summed over the cleaned triangles.
        if (!(isWatertight())) {
            System.out.println("The mesh is not watertight, and the volume cannot be computed!");
            return null;
        }
        // isOrientable only tests; the triangles keep their current winding for the sum below.
        if (!(isOrientable())) {
            System.out.println("The mesh is not orientable, and the volume cannot be computed!");
            return null;
        }
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            Vector3d v0 = vertices.get(triangle.x);
            Vector3d v1 = vertices.get(triangle.y);
            Vector3d v2 = vertices.get(triangle.z);
            // cross with a destination leaves v1 unchanged. Example: triangle (1,0,0), (0,1,0),
            // (0,0,1) adds 1, a tetrahedron of volume 1/6 with the origin.
            volume += v0.dot(v1.cross(v2, new Vector3d(0, 0, 0)));
        }
        volume = volume / 6d;
        return volume;
    }

    /**
     * Compares the axis-aligned bounds of both meshes; boxes that only touch count as overlapping.
     */
    public boolean isBoundingBoxIntersecting(TriangleMesh other) {
        return AABBAABB(this.getMinBound(), this.getMaxBound(), other.getMinBound(), other.getMaxBound());
    }

    /**
     * Box test first, then every pair of triangles, returning on the first hit; the cost grows
     * with the product of the two triangle counts.
     */
    public boolean isIntersecting(TriangleMesh other) {
        if (!isBoundingBoxIntersecting(other)) return false;
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i triangle = triangles.get(i);
            Vector3d p0 = vertices.get(triangle.x);
            Vector3d p1 = vertices.get(triangle.y);
            Vector3d p2 = vertices.get(triangle.z);
            for (int j = 0; j < other.triangles.size(); j++) {
                Vector3i triangle1 = other.triangles.get(j);
                Vector3d q0 = other.vertices.get(triangle1.x);
                Vector3d q1 = other.vertices.get(triangle1.y);
                Vector3d q2 = other.vertices.get(triangle1.z);
                if (triangleTriangle3d(p0, p1, p2, q0, q1, q2)) return true;
            }
        }
        return false;
    }

    /**
     * Builds a new mesh from the listed vertices and the triangles whose three corners are all
     * listed; this mesh is not changed. New indices follow first appearance in indices: [5, 2, 5]
     * gives 5→0 and 2→1, and a triangle (2, 5, 9) is left out because 9 is not listed.
     */
    public TriangleMesh selectByIndex(List<Integer> indices, Boolean cleanup) {
        Boolean hasTriangleMaterialIds = this.hasTriangleMaterialIds();
        Boolean hasTriangleNormals = this.hasTriangleNormals();
        Boolean hasTriangleUvs = this.hasTriangleUvs();
        Boolean hasVertexNormals = this.hasVertexNormals();
        Boolean hasVertexColors = this.hasVertexColors();

        Map<Integer, Integer> newVertInd = new HashMap<>();
        List<Vector3d> newVertices = new ArrayList<>();
        List<Vector3d> newVertexColors = new ArrayList<>();
        List<Vector3d> newVertexNormals = new ArrayList<>();
        List<Vector3i> newTriangles = new ArrayList<>();
        List<String> newMaterialIds = new ArrayList<>();
        List<Vector3d> newTriangleNormals = new ArrayList<>();
        List<Vector2d> newTriangleUvs = new ArrayList<>();

        for (Integer selVidx : indices) {
            // Indices at or past the vertex count are skipped with a message; the check covers
            // only the upper bound.
            if (selVidx >= this.vertices.size()) {
                System.out.println("[SelectByIndex] indices contains index {} out of range. ");
                System.out.println("It is ignored.");
                System.out.println(selVidx);
                continue;
            }
            // A repeated index keeps the position it got first.
            if (newVertInd.containsKey(selVidx)) continue;
            newVertInd.put(selVidx, newVertices.size());
            newVertices.add(vertices.get(selVidx));
            if (hasVertexColors) newVertexColors.add(vertexColors.get(selVidx));
            if (hasVertexNormals) newVertexNormals.add(vertexNormals.get(selVidx));
        }
        // Per-triangle data is copied only for kept triangles, and only from lists the has* checks
        // accepted.
        for (int i = 0; i < this.triangles.size(); i++) {
            Integer nvidx0 = newVertInd.get(triangles.get(i).x);
            Integer nvidx1 = newVertInd.get(triangles.get(i).y);
            Integer nvidx2 = newVertInd.get(triangles.get(i).z);
            // A triangle with any corner outside the selection is left out.
            if ((nvidx0 == null) || (nvidx1 == null) || (nvidx2 == null)) {
            } else {
                newTriangles.add(new Vector3i(nvidx0.intValue(), nvidx1.intValue(), nvidx2.intValue()));
                if (hasTriangleMaterialIds) newMaterialIds.add(triangleMaterialIds.get(i));
                if (hasTriangleNormals) newTriangleNormals.add(triangleNormals.get(i));
                if (hasTriangleUvs) {
                    newTriangleUvs.add(triangleUvs.get(3 * i + 0));
                    newTriangleUvs.add(triangleUvs.get(3 * i + 1));
                    newTriangleUvs.add(triangleUvs.get(3 * i + 2));
                }
            }
        }
        // The materials map is passed by reference, so the result shares it with this mesh, and
        // the adjacency list is null. Lists this mesh lacks are passed as empty lists.
        TriangleMesh res = new TriangleMesh(
                newTriangles, newTriangleNormals, null, newTriangleUvs,
                this.materials, newMaterialIds,
                newVertices, newVertexNormals, newVertexColors
        );
        // The clean-up merges equal-coordinate vertices, removes duplicate triangles, drops unused
        // vertices and then removes degenerate triangles.
        if (cleanup) {
            res.removeDuplicatedVertices();
            res.removeDuplicatedTriangles();
            res.removeUnreferencedVertices();
            res.removeDegenerateTriangles();
        }
        return res;
    }

    /**
     * Returns null with a message for an empty box; otherwise keeps the vertices the box reports
     * as inside, with the triangles among them, and cleans the result.
     */
    public TriangleMesh crop(OrientedBoundingBox bbox) {
        if (bbox.isEmpty()) {
            System.out.println("AxisAlignedBoundingBox either has zeros size, or has wrong bounds.");
            return null;
        }
        return (selectByIndex(bbox.getPointIndicesWithinBoundingBox(vertices), true));
    }

    @Override
    public TriangleMesh transform(Matrix4d transformation) {
        // MeshBase applies the matrix to its own data; this override adds only the triangle
        // normals, which go through transformNormals and are skipped when the list is null or
        // empty.
        super.transform(transformation);
        if ((triangleNormals != null) && (!triangleNormals.isEmpty())) {
            transformNormals(transformation, triangleNormals);
        }
        return this;
    }

    /**
     * Each corner of each triangle gets the other two corners appended to its list, so entries
     * repeat: vertex 0 in (0, 1, 2) and (0, 2, 3) gets [1, 2, 2, 3].
     */
    public TriangleMesh computeAdjacencyList() {
        // The old list is cleared in place, which also empties it for anyone holding the same list
        // object, and a new list then replaces the field.
        if (adjacencyList != null) {
            adjacencyList.clear();
        }
        Map<Integer, List<Integer>> adjMap = new HashMap<>();
        List<List<Integer>> adjList = new ArrayList<>();
        // one list per vertex, so a vertex used by no triangle keeps an empty one
        for (int i = 0; i < vertices.size(); i++) adjList.add(new ArrayList<>());
        for (Vector3i triangle : triangles) {
            if (adjMap.containsKey(triangle.x)) {
                List<Integer> list = adjMap.get(triangle.x);
                list.add(triangle.y);
                list.add(triangle.z);
            } else {
                List<Integer> temp = new ArrayList<>();
                temp.add(triangle.y);
                temp.add(triangle.z);
                adjMap.put(triangle.x, temp);
            }
            if (adjMap.containsKey(triangle.y)) {
                List<Integer> list = adjMap.get(triangle.y);
                list.add(triangle.x);
                list.add(triangle.z);
            } else {
                List<Integer> temp = new ArrayList<>();
                temp.add(triangle.x);
                temp.add(triangle.z);
                adjMap.put(triangle.y, temp);
            }
            if (adjMap.containsKey(triangle.z)) {
                List<Integer> list = adjMap.get(triangle.z);
                list.add(triangle.x);
                list.add(triangle.y);
            } else {
                List<Integer> temp = new ArrayList<>();
                temp.add(triangle.x);
                temp.add(triangle.y);
                adjMap.put(triangle.z, temp);
            }

        }
        for (Map.Entry<Integer, List<Integer>> entry : adjMap.entrySet()) {
            // Each key is a vertex index used as a position and must be below the vertex count.
            adjList.set(entry.getKey(), entry.getValue());
        }
        adjacencyList = adjList;
        return this;
    }

    /**
     * Sorted keys ignore winding, so (1, 2, 3) and (3, 2, 1) count as duplicates; List.contains
     * makes the check quadratic in the triangle count.
     */
    public boolean hasDuplicatedTriangles() {
        List<Vector3i> orderedTriangleIndex = new ArrayList<>();
        int oldTriangleNum = triangles.size();
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i index = getOrderedTriangle(triangles.get(i).x, triangles.get(i).y, triangles.get(i).z);
            if (orderedTriangleIndex.contains(index)) {
                return true;
            }
            orderedTriangleIndex.add(index);
        }
        return false;
    }

    /**
     * Compacts in place with a write index k that trails the read index i, keeping the first
     * triangle of each sorted key and moving its normal, id and three UVs into slot k; e.g. A, B,
     * A', C leaves A, B, C with k = 3.
     */
    public TriangleMesh removeDuplicatedTriangles() {
        Map<Vector3i, Integer> triangleToOldIndex = new HashMap<>();
        boolean hasTriNormal = hasTriangleNormals();
        boolean hasTriUvs = hasTriangleUvs();
        boolean hasTriMaterialIds = hasTriangleMaterialIds();
        int oldTriangleNum = triangles.size();
        int k = 0;
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i index = getOrderedTriangle(triangles.get(i).x, triangles.get(i).y, triangles.get(i).z);
            if (!triangleToOldIndex.containsKey(index)) {
                triangleToOldIndex.put(index, i);
                // k <= i, so slot k has already been read and can be overwritten.
                triangles.set(k, triangles.get(i));
                if (hasTriNormal) {
                    triangleNormals.set(k, triangleNormals.get(i));
                }
                if (hasTriMaterialIds) {
                    triangleMaterialIds.set(k, triangleMaterialIds.get(i));
                }
                if (hasTriUvs) {
                    triangleUvs.set(k * 3, triangleUvs.get(i * 3));
                    triangleUvs.set(k * 3 + 1, triangleUvs.get(i * 3 + 1));
                    triangleUvs.set(k * 3 + 2, triangleUvs.get(i * 3 + 2));
                }
                k += 1;
            }
        }
        // subList(k, size).clear() drops the tail left over from the compaction.
        triangles.subList(k, triangles.size()).clear();
        if (hasTriNormal) triangleNormals.subList(k, triangleNormals.size()).clear();
        if (hasTriMaterialIds) triangleMaterialIds.subList(k, triangleMaterialIds.size()).clear();
        if (hasTriUvs) triangleUvs.subList(k * 3, triangleUvs.size()).clear();
        // The adjacency list is rebuilt only when triangles were removed and a list matching the
        // vertex count exists.
        if ((k < oldTriangleNum) && hasAdjacencyList()) {
            computeAdjacencyList();
        }
        return this;
    }

    /**
     * Unlike removeDuplicatedTriangles, the key here is the triple rotated to start at its
     * smallest index, which keeps winding: (1, 2, 3) and (2, 3, 1) match, (1, 3, 2) does not.
     * Later copies are returned as the stored Vector3i objects.
     */
    public List<Vector3i> getDuplicatedTriangles() {
        Map<Vector3i, Integer> triangleToOldIndex = new HashMap<>();
        List<Vector3i> duplicatedTriangles = new ArrayList<>();
        int oldTriangleNum = triangles.size();
        int k = 0;
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i index;
            // x <= y and x <= z keep (x, y, z); otherwise the smallest index moves to the front
            // without changing the cyclic order, e.g. (5, 2, 7) gives (2, 7, 5).
            if (triangles.get(i).x <= triangles.get(i).y) {
                if (triangles.get(i).x <= triangles.get(i).z) {
                    index = new Vector3i(triangles.get(i).x, triangles.get(i).y, triangles.get(i).z);
                } else {
                    index = new Vector3i(triangles.get(i).z, triangles.get(i).x, triangles.get(i).y);
                }
            } else {
                if (triangles.get(i).y <= triangles.get(i).z) {
                    index = new Vector3i(triangles.get(i).y, triangles.get(i).z, triangles.get(i).x);
                } else {
                    index = new Vector3i(triangles.get(i).z, triangles.get(i).x, triangles.get(i).y);
                }
            }
            if (triangleToOldIndex.containsKey(index)) {
                duplicatedTriangles.add(triangles.get(i));
            } else {
                triangleToOldIndex.put(index, i);
            }
        }
        if ((k < oldTriangleNum) && hasAdjacencyList()) {
            computeAdjacencyList();
        }
        return duplicatedTriangles;
    }

    public boolean hasDegenerateTriangles() {
        int oldTriangleNum = triangles.size();
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i triangle = triangles.get(i);
            // A triangle counts as sound when its three indices differ or its area is non-zero. A
            // repeated index gives zero area, so only a repeated index makes a triangle degenerate
            // here, and three distinct collinear corners pass.
            boolean isNonDegenerate = ((triangle.x != triangle.y) && (triangle.y != triangle.z) && (triangle.z != triangle.x)) || (getTriangleArea(i) != 0);
            if (!isNonDegenerate) return true;
        }
        return false;
    }

    /**
     * Same in-place compaction as removeDuplicatedTriangles, keeping the triangles that pass the
     * sound test from hasDegenerateTriangles.
     */
    public TriangleMesh removeDegenerateTriangles() {
        boolean hasTriNormal = hasTriangleNormals();
        boolean hasTriUvs = hasTriangleUvs();
        boolean hasTriMaterialIds = hasTriangleMaterialIds();
        int oldTriangleNum = triangles.size();
        int k = 0;
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i triangle = triangles.get(i);
            // E.g. (4, 4, 9) is dropped, while (1, 2, 3) on collinear points stays because its
            // indices differ.
            boolean isNonDegenerate = ((triangle.x != triangle.y) && (triangle.y != triangle.z) && (triangle.z != triangle.x)) || (getTriangleArea(i) != 0);
            if (isNonDegenerate) {
                triangles.set(k, triangles.get(i));
                if (hasTriNormal) {
                    triangleNormals.set(k, triangleNormals.get(i));
                }
                if (hasTriMaterialIds) {
                    triangleMaterialIds.set(k, triangleMaterialIds.get(i));
                }
                if (hasTriUvs) {
                    triangleUvs.set(k * 3, triangleUvs.get(i * 3));
                    triangleUvs.set(k * 3 + 1, triangleUvs.get(i * 3 + 1));
                    triangleUvs.set(k * 3 + 2, triangleUvs.get(i * 3 + 2));
                }
                k++;
            }
        }
        triangles.subList(k, triangles.size()).clear();
        if (hasTriNormal) triangleNormals.subList(k, triangleNormals.size()).clear();
        if (hasTriMaterialIds) triangleMaterialIds.subList(k, triangleMaterialIds.size()).clear();
        if (hasTriUvs) triangleUvs.subList(k * 3, triangleUvs.size()).clear();
        // Same adjacency rule as in removeDuplicatedTriangles.
        if ((k < oldTriangleNum) && hasAdjacencyList()) {
            computeAdjacencyList();
        }
        return this;
    }

    public List<Vector3i> getDegenerateTriangles() {
        List<Vector3i> degenerateTriangles = new ArrayList<>();
        int oldTriangleNum = triangles.size();
        int k = 0;
        for (int i = 0; i < oldTriangleNum; i++) {
            Vector3i triangle = triangles.get(i);
            // Here either a repeated index or an exactly zero area qualifies, so collinear
            // triangles with distinct indices are listed as well.
            if ((triangle.x == triangle.y) || (triangle.y == triangle.z) || (triangle.z == triangle.x) || (getTriangleArea(i) == 0)) {
                degenerateTriangles.add(triangles.get(i));
            }
        }
        if ((k < oldTriangleNum) && hasAdjacencyList()) {
            computeAdjacencyList();
        }
        return degenerateTriangles;
    }

    /**
     * The adjacency list counts only with one entry per vertex; once vertices are added or removed
     * it no longer qualifies.
     */
    public boolean hasAdjacencyList() {
        return (vertices.size() > 0) && (adjacencyList != null) && (adjacencyList.size() == vertices.size());
    }

    @Override
    public TriangleMesh normalizeNormals() {
        super.normalizeNormals();
        // Normalizing a zero vector gives NaN in every component, so testing x is enough; such
        // normals become (0, 0, 1).
        for (int i = 0; i < triangleNormals.size(); i++) {
            triangleNormals.get(i).normalize();
            if (Double.isNaN(triangleNormals.get(i).x)) {
                triangleNormals.set(i, new Vector3d(0.0, 0.0, 1.0));
            }
        }
        return this;
    }

    /**
     * Returns index pairs (i, j), i < j, of triangles that share no vertex and whose boxes and
     * shapes overlap. The merge and clean-up renumber the mesh first, and the pair loop is
     * quadratic in the triangle count.
     */
    public List<Vector2i> getSelfIntersectingTriangles() {
        this.removeDuplicatedVertices();
        this.removeUnreferencedVertices();

        List<Vector2i> selfIntersectingTriangles = new ArrayList<>();
        for (int tIdx0 = 0; tIdx0 < triangles.size() - 1; tIdx0++) {
            Vector3i triaP = triangles.get(tIdx0);
            Vector3d p0 = vertices.get(triaP.x);
            Vector3d p1 = vertices.get(triaP.y);
            Vector3d p2 = vertices.get(triaP.z);
            // Box of the first triangle, computed once per outer step.
            Vector3d bbMin1 = new Vector3d(Math.min(p0.x, Math.min(p1.x, p2.x)), Math.min(p0.y, Math.min(p1.y, p2.y)), Math.min(p0.z, Math.min(p1.z, p2.z)));
            Vector3d bbMax1 = new Vector3d(Math.max(p0.x, Math.max(p1.x, p2.x)), Math.max(p0.y, Math.max(p1.y, p2.y)), Math.max(p0.z, Math.max(p1.z, p2.z)));
            for (int tIdx1 = tIdx0 + 1; tIdx1 < triangles.size(); tIdx1++) {
                Vector3i triaQ = triangles.get(tIdx1);
                Vector3d q0 = vertices.get(triaQ.x);
                Vector3d q1 = vertices.get(triaQ.y);
                Vector3d q2 = vertices.get(triaQ.z);
                // Triangles sharing any vertex index are skipped, so neighbours meeting along an
                // edge or at a corner are never reported.
                if ((triaP.x != triaQ.x) && (triaP.x != triaQ.y) && (triaP.x != triaQ.z) &&
                        (triaP.y != triaQ.x) && (triaP.y != triaQ.y) && (triaP.y != triaQ.z) &&
                        (triaP.z != triaQ.x) && (triaP.z != triaQ.y) && (triaP.z != triaQ.z)) {
                    // != compares object references, so corners that are the same Vector3d object
                    // under different indices are skipped too.
                    if ((p0 != q0) && (p0 != q1) && (p0 != q2) &&
                            (p1 != q0) && (p1 != q1) && (p1 != q2) &&
                            (p2 != q0) && (p2 != q1) && (p2 != q2)) {
                        Vector3d bbMin2 = new Vector3d(Math.min(q0.x, Math.min(q1.x, q2.x)), Math.min(q0.y, Math.min(q1.y, q2.y)), Math.min(q0.z, Math.min(q1.z, q2.z)));
                        Vector3d bbMax2 = new Vector3d(Math.max(q0.x, Math.max(q1.x, q2.x)), Math.max(q0.y, Math.max(q1.y, q2.y)), Math.max(q0.z, Math.max(q1.z, q2.z)));
                        // Both tests are evaluated and both must hold.
                        boolean isAB = AABBAABB(bbMin1, bbMax1, bbMin2, bbMax2);
                        boolean isT3d = triangleTriangle3d(p0, p1, p2, q0, q1, q2);
                        if (isAB && isT3d) {
                            selfIntersectingTriangles.add(new Vector2i(tIdx0, tIdx1));
                        }
                    }
                }
            }
        }
        return selfIntersectingTriangles;
    }

    /**
     * Boxes overlap unless they are separated on some axis; the strict comparisons make touching
     * boxes, e.g. max0.x = 1 and min1.x = 1, count as overlapping.
     */
    private boolean AABBAABB(Vector3d min0, Vector3d max0, Vector3d min1, Vector3d max1) {
        if (max0.x < min1.x) return false;
        if (min0.x > max1.x) return false;
        if (max0.y < min1.y) return false;
        if (min0.y > max1.y) return false;
        if (max0.z < min1.z) return false;
        if (min0.z > max1.z) return false;
        return true;
    }

    /**
     * Moves the six corners to their mean and divides each axis by its sample standard deviation
     * before the exact test. Per-axis scaling is affine, so whether the triangles meet is
     * unchanged, while EPSILON inside noDivTriTriIsect then acts on values of similar size
     * whatever the mesh's units.
     */
    private boolean triangleTriangle3d(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d q0, Vector3d q1, Vector3d q2) {
        Vector3d mu = p0.add(p1, new Vector3d());
        mu = mu.add(p2);
        mu = mu.add(q0);
        mu = mu.add(q1);
        mu = mu.add(q2);
        mu = mu.div(6.0);

        // mul with a vector multiplies component-wise, giving the per-axis squares of each offset.
        Vector3d squareVect = p0.sub(mu, new Vector3d()).mul((p0.sub(mu, new Vector3d())));
        squareVect = squareVect.add(p1.sub(mu, new Vector3d()).mul((p1.sub(mu, new Vector3d()))));
        squareVect = squareVect.add(p2.sub(mu, new Vector3d()).mul((p2.sub(mu, new Vector3d()))));
        squareVect = squareVect.add(q0.sub(mu, new Vector3d()).mul((q0.sub(mu, new Vector3d()))));
        squareVect = squareVect.add(q1.sub(mu, new Vector3d()).mul((q1.sub(mu, new Vector3d()))));
        squareVect = squareVect.add(q2.sub(mu, new Vector3d()).mul((q2.sub(mu, new Vector3d()))));
        // Dividing by 5, one less than the six points, gives the sample variance per axis.
        squareVect = squareVect.div(5.0);
        Vector3d sigma = new Vector3d(Math.sqrt(squareVect.x), Math.sqrt(squareVect.y), Math.sqrt(squareVect.z));
        // Keeps the divisor non-zero when all six points share a coordinate: all z = 0 gives
        // sigma.z = 1e-12 and every z stays 0.
        sigma = sigma.add(1e-12, 1e-12, 1e-12);
        Vector3d p0m = p0.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);
        Vector3d p1m = p1.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);
        Vector3d p2m = p2.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);
        Vector3d q0m = q0.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);
        Vector3d q1m = q1.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);
        Vector3d q2m = q2.sub(mu, new Vector3d()).div(sigma.x, sigma.y, sigma.z);

        // Any non-zero result means the triangles intersect.
        return noDivTriTriIsect(p0m, p1m, p2m, q0m, q1m, q2m) != 0;
    }

    /**
     * Returns 1 when triangle v and triangle u intersect and 0 otherwise. It rejects early when
     * either triangle lies wholly on one side of the other's plane; otherwise it compares the
     * intervals in which both triangles cross the line where the planes meet, with divisions
     * replaced by cross-multiplication, and coplanar triangles go to a 2D test.
     */
    public int noDivTriTriIsect(Vector3d v0, Vector3d v1, Vector3d v2, Vector3d u0, Vector3d u1, Vector3d u2) {
        double d1, d2;
        double du0, du1, du2, dv0, dv1, dv2;
        Vector3d D = new Vector3d();
        double bb, cc, max;
        double xx, yy, xxyy, tmp;

        // compute plane equation of triangle(v0,v1,v2)
        Vector3d E1 = new Vector3d();
        Vector3d E2 = new Vector3d();
        Vector3d N1 = new Vector3d();
        Vector3d N2 = new Vector3d();
        // sub and cross with a destination write into E1, E2 and N1 and leave the corners
        // unchanged.
        v1.sub(v0, E1);
        v2.sub(v0, E2);
        E1.cross(E2, N1);
        // d1 makes N1 · X + d1 zero for every point X on the plane through v0.
        d1 = -N1.dot(v0);

        // plane equation 1: N1.X+d1=0

        // put U0,U1,U2 into plane equation 1 to compute signed distances to the plane
        du0 = N1.dot(u0) + d1;
        // Each du is a signed distance scaled by |N1|; its sign tells which side of v's plane the
        // corner of u is on.
        du1 = N1.dot(u1) + d1;
        du2 = N1.dot(u2) + d1;

        // coplanarity robustness check
        if (USE_EPSILON_TEST) {
            // Values within EPSILON are taken as on the plane, so rounding noise near a touching
            // corner does not decide the side.
            if (Math.abs(du0) < EPSILON) {
                du0 = 0.0;
            }
            if (Math.abs(du1) < EPSILON) {
                du1 = 0.0;
            }
            if (Math.abs(du2) < EPSILON) {
                du2 = 0.0;
            }
        }
        // Both products positive means the three corners of u share one strict sign, e.g.
        // distances 2, 1, 3; a zero distance makes a product zero and lets the test go on.
        double du0du1 = du0 * du1;
        double du0du2 = du0 * du2;

        if (du0du1 > 0.0f && du0du2 > 0.0f) { // same sign on all of them + not equal 0 ?
            return 0;                    // no intersection occurs
        }

        // compute plane of triangle (U0,U1,U2)
        u1.sub(u0, E1);
        // E1 and E2 are reused for the edges of u.
        u2.sub(u0, E2);
        E1.cross(E2, N2);
        d2 = -N2.dot(u0);

        // plane equation 2: N2.X+d2=0

        // put V0,V1,V2 into plane equation 2
        dv0 = N2.dot(v0) + d2;
        dv1 = N2.dot(v1) + d2;
        dv2 = N2.dot(v2) + d2;

        if (USE_EPSILON_TEST) {
            if (Math.abs(dv0) < EPSILON) {
                dv0 = 0.0;
            }
            if (Math.abs(dv1) < EPSILON) {
                dv1 = 0.0;
            }
            if (Math.abs(dv2) < EPSILON) {
                dv2 = 0.0;
            }
        }

        // Same rule for the corners of v against u's plane.
        double dv0dv1 = dv0 * dv1;
        double dv0dv2 = dv0 * dv2;

        if (dv0dv1 > 0.0f && dv0dv2 > 0.0f) { // same sign on all of them + not equal 0 ?
            return 0;                     // no intersection occurs
        }

        // compute direction of intersection line
        N1.cross(N2, D);

        // compute and index to the largest component of D
        max = Math.abs(D.x);
        // Index of D's largest component; projecting onto that axis keeps the order of points
        // along the intersection line while avoiding a dot product.
        short index = 0;
        bb = Math.abs(D.y);
        cc = Math.abs(D.z);
        if (bb > max) {
            max = bb;
            index = 1;
        }
        if (cc > max) {
            max = cc;
            index = 2;
        }

        // this is the simplified projection onto L
        double vp0 = v0.get(index);
        // vp and up are the corners' coordinates on that axis.
        double vp1 = v1.get(index);
        double vp2 = v2.get(index);

        double up0 = u0.get(index);
        double up1 = u1.get(index);
        double up2 = u2.get(index);

        // compute interval for triangle 1
        double a, b, c, x0, x1;
        // abc receives a, b, c, x0 and x1 from newComputeIntervals; the interval ends are a + b /
        // x0 and a + c / x1.
        double[] abc = new double[5];
        int res1 = newComputeIntervals(vp0, vp1, vp2, dv0, dv1, dv2, dv0dv1, dv0dv2, N1, v0, v1, v2, u0, u1, u2, abc);
        // A 1 here can only come from the coplanar branch, which has already decided the answer.
        if (res1 == 1) return 1;
        a = abc[0];
        b = abc[1];
        c = abc[2];
        x0 = abc[3];
        x1 = abc[4];

        // compute interval for triangle 2
        double d, e, f, y0, y1;
        double[] def = new double[5];
        int res2 = newComputeIntervals(up0, up1, up2, du0, du1, du2, du0du1, du0du2, N1, v0, v1, v2, u0, u1, u2, def);
        if (res2 == 1) return 1;
        d = def[0];
        e = def[1];
        f = def[2];
        y0 = def[3];
        y1 = def[4];

        // Multiplying every end by x0 x1 y0 y1 removes the divisions: (a + b / x0) times that
        // product is a * xxyy + b * x1 * yy, as computed below. Both triangles use the same
        // factor, so their ends stay comparable; a negative factor reverses both intervals, and
        // sortMin puts each back in order.
        xx = x0 * x1;
        yy = y0 * y1;
        xxyy = xx * yy;

        tmp = a * xxyy;
        Vector3d isect1 = new Vector3d();
        isect1.x = tmp + b * x1 * yy;
        isect1.y = tmp + c * x0 * yy;

        tmp = d * xxyy;
        Vector3d isect2 = new Vector3d();
        isect2.x      = tmp + e * xx * y1;
        isect2.y      = tmp + f * xx * y0;

        sortMin(isect1);
        sortMin(isect2);

        // Strict comparisons, so intervals that only meet at an end, such as [0, 1] and [1, 2],
        // report no intersection.
        if (isect1.y > isect2.x && isect2.y > isect1.x) {
            return 1;
        }
        return 0;
    }

    /**
     * Swaps so that x holds the smaller end; z is not used.
     */
    private void sortMin(Vector3d isect) {
        if (isect.x > isect.y) {
            double t = isect.x;
            isect.x = isect.y;
            isect.y = t;
        }
    }

    /**
     * Picks the corner that lies alone on its side of the other plane as the pivot and writes its
     * projection and the scaled offsets to the two crossing points. Example: distances 1, 2, -1
     * take the first branch with pivot v2, x0 = d2 - d0 = -2 and b = (vv0 - vv2) * d2, so the end
     * is vv2 + (vv0 - vv2) * (-1) / (-2), halfway from v2 to v0 where the distance passes zero.
     */
    private int newComputeIntervals(double vv0, double vv1, double vv2, double d0, double d1, double d2, double d0d1, double d0d2, Vector3d N1, Vector3d v0, Vector3d v1, Vector3d v2, Vector3d u0, Vector3d u1, Vector3d u2, double[] abc) {

        if (d0d1 > 0.0f) {
            // here we know that D0D2<=0.0
            // that is D0, D1 are on the same side, D2 on the other or on the plane
            abc[0] = vv2;
            // b and c are the numerators of the offsets from the pivot; the denominators are
            // stored as x0 and x1.
            abc[1] = (vv0 - vv2) * d2;
            abc[2] = (vv1 - vv2) * d2;
            abc[3] = d2 - d0;
            abc[4] = d2 - d1;
        } else if (d0d2 > 0.0f) {
            // here we know that d0d1<=0.0
            abc[0] = vv1;
            // v0 and v2 share a side, so v1 is the pivot.
            abc[1] = (vv0 - vv1) * d1;
            abc[2] = (vv2 - vv1) * d1;
            abc[3] = d1 - d0;
            abc[4] = d1 - d2;
        } else if (d1 * d2 > 0.0f || d0 != 0.0f) {
            // here we know that d0d1<=0.0 or that D0!=0.0
            abc[0] = vv0;
            // v0 is the pivot: either v1 and v2 share a side, or v0 is off the plane while another
            // corner lies on it.
            abc[1] = (vv1 - vv0) * d0;
            abc[2] = (vv2 - vv0) * d0;
            abc[3] = d0 - d1;
            abc[4] = d0 - d2;
        } else if (d1 != 0.0f) {
            // Only v1 is off the plane, so it is the pivot.
            abc[0] = vv1;
            abc[1] = (vv0 - vv1) * d1;
            abc[2] = (vv2 - vv1) * d1;
            abc[3] = d1 - d0;
            abc[4] = d1 - d2;
        } else if (d2 != 0.0f) {
            // Only v2 is off the plane.
            abc[0] = vv2;
            abc[1] = (vv0 - vv2) * d2;
            abc[2] = (vv1 - vv2) * d2;
            abc[3] = d2 - d0;
            abc[4] = d2 - d1;
        } else {
            // triangles are coplanar
            return coplanarTriTri(N1, v0, v1, v2, u0, u1, u2);
        }
        // After a coplanar miss abc stays all zero, which gives zero-length intervals and a 0 from
        // the strict overlap test in the caller.
        return 0;
    }

    /**
     * Drops the coordinate where the normal is largest and tests in the other two: any edge of v
     * crossing any edge of u, then v0 inside u, then u0 inside v. One corner each suffices for
     * containment, because without crossing edges one triangle lies inside the other only if all
     * its corners do.
     */
    private int coplanarTriTri(Vector3d N, Vector3d v0, Vector3d v1, Vector3d v2, Vector3d u0, Vector3d u1, Vector3d u2) {
        double[] A = new double[3];
        short i0, i1;
        // i0 and i1 are the kept axes: x largest keeps (y, z), y largest keeps (x, z), z largest
        // keeps (x, y).
        A[0] = Math.abs(N.x);
        A[1] = Math.abs(N.y);
        A[2] = Math.abs(N.z);
        if (A[0] > A[1]) {
            if (A[0] > A[2]) {
                i0 = 1; // A[0] is greatest
                i1 = 2;
            } else {
                i0 = 0; // A[2] is greatest
                i1 = 1;
            }
        } else // A[0]<=A[1]
        {
            if (A[2] > A[1]) {
                i0 = 0; // A[2] is greatest
                i1 = 1;
            } else {
                i0 = 0; // A[1] is greatest
                i1 = 2;
            }
        }
        // Each call tests one edge of v against the three edges of u.
        int edgTri0 = edgeAgainstTriEdges(v0, v1, u0, u1, u2, i0, i1);
        if (edgTri0 == 1) return 1;
        int edgTri1 = edgeAgainstTriEdges(v1, v2, u0, u1, u2, i0, i1);
        if (edgTri1 == 1) return 1;
        int edgTri2 = edgeAgainstTriEdges(v2, v0, u0, u1, u2, i0, i1);
        if (edgTri2 == 1) return 1;

        int pointTri0 = pointInTri(v0, u0, u1, u2, i0, i1);
        if (pointTri0 == 1) return 1;
        int pointTri1 = pointInTri(u0, v0, v1, v2, i0, i1);
        if (pointTri1 == 1) return 1;
        return 0;
    }

    private int edgeAgainstTriEdges(Vector3d v0, Vector3d v1, Vector3d u0, Vector3d u1, Vector3d u2, short i0, short i1) {
        // Ax and Ay form the edge v0→v1 in the projected plane.
        double Ax = v1.get(i0) - v0.get(i0);
        double Ay = v1.get(i1) - v0.get(i1);

        if (edgeEdgeTest(v0, u0, u1, Ax, Ay, i0, i1) == 1) return 1;

        if (edgeEdgeTest(v0, u1, u2, Ax, Ay, i0, i1) == 1) return 1;

        if (edgeEdgeTest(v0, u2, u0, Ax, Ay, i0, i1) == 1) return 1;
        return 0;
    }

    /**
     * Solves the 2D crossing of segment v0 + s A with segment u0 + t (u1 - u0) through cross
     * products: f is the shared denominator, d and e the numerators. Both parameters lie in [0, 1]
     * when d and e fall between 0 and f, so crossings at segment ends count; parallel segments
     * give f = 0 and no hit.
     */
    private int edgeEdgeTest(Vector3d v0, Vector3d u0, Vector3d u1, double Ax, double Ay, short i0, short i1) {
        double Bx, By, Cx, Cy, e, f, d;
        Bx = u0.get(i0) - u1.get(i0);
        By = u0.get(i1) - u1.get(i1);
        Cx = v0.get(i0) - u0.get(i0);
        Cy = v0.get(i1) - u0.get(i1);
        f = Ay * Bx - Ax * By;
        d = By * Cx - Bx * Cy;
        if ((f > 0 && d >= 0 && d <= f) || (f < 0 && d <= 0 && d >= f)) {
            e = Ax * Cy - Ay * Cx;
            if (f > 0) {
                if (e >= 0 && e <= f) return 1;
            } else {
                if (e <= 0 && e >= f) return 1;
            }
        }
        return 0;
    }

    /**
     * Builds the line a x + b y + c = 0 through each edge of u and evaluates it at v0; the same
     * non-zero sign for all three means v0 is strictly inside, so a point on an edge gives 0.
     */
    private int pointInTri(Vector3d v0, Vector3d u0, Vector3d u1, Vector3d u2, short i0, short i1) {
        double a, b, c, d0, d1, d2;
        a = u1.get(i1) - u0.get(i1);
        b = -(u1.get(i0) - u0.get(i0));
        c = -a * u0.get(i0) - b * u0.get(i1);
        d0 = a * v0.get(i0) + b * v0.get(i1) + c;

        a = u2.get(i1) - u1.get(i1);
        b = -(u2.get(i0) - u1.get(i0));
        c = -a * u1.get(i0) - b * u1.get(i1);
        d1 = a * v0.get(i0) + b * v0.get(i1) + c;

        a = u0.get(i1) - u2.get(i1);
        b = -(u0.get(i0) - u2.get(i0));
        c = -a * u2.get(i0) - b * u2.get(i1);
        d2 = a * v0.get(i0) + b * v0.get(i1) + c;

        // Either winding of u works, since only agreement of the signs is tested.
        if (d0 * d1 > 0f && d0 * d2 > 0f) {
            return 1;
        }
        return 0;

    }

    /**
     * Returns (a, b, c, d) with (a, b, c) the unit normal and a x + b y + c z + d = 0 on the
     * plane; e.g. (0,0,0), (1,0,0), (0,1,0) give (0, 0, 1, 0). Coincident or collinear corners
     * give all zeros.
     */
    public Vector4d computeTrianglePlane(Vector3d p0, Vector3d p1, Vector3d p2) {
        // Copies keep the input points unchanged.
        Vector3d e0 = new Vector3d(p1).sub(p0, new Vector3d());
        Vector3d e1 = new Vector3d(p2).sub(p0, new Vector3d());
        Vector3d abc = e0.cross(e1);

        double norm = Math.sqrt(abc.x * abc.x + abc.y * abc.y + abc.z * abc.z);
        if (norm == 0) {
            return new Vector4d(0, 0, 0, 0);
        }
        abc = abc.div(norm, new Vector3d());
        double d = -abc.dot(p0);
        return new Vector4d(abc.get(0), abc.get(1), abc.get(2), d);
    }

    /**
     * Uses the stored winding, so flipping the triangle negates the result.
     */
    public Vector4d getTrianglePlane(Integer triangleIdx) {
        Vector3i triangle = triangles.get(triangleIdx);
        Vector3d vertex0 = vertices.get(triangle.get(0));
        Vector3d vertex1 = vertices.get(triangle.get(1));
        Vector3d vertex2 = vertices.get(triangle.get(2));
        return computeTrianglePlane(vertex0, vertex1, vertex2);
    }

    /**
     * Counts V + F - E with each undirected edge once; a closed tetrahedron gives 4 + 4 - 6 = 2.
     * Vertices used by no triangle still count in V.
     */
    public int eulerPoincareCharacteristic() {
        Set<Vector2i> edges = new HashSet<>();
        for (Vector3i triangle : triangles) {
            edges.add(getOrderedEdge(triangle.get(0), triangle.get(1)));
            edges.add(getOrderedEdge(triangle.get(0), triangle.get(2)));
            edges.add(getOrderedEdge(triangle.get(1), triangle.get(2)));
        }

        int E = edges.size();
        int V = vertices.size();
        int F = triangles.size();
        return V + F - E;
    }

    /**
     * Builds a mask with true for each listed index; indices at or past the vertex count are
     * ignored, and repeats are harmless.
     */
    public void removeVerticesByIndex(List<Integer> vertexIndices) {
        List<Boolean> vertexMask = new ArrayList<>();
        for (int i = 0; i < vertices.size(); i++) {
            vertexMask.add(false);
        }

        for (int vIdx : vertexIndices) {
            if (vIdx < vertices.size()) {
                vertexMask.set(vIdx, true);
            }
        }
        removeVerticesByMask(vertexMask);
    }

    /**
     * true in the mask removes that vertex. Kept vertices are compacted in order, triangles
     * touching a removed vertex are dropped and the rest renumbered: mask [F, T, F, F] maps 0→0,
     * 2→1, 3→2, turns (0, 2, 3) into (0, 1, 2) and drops (0, 1, 2).
     */
    public void removeVerticesByMask(List<Boolean> vertexMask) {
        if (vertexMask.size() != vertices.size()) {
            System.out.println("vertexMask has a different size than vertices");
            return;
        }

        boolean hasNormal = hasVertexNormals();
        boolean hasColor = hasVertexColors();
        int toVidx = 0;
        int fromVidx = 0;
        Map<Integer, Integer> vertexMap = new HashMap<>();

        // Writes go to slot toVidx <= fromVidx, which has already been read.
        for (int fromVidx0 = 0; fromVidx0 < vertices.size(); fromVidx0++) {
            fromVidx = fromVidx0;
            if (!vertexMask.get(fromVidx)) {
                vertexMap.put(fromVidx, toVidx);
                vertices.set(toVidx, vertices.get(fromVidx));
                if (hasNormal) {
                    vertexNormals.set(toVidx, vertexNormals.get(fromVidx));
                }
                if (hasColor) {
                    vertexColors.set(toVidx, vertexColors.get(fromVidx));
                }
                toVidx++;
            }
        }
        vertices.subList(toVidx, vertices.size()).clear();
        if (hasNormal) {
            vertexNormals.subList(toVidx, vertexNormals.size()).clear();
        }
        if (hasColor) {
            vertexColors.subList(toVidx, vertexColors.size()).clear();
        }

        // The mask is read with the old indices before a triangle is renumbered, so the order of
        // these two steps matters.
        List<Boolean> triangleMask = new ArrayList<>();
        for (int tIdx = 0; tIdx < triangles.size(); tIdx++) {
            Vector3i triangle = triangles.get(tIdx);
            // add at tIdx acts as an append, since the list holds exactly tIdx entries.
            triangleMask.add(tIdx, vertexMask.get(triangle.x) || vertexMask.get(triangle.y) || vertexMask.get(triangle.z));
            if (!triangleMask.get(tIdx)) {
                // set mutates the stored Vector3i in place; vertexMap has all three corners
                // because none of them is removed.
                triangle.set(vertexMap.get(triangle.x), vertexMap.get(triangle.y), vertexMap.get(triangle.z));
            }
        }
        removeTrianglesByMask(triangleMask);
    }

    /**
     * true in the mask removes that triangle; kept triangles and their normals, UVs and ids move
     * down in order. Vertices stay in place, so some may become unused.
     */
    public void removeTrianglesByMask(List<Boolean> triangleMask) {
        if (triangleMask.size() != triangles.size()) {
            System.out.println("triangleMask has a different size than triangles");
            return;
        }

        boolean hasTriNormal = hasTriangleNormals();
        boolean hasTriUvs = hasTriangleUvs();
        boolean hasTriMatIds = hasTriangleMaterialIds();
        int toTidx = 0;
        int fromTidx = 0;

        for (int fromTidx0 = 0; fromTidx0 < triangles.size(); fromTidx0++) {
            fromTidx = fromTidx0;
            if (!triangleMask.get(fromTidx)) {
                triangles.set(toTidx, triangles.get(fromTidx));
                if (hasTriNormal) {
                    triangleNormals.set(toTidx, triangleNormals.get(fromTidx));
                }
                if (hasTriUvs) {
                    triangleUvs.set(toTidx * 3, triangleUvs.get(fromTidx * 3));
                    triangleUvs.set(toTidx * 3 + 1, triangleUvs.get(fromTidx * 3 + 1));
                    triangleUvs.set(toTidx * 3 + 2, triangleUvs.get(fromTidx * 3 + 2));
                }
                if (hasTriMatIds) {
                    triangleMaterialIds.set(toTidx, triangleMaterialIds.get(fromTidx));
                }
                toTidx++;
            }
        }
        triangles.subList(toTidx, triangles.size()).clear();
        if (hasTriNormal) {
            triangleNormals.subList(toTidx, triangleNormals.size()).clear();
        }
        if (hasTriUvs) {
            triangleUvs.subList(toTidx * 3, triangleUvs.size()).clear();
        }
        if (hasTriMatIds) {
            triangleMaterialIds.subList(toTidx, triangleMaterialIds.size()).clear();
        }
    }

    /**
     * Indices at or past the triangle count are ignored, and repeats mark the same slot again.
     */
    public void removeTrianglesByIndex(List<Integer> triangleIndices) {
        List<Boolean> triangleMask = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            triangleMask.add(false);
        }
        for (int tIdx : triangleIndices) {
            if (tIdx < triangles.size()) {
                triangleMask.set(tIdx, true);
            }
        }
        removeTrianglesByMask(triangleMask);
    }

    /**
     * Labels triangles by connected piece, where two triangles connect only through a shared edge,
     * not a shared corner alone. Returns per-triangle labels plus the triangle count and area of
     * each cluster, numbered in order of each cluster's lowest triangle index: edge-sharing
     * triangles 0 and 1 and a separate triangle 2 give labels [0, 0, 1] and counts [2, 1].
     */
    public TriangleClusters clusterConnectedTriangles() {
        List<Integer> triangleClusters = new ArrayList<>();
        for (int i = 0; i < triangles.size(); i++) {
            triangleClusters.add(-1);
        }

        List<Integer> numTriangles = new ArrayList<>();
        List<Double> areas = new ArrayList<>();
        Map<Vector2i, List<Integer>> edgesToTriangles = getEdgeToTriangleMap();
        List<List<Integer>> newAdjacencyList = new ArrayList<>(triangles.size());
        IntStream.range(0, triangles.size()).forEach(tidx -> {
            Vector3i triangle = this.triangles.get(tidx);
            List<Integer> edgsTriXY = edgesToTriangles.get(getOrderedEdge(triangle.x, triangle.y));
            List<Integer> edgsTriXZ = edgesToTriangles.get(getOrderedEdge(triangle.x, triangle.z));
            List<Integer> edgsTriYZ = edgesToTriangles.get(getOrderedEdge(triangle.y, triangle.z));
            newAdjacencyList.add(tidx, edgsTriXY);
            newAdjacencyList.get(tidx).addAll(edgsTriXZ);
            newAdjacencyList.get(tidx).addAll(edgsTriYZ);
        });
        // Duplicates are removed in first-seen order; each list also holds the triangle itself,
        // which is already labelled when reached.
        for (int i = 0; i < newAdjacencyList.size(); i++) {
            Set<Integer> set = new LinkedHashSet<>(newAdjacencyList.get(i));
            List<Integer> list = new ArrayList<>(set);
            newAdjacencyList.set(i, list);
        }

        int clusterIdx = 0;
        // A label is set when a triangle is queued, so each triangle enters the queue once.
        for (int tidx = 0; tidx < triangles.size(); tidx++) {
            if (triangleClusters.get(tidx) == (-1)) {
                Queue<Integer> triangleQueue = new LinkedList<>();
                int clusterNTriangles = 0;
                double clusterArea = 0d;
                triangleQueue.add(tidx);
                triangleClusters.set(tidx, clusterIdx);
                while (!triangleQueue.isEmpty()) {
                    int clusterTidx = triangleQueue.poll();
                    clusterNTriangles++;
                    double triArea = this.getTriangleArea(clusterTidx);
                    clusterArea += triArea;
                    for (int tnb : newAdjacencyList.get(clusterTidx)) {
                        if (triangleClusters.get(tnb) == (-1)) {
                            triangleQueue.add(tnb);
                            triangleClusters.set(tnb, clusterIdx);
                        }
                    }
                }
                numTriangles.add(clusterNTriangles);
                areas.add(clusterArea);
                clusterIdx++;
            }
        }
        return new TriangleClusters(triangleClusters, numTriangles, areas);
    }


    /**
     * 1.获取该顶点所在的所有三角面片,得到顶点集合
     * 2.求得所有点到该顶点的向量夹角
     * 3.分情况处理
     *
     * @param nonManifoldVerticeIndexes 非流形顶点
     * @return
     */
    public Boolean repairNonManifoldVertices(List<Integer> nonManifoldVerticeIndexes) {
        //第一个参数为空（所有非流形顶点）
        if ((nonManifoldVerticeIndexes == null) || (nonManifoldVerticeIndexes.isEmpty())) {
            nonManifoldVerticeIndexes = getNonManifoldVertices();
            //不存在非流形顶点时直接返回true
            if (nonManifoldVerticeIndexes.isEmpty()) return true;
        }
        // Works vertex by vertex: neighbours lying on one exact ray from the vertex are grouped,
        // and each triangle on the edge from the vertex to a farther point of that ray is split at
        // the nearest point. UV presence is read once here, since the splits below append
        // triangles and their UVs in the same step.
        Boolean hasTriangleUv = hasTriangleUvs();

        for (int i = 0; i < nonManifoldVerticeIndexes.size(); i++) {
            // Both maps are built for each vertex, so they follow the triangles split for the
            // vertices before this one.
            //获取三角网格中的边与三角面片之间的映射
            Map<Vector2i, List<Integer>> triasPerEdge = this.getEdgeToTriangleMap();
            //构建该顶点对应的邻接三角面片
            Map<Integer, Set<Integer>> map = getVerticesToTri();
            //挑出一个非流形顶点
            Integer nonManifoldVertice = nonManifoldVerticeIndexes.get(i);
            //该非流形顶点所在的所有三角面片
            Set<Integer> tries = map.get(nonManifoldVertice);
            //该到非流形顶点相连接的所有点，去重
            Set<Integer> vertex = new HashSet<>();
            //非流形顶点的坐标向量
            Vector3d vector3dNon = vertices.get(nonManifoldVertice);
            // Records, for each corner seen, which of this vertex's triangles use it.
            Map<Integer, Set<Integer>> tempVerticeTriangleMap = new HashMap<>();
            for (Integer tri : tries) {
                Vector3i vector3i = triangles.get(tri);
                Integer x = vector3i.x;
                Integer y = vector3i.y;
                Integer z = vector3i.z;
                vertex.add(x);
                vertex.add(y);
                vertex.add(z);

                Set<Integer> xSet = tempVerticeTriangleMap.getOrDefault(x, new HashSet<>());
                xSet.add(tri);
                tempVerticeTriangleMap.put(x, xSet);
                Set<Integer> ySet = tempVerticeTriangleMap.getOrDefault(y, new HashSet<>());
                ySet.add(tri);
                tempVerticeTriangleMap.put(y, ySet);
                Set<Integer> zSet = tempVerticeTriangleMap.getOrDefault(z, new HashSet<>());
                zSet.add(tri);
                tempVerticeTriangleMap.put(z, zSet);
            }
            // Set.remove by value drops the vertex itself, leaving its neighbours.
            vertex.remove(nonManifoldVertice);

            //构建某点向量与该向量上的点列表的映射
            Map<Vector3d, List<Integer>> allMap = new HashMap<>();
            // The key is the unit direction from the vertex, compared exactly, so only exactly
            // collinear neighbours share a key: from the origin, (1, 0, 0) and (2, 0, 0) both give
            // (1, 0, 0).
            for (Integer verticeIndex : vertex) {
                Vector3d temp = vertices.get(verticeIndex);
                Vector3d vector3d = temp.sub(vector3dNon, new Vector3d());
                vector3d.normalize();
                List<Integer> points = allMap.getOrDefault(vector3d, new ArrayList<>());
                points.add(verticeIndex);
                allMap.put(vector3d, points);
            }

            // A ray with a single neighbour needs no change.
            for (List<Integer> tempList : allMap.values()) {
                List<Integer> otherPoints = new ArrayList<>();
                //只取距离该顶点最近的
                if (tempList.size() > 1) {
                    // Finds the nearest point of the ray and collects the rest: distances 2, 1, 3
                    // start with the first, switch to the second at distance 1 and move the first
                    // into otherPoints, then add the third.
                    Integer closePointIndex = tempList.get(0);
                    Vector3d closePoint = vertices.get(closePointIndex);
                    Vector3d closePointVector = closePoint.sub(vector3dNon, new Vector3d());
                    Double minLength = closePointVector.length();
                    for (int j = 1; j < tempList.size(); j++) {
                        Integer tempInteger = tempList.get(j);
                        Vector3d vector3dJ = vertices.get(tempInteger);
                        Vector3d vector3dVector = vector3dJ.sub(vector3dNon, new Vector3d());
                        Double vector3dLength = vector3dVector.length();
                        if (vector3dLength < minLength) {
                            otherPoints.add(closePointIndex);
                            closePointIndex = tempInteger;
                            minLength = vector3dLength;
                            closePoint = vector3dJ;
                        } else {
                            otherPoints.add(tempList.get(j));
                        }
                    }

                    //遍历其他所有的点，用最近点拆分其所在的三角面片
                    for (int j = 0; j < otherPoints.size(); j++) {
                        // Each farther point is handled through the triangles on its edge to the
                        // vertex, as listed in the map built at the start of this vertex's step.
                        Integer tempIndex = otherPoints.get(j);
                        //拿到非流形顶点和该顶点连线上的三角面片
                        List<Integer> triIndexes = triasPerEdge.get(new Vector2i(Math.min(tempIndex, nonManifoldVertice), Math.max(tempIndex, nonManifoldVertice)));
                        for (int k = 0; k < triIndexes.size(); k++) {
                            Integer triIndex = triIndexes.get(k);
                            Vector3i vector3i = triangles.get(triIndex);
                            Integer thirdPoint = 0;
                            Integer x = vector3i.x;
                            Integer y = vector3i.y;
                            Integer z = vector3i.z;
                            Vector2d closePointUv = null;
                            Vector2d nonManifoldVerticeUv = null;
                            Vector2d thirdPointUv = null;
                            Vector2d tempPointUv = null;
                            // Finds which corners hold the farther point and the vertex, so the
                            // remaining corner is the third point and the UVs can be read by
                            // corner.
                            if (tempIndex.equals(x)) {
                                if (hasTriangleUv) tempPointUv = triangleUvs.get(3 * triIndex);
                                if (nonManifoldVertice.equals(y)) {
                                    thirdPoint = z;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex + 2);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex + 1);
                                    }
                                } else {
                                    thirdPoint = y;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex + 1);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex + 2);
                                    }
                                }
                            } else if (tempIndex.equals(y)) {
                                if (hasTriangleUv) tempPointUv = triangleUvs.get(3 * triIndex + 1);
                                if (nonManifoldVertice.equals(x)) {
                                    thirdPoint = z;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex + 2);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex);
                                    }
                                } else {
                                    thirdPoint = x;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex + 2);
                                    }
                                }
                            } else if (tempIndex.equals(z)) {
                                if (hasTriangleUv) tempPointUv = triangleUvs.get(3 * triIndex + 2);
                                if (nonManifoldVertice.equals(y)) {
                                    thirdPoint = x;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex + 1);
                                    }
                                } else {
                                    thirdPoint = y;
                                    if (hasTriangleUv) {
                                        thirdPointUv = triangleUvs.get(3 * triIndex + 1);
                                        nonManifoldVerticeUv = triangleUvs.get(3 * triIndex);
                                    }
                                }
                            }

                            if (hasTriangleUv) {
                                System.out.println(hasTriangleUv);
                                Vector2d tempSubNon = tempPointUv.sub(nonManifoldVerticeUv, new Vector2d());
                                // The split point's UV lies on the UV edge from the vertex towards
                                // the farther point at the ratio of their distances: with the
                                // farther point 4 away and the nearest 1 away, it is a quarter of
                                // the way along.
                                closePointUv = nonManifoldVerticeUv.add(tempSubNon.mul(minLength / vertices.get(tempIndex).distance(vector3dNon), new Vector2d()), new Vector2d());
                            }

                            // The triangle is cut at the nearest point: this slot becomes (vertex,
                            // nearest, third) and the appended one (nearest, farther, third), so
                            // the two cover the old triangle.
                            triangles.set(triIndex, new Vector3i(nonManifoldVertice, closePointIndex, thirdPoint));
                            if (hasTriangleUv) {
                                triangleUvs.set(3 * triIndex, nonManifoldVerticeUv);
                                triangleUvs.set(3 * triIndex + 1, closePointUv);
                                triangleUvs.set(3 * triIndex + 2, thirdPointUv);
                            }
                            // The id is appended just before the new triangle, so at the next
                            // check both lists have grown by one and the size test still passes.
                            if (this.hasTriangleMaterialIds())
                                this.triangleMaterialIds.add(this.triangleMaterialIds.get(triIndex));

                            // Appended triangles get indices past the old count and are not in
                            // triasPerEdge for this vertex.
                            triangles.add(new Vector3i(closePointIndex, tempIndex, thirdPoint));

                            if (hasTriangleUv) {
                                triangleUvs.add(closePointUv);
                                triangleUvs.add(tempPointUv);
                                triangleUvs.add(thirdPointUv);
                            }
                        }
                    }
                }
            }

        }
        // The new triangles' winding follows the corner order chosen above rather than the old
        // triangle's, so the mesh is reoriented before the final manifold test gives the result.
        orientTriangles();
        return isVertexManifold();
    }

    /**
     * 拆分三角网格成多个部分
     */
    public Map<Integer, TriangleMesh> splitTriangleMesh() {
        //该顶点对应的邻接三角面片
        Map<Integer, Set<Integer>> map = new HashMap<>();
        // Splits the mesh into pieces connected through shared vertices and returns them under
        // keys 1, 2 and so on; a piece reduced to a single triangle is left out.
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i tri = triangles.get(i);
            Set<Integer> verticex = map.getOrDefault(tri.x, new HashSet<>());
            verticex.add(i);
            map.put(tri.x, verticex);

            Set<Integer> verticey = map.getOrDefault(tri.y, new HashSet<>());
            verticey.add(i);
            map.put(tri.y, verticey);

            Set<Integer> verticez = map.getOrDefault(tri.z, new HashSet<>());
            verticez.add(i);
            map.put(tri.z, verticez);
        }

        //最终取得的三角网格集合
        Map<Integer, TriangleMesh> connectVerticeMesh = new HashMap<>();
        // num is the next key and moves on only when a piece is stored, so keys stay consecutive.
        int num = 1;
        //遍历map的所有连通点
        while (!map.isEmpty()) {
            //获得一个连通的所有顶点
            Set<Integer> connectVertice = getConnectVertices(map);
            // If the first piece holds every used vertex, the mesh is one piece and this mesh
            // itself, not a copy, is returned under key 1.
            if (connectVertice.size() == map.size() && num == 1) {
                connectVerticeMesh.put(num, this);
                return connectVerticeMesh;
            } else {
                TriangleMesh mesh = new TriangleMesh();
                // The sub-mesh starts with this mesh's full vertex list;
                // removeUnreferencedVertices below gives it a new compact list and renumbers its
                // triangles.
                mesh.setVertices(this.vertices);

                List<Vector3i> connectTriangles = new ArrayList<>();
                List<Vector2d> uvs = new ArrayList<>();
                List<String> materialIds = new ArrayList<>();
                Map<String, Material> newMaterials = new HashMap<>();

                // A triangle is gathered once for each of its corners, so up to three times;
                // removeDuplicatedTriangles below keeps one copy.
                for (Integer vertice : connectVertice) {
                    Set<Integer> tris = map.get(vertice);
                    for (int tid : tris) {
                        connectTriangles.add(this.triangles.get(tid));
                        if (this.hasTriangleUvs()) {
                            uvs.add(this.triangleUvs.get(tid * 3));
                            uvs.add(this.triangleUvs.get(tid * 3 + 1));
                            uvs.add(this.triangleUvs.get(tid * 3 + 2));
                        }
                        if (this.hasTriangleMaterialIds()) {
                            String mid = this.triangleMaterialIds.get(tid);
                            materialIds.add(mid);
                            // Only the materials the piece uses go into its map.
                            newMaterials.put(mid, this.materials.get(mid));
                        }
                    }
                    // Removing the piece's vertices from the map is what ends the loop.
                    map.remove(vertice);
                }
                mesh.setTriangles(connectTriangles);
                mesh.setTriangleUvs(uvs);
                mesh.setTriangleMaterialIds(materialIds);
                mesh.setMaterials(newMaterials);

                mesh.removeUnreferencedVertices();
                mesh.removeDegenerateTriangles();
                mesh.removeDuplicatedTriangles();
                // removeOnlyOneTriangles empties a single-triangle piece, which is then not
                // stored.
                if (!mesh.removeOnlyOneTriangles()) {
                    connectVerticeMesh.put(num, mesh);
                    num++;
                }
            }
        }
        return connectVerticeMesh;
    }

    /**
     * 删除只剩下一个三角面片的mesh
     *
     * @return
     */
    public boolean removeOnlyOneTriangles() {
        // Only the triangle list is cleared; the other lists keep their entries.
        if (this.triangles.size() == 1) {
            this.triangles.clear();
            return true;
        }
        return false;
    }

    /**
     * 已知一个map,求连通的所有点
     *
     * @param map
     * @return
     */
    private Set<Integer> getConnectVertices(Map<Integer, Set<Integer>> map) {
        // Breadth-first from the first key of map: each visited vertex queues every corner of
        // every triangle it is in, so the result is the set of vertices connected through
        // triangles. An empty map gives an empty set.
        Set<Integer> visited = new HashSet<>();
        try {
            Integer firstVisit = map.keySet().iterator().next();
            Set<Integer> tris = map.get(firstVisit);
            Queue<Integer> next = new LinkedList<>();
            visited.add(firstVisit);

            if (!tris.isEmpty()) {
                for (Integer tri : tris) {
                    next.add(this.triangles.get(tri).x);
                    next.add(this.triangles.get(tri).y);
                    next.add(this.triangles.get(tri).z);
                }
            }
            while (!next.isEmpty()) {
                Integer visit = next.poll();
                if (visited.contains(visit)) continue;
                visited.add(visit);
                if (map.get(visit).isEmpty()) {
                    continue;
                }
                for (Integer tri : map.get(visit)) {
                    next.add(this.triangles.get(tri).x);
                    next.add(this.triangles.get(tri).y);
                    next.add(this.triangles.get(tri).z);
                }
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return visited;
    }

    /**
     * 1.获取该顶点所在的所有三角面片,得到顶点集合
     * 2.求得所有点到该顶点的向量夹角
     * 3.找出小于最小夹角的点
     * 4.连接该点与夹角最小的边的远点
     *
     * @param nonManifoldVerticeIndexes
     * @param minAngle
     * @return
     */
    public Boolean repairNonManifoldVertices(List<Integer> nonManifoldVerticeIndexes, Double minAngle) {
        //第一个参数为空（所有非流形顶点）
        if ((nonManifoldVerticeIndexes == null) || (nonManifoldVerticeIndexes.isEmpty())) {
            nonManifoldVerticeIndexes = getNonManifoldVertices();
            //不存在非流形顶点时直接返回true
            if (nonManifoldVerticeIndexes.isEmpty()) return true;
        }
        // A null angle falls back to the ray-based repair above.
        if (minAngle == null) return repairNonManifoldVertices(nonManifoldVerticeIndexes);

        // UV and id presence are read once, and the vertex-to-triangle map is built once, so later
        // vertices see the triangle sets as they were at the start; splits only rewrite slots in
        // place or append.
        Boolean hasUv = hasTriangleUvs();
        Boolean hasTriMaterialsId = hasTriangleMaterialIds();
        //构建该顶点对应的邻接三角面片
        Map<Integer, Set<Integer>> map = new HashMap<>();
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i tri = triangles.get(i);
            Set<Integer> sx = map.getOrDefault(tri.x, new HashSet<>());
            sx.add(i);
            map.put(tri.x, sx);

            Set<Integer> sy = map.getOrDefault(tri.y, new HashSet<>());
            sy.add(i);
            map.put(tri.y, sy);

            Set<Integer> sz = map.getOrDefault(tri.z, new HashSet<>());
            sz.add(i);
            map.put(tri.z, sz);
        }

        // For each vertex, any two neighbours whose directions from it form an angle below
        // minAngle and that are not already in a triangle with it lead to a split: each triangle
        // on the edge to the farther neighbour is cut at the nearer one.
        for (int i = 0; i < nonManifoldVerticeIndexes.size(); i++) {
            //挑出一个非流形顶点
            Integer nonManifoldVertice = nonManifoldVerticeIndexes.get(i);
            //该非流形顶点所在的所有三角面片
            Set<Integer> tries = map.get(nonManifoldVertice);
            //该到非流形顶点相连接的所有点，去重
            List<Integer> vertex = new ArrayList<>();
            //非流形顶点的坐标向量
            Vector3d vector3dNon = vertices.get(nonManifoldVertice);
            // The neighbour list keeps first-seen order with no repeats.
            for (Integer tri : tries) {
                Vector3i vector3i = triangles.get(tri);
                Integer x = vector3i.x;
                Integer y = vector3i.y;
                Integer z = vector3i.z;
                if (!vertex.contains(x)) vertex.add(x);
                if (!vertex.contains(y)) vertex.add(y);
                if (!vertex.contains(z)) vertex.add(z);
            }
            // new Integer makes remove drop the value rather than the element at that position.
            vertex.remove(new Integer(nonManifoldVertice));
            for (int j = 0; j < vertex.size() - 1; j++) {
                Integer jIndex = vertex.get(j);
                Vector3d pointJ = vertices.get(jIndex);
                Vector3d vector3dJ = pointJ.sub(vector3dNon, new Vector3d());
                for (int k = j + 1; k < vertex.size(); k++) {
                    Integer kIndex = vertex.get(k);
                    Vector3d pointK = vertices.get(kIndex);
                    Vector3d vector3dK = pointK.sub(vector3dNon, new Vector3d());
                    //某切线平面上两条边的夹角
                    Double angle = vector3dJ.angle(vector3dK);

                    // The angle is in radians: with minAngle 0.1, directions (1, 0, 0) and (1,
                    // 0.05, 0) from the vertex, about 0.05 apart, qualify.
                    if (angle < minAngle) {
                        Vector2i angleClosePoints = new Vector2i(Math.min(jIndex, kIndex), Math.max(jIndex, kIndex));
                        Map<Vector2i, List<Integer>> edgeTriMap = this.getEdgeToTriangleMap();
                        // The edge map is rebuilt for each qualifying pair, so it reflects the
                        // splits made for earlier pairs.
                        List<Integer> connectPoints = edgeTriMap.get(angleClosePoints);

                        // skipped when the three vertices already form a triangle
                        if (connectPoints != null && connectPoints.stream().anyMatch(t -> triangles.get(t).x == nonManifoldVertice
                                || triangles.get(t).y == nonManifoldVertice || triangles.get(t).z == nonManifoldVertice)) {
                            continue;
                        } else {
                            Vector2i remotePointLine = null;
                            Integer closePointIndex = null;
                            Integer remotePointIndex = null;
                            // The shorter offset gives the close point; equal lengths take k as
                            // the close point.
                            if (vector3dJ.length() < vector3dK.length()) {
                                remotePointIndex = kIndex;
                                closePointIndex = jIndex;
                                remotePointLine = new Vector2i(Math.min(nonManifoldVertice, kIndex), Math.max(nonManifoldVertice, kIndex));
                            } else {
                                closePointIndex = kIndex;
                                remotePointIndex = jIndex;
                                remotePointLine = new Vector2i(Math.min(nonManifoldVertice, jIndex), Math.max(nonManifoldVertice, jIndex));
                            }
                            // No triangle on the edge to the remote point means there is nothing
                            // to split.
                            List<Integer> tempTries = edgeTriMap.get(remotePointLine);
                            if (tempTries == null) continue;
                            for (int l = 0; l < tempTries.size(); l++) {
                                Vector2d remoteUv = null;
                                Vector2d closeUv = null;
                                Vector2d nonManifoldUv = null;
                                Vector2d thirdUv = null;
                                Integer triIndex = tempTries.get(l);
                                Vector3i tri = triangles.get(triIndex);
                                Integer x = tri.x;
                                Integer y = tri.y;
                                Integer z = tri.z;
                                Integer thirdPointIndex = null;

                                // Same corner search as in the other repair: locate the remote
                                // point and the vertex, leaving the third corner.
                                if (remotePointIndex.equals(x)) {
                                    if (hasUv)
                                        remoteUv = triangleUvs.get(3 * triIndex);
                                    if (nonManifoldVertice.equals(y)) {
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex + 1);
                                            thirdUv = triangleUvs.get(3 * triIndex + 2);
                                        }
                                        thirdPointIndex = z;
                                    } else {
                                        thirdPointIndex = y;
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex + 2);
                                            thirdUv = triangleUvs.get(3 * triIndex + 1);
                                        }
                                    }
                                } else if (remotePointIndex.equals(y)) {
                                    if (hasUv)
                                        remoteUv = triangleUvs.get(3 * triIndex + 1);
                                    if (nonManifoldVertice.equals(x)) {
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex);
                                            thirdUv = triangleUvs.get(3 * triIndex + 2);
                                        }
                                        thirdPointIndex = z;
                                    } else {
                                        thirdPointIndex = x;
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex + 2);
                                            thirdUv = triangleUvs.get(3 * triIndex);
                                        }
                                    }
                                } else if (remotePointIndex.equals(z)) {
                                    if (hasUv)
                                        remoteUv = triangleUvs.get(3 * triIndex + 2);
                                    if (nonManifoldVertice.equals(y)) {
                                        thirdPointIndex = x;
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex + 1);
                                            thirdUv = triangleUvs.get(3 * triIndex);
                                        }
                                    } else {
                                        thirdPointIndex = y;
                                        if (hasUv) {
                                            nonManifoldUv = triangleUvs.get(3 * triIndex);
                                            thirdUv = triangleUvs.get(3 * triIndex + 1);
                                        }
                                    }
                                } else {
                                    continue;
                                }

                                // 原三角面片改为以近点替换远点
                                triangles.set(triIndex, new Vector3i(closePointIndex, nonManifoldVertice, thirdPointIndex));
                                if (hasUv) {
                                    List<Vector2d> uvList = new ArrayList<>();
                                    uvList.add(nonManifoldUv);
                                    uvList.add(thirdUv);
                                    uvList.add(remoteUv);
                                    // The close point's UV comes from its barycentric weights in
                                    // the triangle (vertex, third, remote), applied to the UVs of
                                    // those corners in the same order.
                                    closeUv = interpolate(vertices.get(closePointIndex), vertices.get(nonManifoldVertice),
                                            vertices.get(thirdPointIndex), vertices.get(remotePointIndex), uvList);
                                    // UVs follow the new corner order (close, vertex, third), and
                                    // the three appended ones match the appended triangle (remote,
                                    // close, third).
                                    triangleUvs.set(3 * triIndex, closeUv);
                                    triangleUvs.set(3 * triIndex + 1, nonManifoldUv);
                                    triangleUvs.set(3 * triIndex + 2, thirdUv);

                                    triangleUvs.add(remoteUv);
                                    triangleUvs.add(closeUv);
                                    triangleUvs.add(thirdUv);
                                }
                                if (hasTriMaterialsId) {
                                    // The new triangle takes the material of the triangle it was
                                    // split from.
                                    triangleMaterialIds.add(triangleMaterialIds.get(triIndex));
                                }
                                // 补上远点、近点与第三点构成的三角面片
                                triangles.add(new Vector3i(remotePointIndex, closePointIndex, thirdPointIndex));
                            }
                        }
                    }
                }
            }
        }
        // As in the other repair, orientation is redone across the mesh before the manifold
        // result.
        orientTriangles();
        return isVertexManifold();
    }

    /**
     * 求重心坐标
     *
     * @param p
     * @param a
     * @param b
     * @param c
     * @return
     */
    private static Vector3d barycentric(Vector3d p, Vector3d a, Vector3d b, Vector3d c) {
        // Weights (u, v, w) with p = u a + v b + w c for p in the plane of the triangle, found
        // from the normal equations of the two edge vectors; a p off the plane gets the weights of
        // its projection. E.g. p = b gives (0, 1, 0), and a degenerate triangle makes denom zero.
        Vector3d v0 = b.sub(a, new Vector3d());
        Vector3d v1 = c.sub(a, new Vector3d());
        Vector3d v2 = p.sub(a, new Vector3d());
        double d00 = v0.dot(v0);
        double d01 = v0.dot(v1);
        double d11 = v1.dot(v1);
        double d20 = v2.dot(v0);
        double d21 = v2.dot(v1);
        double denom = d00 * d11 - d01 * d01;
        double v = (d11 * d20 - d01 * d21) / denom;
        double w = (d00 * d21 - d01 * d20) / denom;
        // u follows because the three weights sum to 1.
        double u = 1.0 - v - w;
        return new Vector3d(u, v, w);
    }

    /**
     * uv插值
     *
     * @param p
     * @param a
     * @param b
     * @param c
     * @param uvList
     * @return
     */
    private static Vector2d interpolate(Vector3d p, Vector3d a, Vector3d b, Vector3d c, List<Vector2d> uvList) {
        // Weighted sum of the three UVs: weights (0.25, 0.5, 0.25) on UVs (0,0), (1,0), (0,1) give
        // (0.5, 0.25).
        Vector3d bary = barycentric(p, a, b, c);
        Vector2d res = new Vector2d();
        // add without a destination accumulates into res, while mul with a destination leaves the
        // stored UVs unchanged.
        res.add(uvList.get(0).mul(bary.x, new Vector2d()));
        res.add(uvList.get(1).mul(bary.y, new Vector2d()));
        res.add(uvList.get(2).mul(bary.z, new Vector2d()));
        return res;
    }

    /**
     * 根据mesh边界情况补洞
     *
     * @param isDeleteReversedFace
     */
    public void fillHoles(Boolean isDeleteReversedFace) {
        // UVs and material ids are dropped because the patch triangles get none, which would break
        // the per-triangle sizes.
        triangleUvs = null;
        triangleMaterialIds = null;
        // Merging equal-coordinate vertices first lets border edges from separate pieces join into
        // loops.
        this.removeDuplicatedVertices();
        this.removeDegenerateTriangles();
        // Border edges are those with exactly one triangle; none means there is no hole.
        List<Vector2i> boundaryEdges = getBoundaryEdges();
        if (boundaryEdges == null || boundaryEdges.isEmpty()) return;

        // First pass: border edges are grouped into chains of touching, coplanar edges, and each
        // chain of more than two edges is filled.
        List<List<Vector2i>> allCoplanarLine = getAllCoplanarLine(boundaryEdges);
        for (int i = 0; i < allCoplanarLine.size(); i++) {
            List<Vector2i> coplanarLineI = allCoplanarLine.get(i);
            if (coplanarLineI.size() > 2) {
                fillHoles0(coplanarLineI);
            }
        }
        // A null flag means true.
        if (isDeleteReversedFace == null) isDeleteReversedFace = true;
        // Unit face normals are needed by removeReverseTriOfEdge, which compares them for exact
        // opposition.
        this.computeTriangleNormals(true);

        if (isDeleteReversedFace) {
            removeReverseTriOfEdge(boundaryEdges);
        }
        removeDuplicatedVertices();
        this.removeDuplicatedTriangles();
        orientTriangles();

        // Second pass: whatever border remains after the first is filled, with all its edges
        // handled at once.
        List<Vector2i> newBoundaryEdges = this.getBoundaryEdges();
        if (!newBoundaryEdges.isEmpty()) {
            fillHoles0(newBoundaryEdges);
        }

        this.removeDuplicatedVertices();
        this.removeDuplicatedTriangles();
        orientTriangles();
    }

    /**
     * On each given edge now shared by several triangles, the normal of the lowest-index triangle
     * is the reference, and any triangle whose normal is its exact negation is removed; (0, 0, 1)
     * against (0, 0, -1) sums to zero. The comparison is exact, so nearly opposite normals stay.
     */
    private void removeReverseTriOfEdge(List<Vector2i> edges) {
        Map<Vector2i, List<Integer>> edgeTriMap = this.getEdgeToTriangleMap();
        List<Integer> triIndexes = new ArrayList<>();
        for (int i = 0; i < edges.size(); i++) {
            List<Integer> tries = edgeTriMap.get(edges.get(i));
            if (tries.size() > 1) {
                Integer minJ = Integer.MAX_VALUE;
                for (int j = 0; j < tries.size(); j++) {
                    minJ = Math.min(tries.get(j), minJ);
                }
                Vector3d normal = this.triangleNormals.get(minJ);
                for (int j = 0; j < tries.size(); j++) {
                    Integer triIndex = tries.get(j);
                    Vector3d normalJ = this.triangleNormals.get(triIndex);
                    if (normalJ.add(normal, new Vector3d()).equals(new Vector3d(0.0, 0.0, 0.0))) {
                        triIndexes.add(triIndex);
                    }
                }
            }
        }
        // Removal waits until every edge is checked, so the indices from the map stay valid during
        // the scan.
        this.removeTrianglesByIndex(triIndexes);
        this.removeDuplicatedVertices();
    }

    public void reverseFace() {
        // Swapping the first two corners reverses the winding, e.g. (0, 1, 2) becomes (1, 0, 2);
        // the matching two UVs are swapped so they stay with their vertices.
        for (int i = 0; i < triangles.size(); i++) {
            Vector3i vector3i = triangles.get(i);
            Integer x = vector3i.x;
            Integer y = vector3i.y;
            // The stored Vector3i is changed in place.
            vector3i.y = x;
            vector3i.x = y;
            if (this.hasTriangleUvs()) {
                Vector2d vector2dx = triangleUvs.get(3 * i);
                Vector2d vector2dy = triangleUvs.get(3 * i + 1);
                triangleUvs.set(3 * i, vector2dy);
                triangleUvs.set(3 * i + 1, vector2dx);
            }
            // one normal per triangle, which turns over with its face
            if (this.hasTriangleNormals()) {
                triangleNormals.get(i).negate();
            }
        }
    }

    /**
     * 根据裸露的边界边集合，修补孔洞
     *
     * @param boundaryEdges
     */
    private void fillHoles0(List<Vector2i> boundaryEdges) {
        // Groups the given border edges into loops of connected vertices and closes each loop by
        // its size: three vertices get one triangle, four get two, more are triangulated by
        // buildTri, and a two-vertex group, a lone edge, has its triangles removed instead.
        triangleUvs = null;
        triangleMaterialIds = null;
        //构建点->点映射，为节点连接求连通块作准备
        List<Integer> allPoint = new ArrayList<>();
        // allPoint receives each border vertex once, in first-seen order, and drives the grouping
        // below.
        Map<Integer, List<Integer>> connectPointMap = getConnectPointFromEdges(boundaryEdges, allPoint);
        //构建所凑三角面片的顶点集合
        List<List<Integer>> connectPointsList = new ArrayList<>();

        // This map reflects the triangles before any patch is added in this call.
        Map<Vector2i, List<Integer>> edgeTriMap = this.getEdgeToTriangleMap();
        for (; !allPoint.isEmpty(); ) {
            Integer i0 = allPoint.get(0);
            // i0 is an Integer, so this is a removal by value, not by position.
            allPoint.remove(i0);

            // Breadth-first over the border links; a point is taken only while still in allPoint,
            // so each point lands in exactly one group.
            List<Integer> tempConnectPoints = new ArrayList<>();
            tempConnectPoints.add(i0);
            List<Integer> points = connectPointMap.get(i0);
            if (points != null) {
                Queue<Integer> next = new LinkedList<>(points);
                while (!next.isEmpty()) {
                    Integer point = next.poll();
                    if (allPoint.contains(point)) {
                        tempConnectPoints.add(point);
                        allPoint.remove(point);
                        next.addAll(connectPointMap.get(point));
                    }
                }
            }
            // The second entry of a group, when present, is a border neighbour of the first.
            connectPointsList.add(tempConnectPoints);
        }

        List<Integer> trisWillDelete = new ArrayList<>();
        //按照特定算法将孔洞的边连接成三角面片
        for (int i = 0; i < connectPointsList.size(); i++) {
            List<Integer> connPoint = connectPointsList.get(i);
            //依据邻接边数量选取算法
            Integer connPointSize = connPoint.size();
            // the boundary links of this hole alone
            Map<Integer, List<Integer>> holeMap = new HashMap<>(connectPointMap);
            // retainAll on the key-set view removes those entries from the copy only; the value
            // lists are still shared with connectPointMap.
            holeMap.keySet().retainAll(connPoint);
            if (connPointSize == 3) {
                Integer p0 = connPoint.get(0);
                Integer p1 = connPoint.get(1);
                Integer p2 = connPoint.get(2);
                Vector2i line0 = getOrderedEdge(p0, p1);
                // p1 is a border neighbour of p0, so the edge (p0, p1) has a triangle in the map.
                Integer triIndex = edgeTriMap.get(line0).get(0);
                Vector3i tri = triangles.get(triIndex);
                Vector3i newTri = new Vector3i();
                // The patch runs across p0-p1 opposite to the existing triangle: if that triangle
                // goes p0 then p1, as in (p0, p1, q), the patch is (p1, p0, p2), so the two wind
                // consistently.
                if (tri.x == p0) {
                    newTri.x = p1;
                    if (tri.y == p1) {
                        newTri.y = p0;
                        newTri.z = p2;
                    } else {
                        newTri.y = p2;
                        newTri.z = p0;
                    }
                } else if (tri.x == p1) {
                    newTri.x = p0;
                    if (tri.y == p0) {
                        newTri.y = p1;
                        newTri.z = p2;
                    } else {
                        newTri.y = p2;
                        newTri.z = p1;
                    }
                } else {
                    newTri.x = p2;
                    if (tri.y == p0) {
                        newTri.y = p1;
                        newTri.z = p0;
                    } else {
                        newTri.y = p0;
                        newTri.z = p1;
                    }
                }
                triangles.add(newTri);

            } else if (connPointSize == 4) {
                // Looks for a loop vertex with two border neighbours in this loop; it becomes p1,
                // its neighbours p0 and p2, and the remaining vertex cp0.
                Integer tempP0 = connPoint.get(0);
                List<Integer> triPoints = connectPointMap.get(tempP0);
                for (Map.Entry<Integer, List<Integer>> entry : holeMap.entrySet()) {
                    List<Integer> values = entry.getValue();
                    if (values.size() > 1) {
                        triPoints = values;
                        tempP0 = entry.getKey();
                        break;
                    }
                }
                Integer p0 = triPoints.get(0);
                Integer p1 = tempP0;
                Integer p2 = triPoints.get(1);
                Vector2i line0 = getOrderedEdge(p0, p1);
                List<Integer> tris = edgeTriMap.get(line0);
                // removeAll and remove work by value, leaving only the fourth vertex in connPoint.
                connPoint.removeAll(triPoints.subList(0, 2));
                connPoint.remove(tempP0);
                Integer cp0 = connPoint.get(0);
                //直接连接
                if (tris == null || tris.size() == 0) {
                    triangles.add(new Vector3i(p0, p1, tempP0));
                    triangles.add(new Vector3i(cp0, p1, p0));
                } else { //需要换边
                    // The quad is split along p0-p2: the first triangle winds against the existing
                    // one on p0-p1, and the second runs p0-p2 the other way from the first, e.g.
                    // (p1, p0, p2) is followed by (p2, p0, cp0).
                    Integer triIndex = tris.get(0);
                    Vector3i tri = triangles.get(triIndex);
                    Vector3i newTri = new Vector3i();
                    Vector3i newTri0 = new Vector3i();

                    if (tri.x == p0) {
                        newTri.x = p1;
                        if (tri.y == p1) {
                            newTri.y = p0;
                            newTri.z = p2;
                            newTri0 = new Vector3i(p2, p0, cp0);
                        } else {
                            newTri.y = p2;
                            newTri.z = p0;
                            newTri0 = new Vector3i(p0, p2, cp0);
                        }
                    } else if (tri.x == p1) {
                        newTri.x = p0;
                        if (tri.y == p0) {
                            newTri.y = p1;
                            newTri.z = p2;
                            newTri0 = new Vector3i(p0, p2, cp0);
                        } else {
                            newTri.y = p2;
                            newTri.z = p1;
                            newTri0 = new Vector3i(p2, p0, cp0);
                        }
                    } else {
                        newTri.x = p2;
                        if (tri.y == p0) {
                            newTri.y = p1;
                            newTri.z = p0;
                            newTri0 = new Vector3i(p2, p0, cp0);
                        } else {
                            newTri.y = p0;
                            newTri.z = p1;
                            newTri0 = new Vector3i(p0, p2, cp0);
                        }
                    }
                    triangles.add(newTri);
                    triangles.add(newTri0);
                }
            } else if (connPointSize > 4) {
                // Larger loops go to buildTri with only this loop's links.
                buildTri(holeMap);
            } else {
                // A map of the current triangles, including patches added earlier in this call.
                Map<Vector2i, List<Integer>> map = this.getEdgeToTriangleMap();
                List<Integer> temp = map.get(getOrderedEdge(connPoint.get(0), connPoint.get(1)));
                trisWillDelete.addAll(temp);
            }
        }
        // Removal waits until every loop is handled, since removeTrianglesByIndex compacts the
        // list and would shift the indices read above.
        this.removeTrianglesByIndex(trisWillDelete);
    }

    /**
     * Walks the boundary loop from a vertex with a single neighbour if one exists, otherwise from
     * the last key seen. Coordinates are stored in walk order, three doubles per vertex, and the
     * walk gives up when a vertex has more than two neighbours. Java3D triangulates the contour,
     * and the patch triangles use the boundary vertices themselves.
     */
    private void buildTri(Map<Integer, List<Integer>> connectPointMap) {
        Integer connPointSize = connectPointMap.size();
        // Three doubles per loop vertex, filled in walk order.
        double[] ordinatesArray = new double[connPointSize * 3];
        List<Integer> hasVisited = new ArrayList<>();
        Integer start = null;
        // Stops at the first vertex with one neighbour; if none has one, start is the last key
        // iterated.
        for (Map.Entry<Integer, List<Integer>> entry : connectPointMap.entrySet()) {
            List<Integer> temp = entry.getValue();
            start = entry.getKey();
            if (temp.size() == 1) {
                break;
            }
        }
        Vector3d vector3d = vertices.get(start);

        ordinatesArray[0] = vector3d.x;
        ordinatesArray[1] = vector3d.y;
        ordinatesArray[2] = vector3d.z;
        hasVisited.add(start);
        for (int j = 1; j < connPointSize; j++) {
            List<Integer> tempList = connectPointMap.get(start);
            // A vertex with two neighbours steps to the one not yet visited.
            if (tempList.size() == 2) {
                Integer temp0 = tempList.get(0);
                if (!hasVisited.contains(temp0)) {
                    start = temp0;
                } else if (!hasVisited.contains(tempList.get(1))) {
                    start = tempList.get(1);
                }
                hasVisited.add(start);
            } else if (tempList.size() == 1) {
                // A one-neighbour vertex is accepted only right after the start or in the last two
                // steps; elsewhere the walk stops with a message and nothing is added.
                if (j != connPointSize - 2 && j != connPointSize - 1 && j != 1) {
                    System.out.println("存在边缘顶点与" + tempList.size() + "个点相连");
                    return;
                }
                start = tempList.get(0);
                hasVisited.add(start);
            } else {
                System.out.println("存在边缘顶点与" + tempList.size() + "个点相连");
                return;
            }
            vector3d = vertices.get(start);
            ordinatesArray[3 * j] = vector3d.x;
            ordinatesArray[3 * j + 1] = vector3d.y;
            ordinatesArray[3 * j + 2] = vector3d.z;
        }
        // One contour made of one strip of connPointSize points describes a single polygon without
        // inner rings, which Java 3D then triangulates.
        GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        int[] ringCounts = {1};
        int[] stripCounts = {connPointSize};
        geometryInfo.setContourCounts(ringCounts);
        geometryInfo.setStripCounts(stripCounts);
        geometryInfo.setCoordinates(ordinatesArray);
        // After conversion, each group of three coordinate indices is one triangle.
        geometryInfo.convertToIndexedTriangles();
        int[] coordinateIndices = geometryInfo.getCoordinateIndices();

        // The indices count the coordinates in walk order, so each maps back to the rim's own vertex.
        for (int j = 0; j < coordinateIndices.length / 3; j++) {
            triangles.add(new Vector3i(hasVisited.get(coordinateIndices[3 * j]), hasVisited.get(coordinateIndices[3 * j + 1]), hasVisited.get(coordinateIndices[3 * j + 2])));
        }
    }

    /**
     * Builds undirected links between border vertices and appends each new vertex to allPoint in
     * first-seen order; the caller must pass a non-null list to receive them, since a list made
     * here is not returned.
     */
    private Map<Integer, List<Integer>> getConnectPointFromEdges(List<Vector2i> boundaryEdges, List<Integer> allPoint) {
        Map<Integer, List<Integer>> connectPointMap = new HashMap<>();
        if (allPoint == null) {
            allPoint = new ArrayList<>();
        }
        for (int i = 0; i < boundaryEdges.size(); i++) {
            Vector2i vector2i = boundaryEdges.get(i);
            Integer x = vector2i.x;
            Integer y = vector2i.y;
            if (x == y) {
                System.out.println("error!");
                continue;
            }

            // A repeated edge adds no repeated link.
            List<Integer> xList = connectPointMap.get(x);
            if (xList != null) {
                if (!xList.contains(y)) {
                    xList.add(y);
                }
            } else {
                allPoint.add(x);
                List<Integer> temp = new ArrayList<>();
                temp.add(y);
                connectPointMap.put(x, temp);
            }

            List<Integer> yList = connectPointMap.get(y);
            if (yList != null) {
                if (!yList.contains(x)) {
                    yList.add(x);
                }
            } else {
                allPoint.add(y);
                List<Integer> temp = new ArrayList<>();
                temp.add(x);
                connectPointMap.put(y, temp);
            }
        }
        return connectPointMap;
    }

    /**
     * 1.找出所有边缘边
     *
     * @return boundaryEdges
     */
    public List<Vector2i> getBoundaryEdges() {
        // Returns the sorted edges that have exactly one triangle.
        Map<Vector2i, List<Integer>> edges = getEdgeToTriangleMap();
        List<Vector2i> nonManifoldEdges = new ArrayList<>();
        edges.forEach((edge, triangles) -> {
            if (triangles.size() == 1) {
                nonManifoldEdges.add(edge);
            }
        });
        return nonManifoldEdges;
    }

    /**
     * 查找共有顶点的边,构建成映射 边-连接边
     *
     * @param edgs
     * @return
     */
    private Map<Vector2i, List<Vector2i>> getConnEdgeFromEdgeIndexes(List<Vector2i> edgs) {
        // Compares every pair of edges, so the cost is quadratic: each edge maps to every other
        // edge sharing an endpoint with it, and an edge touching none maps to an empty list.
        Map<Vector2i, List<Vector2i>> map = new HashMap<>();
        for (int i = 0; i < edgs.size(); i++) {
            Vector2i edgeI = edgs.get(i);
            int xi = edgeI.x;
            int yi = edgeI.y;

            List<Vector2i> tempCommonVecticeEdgs = new ArrayList<>();
            for (int j = 0; j < edgs.size(); j++) {
                if (i == j) {
                    continue;
                }
                Vector2i edgeJ = edgs.get(j);
                int xj = edgeJ.x;
                int yj = edgeJ.y;

                if (xi == xj || yi == yj || xi == yj || yi == xj) {
                    tempCommonVecticeEdgs.add(edgeJ);
                }
            }
            map.put(edgeI, tempCommonVecticeEdgs);
        }
        return map;
    }

    /**
     * 筛选出共点且共面的
     *
     * @param edgs
     * @return
     */
    private Map<Vector2i, List<Vector2i>> getCoplanarConnEdge(List<Vector2i> edgs) {
        // For each edge, the first touching edge fixes a plane normal n0 × n1, and further
        // touching edges are kept when their direction has an exactly zero dot product with it and
        // differs from n0. With edges along x and y the normal is (0, 0, ±1), so an edge along z
        // is dropped; parallel first edges give a zero normal and keep every other touching edge.
        Map<Vector2i, List<Vector2i>> edgeConnMap = getConnEdgeFromEdgeIndexes(edgs);
        Map<Vector2i, List<Vector2i>> coplanarMap = new HashMap<>();
        for (Map.Entry<Vector2i, List<Vector2i>> entry : edgeConnMap.entrySet()) {
            Vector2i vector2i = entry.getKey();
            List<Vector2i> vectors = new ArrayList<>(entry.getValue());
            Vector3d n0 = getLineVector(vector2i);

            // Edges touching no other edge get no entry.
            if (vectors == null || vectors.isEmpty()) continue;
            Vector2i line0 = vectors.get(0);
            Vector3d n1 = getLineVector(line0);
            Vector3d normal = n0.cross(n1, new Vector3d());
            List<Vector2i> coplanarLine = new ArrayList<>();
            coplanarLine.add(line0);

            for (int i = 1; i < vectors.size(); i++) {
                Vector2i vector2i2 = new Vector2i(vectors.get(i));
                Vector3d n2 = getLineVector(vector2i2);
                // The zero test is exact, so rounding in the dot product is enough to keep an edge
                // out.
                Boolean temp = !n2.equals(n0) && n2.dot(normal) == 0;
                if (temp) coplanarLine.add(vector2i2);
            }
            coplanarMap.put(vector2i, coplanarLine);
        }
        return coplanarMap;
    }

    /**
     * Each group starts at an edge not yet visited; an edge with too few coplanar neighbours
     * yields an empty group, which fillHoles skips.
     */
    private List<List<Vector2i>> getAllCoplanarLine(List<Vector2i> edgs) {
        Map<Vector2i, List<Vector2i>> coplanarLineMap = this.getCoplanarConnEdge(edgs);
        List<List<Vector2i>> res = new ArrayList<>();
        List<Vector2i> hasVisited = new ArrayList<>();

        for (Vector2i vector2i : coplanarLineMap.keySet()) {
            if (hasVisited.contains(vector2i)) continue;
            List<Vector2i> temp = getAllCoplanarLine(coplanarLineMap, vector2i, hasVisited);
            res.add(temp);
        }

        return res;
    }

    /**
     * 递归找出所有的共面裸边集合
     *
     * @param coplanarLineMap
     * @param vector2i
     * @param hasVisited
     * @return
     */
    private List<Vector2i> getAllCoplanarLine(Map<Vector2i, List<Vector2i>> coplanarLineMap, Vector2i vector2i, List<Vector2i> hasVisited) {
        // Depth-first: an edge contributes itself, its coplanar neighbours and their groups, and
        // one with fewer than two coplanar neighbours contributes nothing; recursion depth grows
        // with the chain length.
        if (hasVisited.contains(vector2i)) return new ArrayList<>();
        List<Vector2i> coplanarLine = coplanarLineMap.get(vector2i);
        hasVisited.add(vector2i);
        if (coplanarLine == null) return new ArrayList<>();
        if (coplanarLine.size() < 2) {
            return new ArrayList<>();
        }
        List<Vector2i> res = new ArrayList<>();
        res.add(vector2i);
        for (int i = 0; i < coplanarLine.size(); i++) {
            //递归搜索所有共面边
            Vector2i cli = coplanarLine.get(i);
            res.add(cli);
            // Recursive results are checked against res before adding; the direct neighbours are
            // added unchecked.
            List<Vector2i> vector2is = getAllCoplanarLine(coplanarLineMap, cli, hasVisited);
            for (int j = 0; j < vector2is.size(); j++) {
                Vector2i vector2iJ = vector2is.get(j);
                if (!res.contains(vector2iJ)) {
                    res.add(vector2iJ);
                }
            }
        }
        return res;
    }

    /**
     * Unit vector from endpoint y to endpoint x; its sign depends on which index is smaller, since
     * edges are stored sorted.
     */
    private Vector3d getLineVector(Vector2i vector2i) {
        int x = vector2i.x;
        int y = vector2i.y;
        Vector3d vx = vertices.get(x);
        Vector3d vy = vertices.get(y);
        return vx.sub(vy, new Vector3d()).normalize();
    }

    /**
     * 修补非流形边
     *
     * @param nonEdgesTriangle
     * @return
     */
    public boolean resolveNonManifoldEdges(Map<Vector2i, List<Integer>> nonEdgesTriangle) {
        //存储相连的非流形边
        List<Vector2i> connectEdges = new ArrayList<>();
        // Each call handles one edge, or one connected group of edges sharing vertices, removes
        // the handled keys from the caller's map, and recurses on the rest. Recursion depth grows
        // with the number of groups. Returns true once the map is empty.
        if (nonEdgesTriangle.isEmpty()) return true;

        //判断若存在边有相同顶点时执行响应算法
        if ((nonEdgesTriangle.size() > 1) && isEdgeCommonVertice(nonEdgesTriangle, connectEdges)) {
            // The connected edges are walked in list order while keeping two free ends, temp and
            // commId; an edge touching an end records the shared vertex in commIds and moves that
            // end to its other vertex. E.g. (1, 2) then (2, 3): the ends start as 1 and 2, then 2
            // is recorded and that end moves to 3.
            Map<Vector2i, List<Integer>> commonVerticeTriangle = new HashMap<>();
            List<Integer> commIds = new ArrayList<>();
            Integer commId = null;
            Integer temp = null;
            for (int i = 0; i < connectEdges.size(); i++) {
                Vector2i key = connectEdges.get(i);
                commonVerticeTriangle.put(key, nonEdgesTriangle.get(key));
                if (temp == null) {
                    temp = key.x;
                    commId = key.y;
                } else if (commId == key.x) {
                    commIds.add(commId);
                    commId = key.y;
                } else if (commId == key.y) {
                    commIds.add(commId);
                    commId = key.x;
                } else if (temp == key.x) {
                    commIds.add(temp);
                    temp = key.y;
                } else if (temp == key.y) {
                    commIds.add(temp);
                    temp = key.x;
                }
                // Handled edges leave the caller's map, which is what lets the recursion end.
                nonEdgesTriangle.remove(key);
            }
            resolveNonManifoldEdgeByCommonVertice(commonVerticeTriangle, commIds);
        } else {
            //选取一个非流形边，并执行修补
            Set<Map.Entry<Vector2i, List<Integer>>> nonEdgesTriSet = nonEdgesTriangle.entrySet();
            // The first entry in the map's iteration order is taken.
            List<Map.Entry<Vector2i, List<Integer>>> nonEdgesTriList = new ArrayList<>(nonEdgesTriSet);
            Map.Entry<Vector2i, List<Integer>> nonEdgesTris = nonEdgesTriList.get(0);
            resolveNonManifoldEdgeBySingle(nonEdgesTris);
            nonEdgesTriangle.remove(nonEdgesTris.getKey());
        }
        //对剩余的非流形边进行修补
        return resolveNonManifoldEdges(nonEdgesTriangle);
    }

    /**
     * 单个非流形边修补
     *
     * @param nonEdgesTris 非流形边及其对应三角形
     */
    public void resolveNonManifoldEdgeBySingle(Map.Entry<Vector2i, List<Integer>> nonEdgesTris) {
        //获取外接联通图
        Set<Integer> connectTriangle = new HashSet<>();
        // Flood-fills from the first triangle on the edge across every other edge, never crossing
        // the non-manifold one, then gives the reached triangles fresh copies of that edge's two
        // vertices, detaching them from the triangles left behind. E.g. triangles A, B and C on
        // edge (4, 7): if B and C are reachable from A only through (4, 7), A's side gets the
        // copies.
        Map<Vector2i, List<Integer>> edgeToTriangleMap = this.getEdgeToTriangleMap();
        Vector2i nonEdges = nonEdgesTris.getKey();
        List<Vector2i> nonEdgesList = new ArrayList<>();
        nonEdgesList.add(nonEdges);
        Set<Vector2i> visitedEdge = new HashSet<>();
        Vector2i firstEdge = nonEdges;
        // The map is built before any change, and the first triangle listed on the edge is the
        // start.
        List<Integer> triIds = edgeToTriangleMap.get(firstEdge);
        Integer tidx = triIds.get(0);
        connectTriangle.add(tidx);
        Queue<Vector2i> nextEdge = new LinkedList<>();
        visitedEdge.add(firstEdge);

        Vector2i edgexy = getOrderedEdge(triangles.get(tidx).x, triangles.get(tidx).y);
        if (!(nonEdges.equals(edgexy))) {
            nextEdge.add(edgexy);
        }
        Vector2i edgexz = getOrderedEdge(triangles.get(tidx).x, triangles.get(tidx).z);
        if (!(nonEdges.equals(edgexz))) {
            nextEdge.add(edgexz);
        }
        Vector2i edgeyz = getOrderedEdge(triangles.get(tidx).y, triangles.get(tidx).z);
        if (!(nonEdges.equals(edgeyz))) {
            nextEdge.add(edgeyz);
        }
        // Each edge is visited once; every triangle on a visited edge is collected and its edges
        // other than the blocked one are queued.
        while (!nextEdge.isEmpty()) {
            Vector2i visitEdge = nextEdge.poll();

            if (visitedEdge.contains(visitEdge)) continue;
            visitedEdge.add(visitEdge);
            if (Objects.nonNull(edgeToTriangleMap.get(visitEdge)) && !edgeToTriangleMap.get(visitEdge).isEmpty()) {
                for (Integer tri : edgeToTriangleMap.get(visitEdge)) {
                    connectTriangle.add(tri);
                    Vector2i vedgexy = getOrderedEdge(triangles.get(tri).x, triangles.get(tri).y);
                    if (!(nonEdges.equals(vedgexy))) {
                        nextEdge.add(vedgexy);
                    }
                    Vector2i vedgexz = getOrderedEdge(triangles.get(tri).x, triangles.get(tri).z);
                    if (!(nonEdges.equals(vedgexz))) {
                        nextEdge.add(vedgexz);
                    }
                    Vector2i vedgeyz = getOrderedEdge(triangles.get(tri).y, triangles.get(tri).z);
                    if (!(nonEdges.equals(vedgeyz))) {
                        nextEdge.add(vedgeyz);
                    }
                }
            }
        }
        // Empty commIds means each of the two edge vertices gets its own new copy.
        modifyTriangleByConnectTriangle(new ArrayList<>(connectTriangle), nonEdgesList, new ArrayList<>(), new HashMap<>());
    }

    /**
     * 多个有相同顶点的非流行边修补
     *
     * @param commonVerticeTriangle 共点的非流行边及其对应三角形
     * @param commIds               共同顶点的索引
     */
    public void resolveNonManifoldEdgeByCommonVertice(Map<Vector2i, List<Integer>> commonVerticeTriangle, List<Integer> commIds) {
        // Each shared vertex first gets one appended copy, the same Vector3d object, so the copy
        // and the original share one instance; the triangles reached from the first group edge
        // then move to those copies.
        Map<Integer, Integer> ncommIdMap = new HashMap<>();
        for (Integer commId : commIds) {
            this.vertices.add(this.vertices.get(commId));
            int ncommId = this.vertices.size() - 1;
            ncommIdMap.put(commId, ncommId);
        }
        //获取外接联通三角面片
        Set<Integer> connectTriangle = new HashSet<>();
        Map<Vector2i, List<Integer>> edgeToTriangleMap = this.getEdgeToTriangleMap();
        // Flood fill as in the single-edge case, but blocked by every edge of the group.
        List<Vector2i> nonEdgesCommonVertice = commonVerticeTriangle.keySet().stream().collect(Collectors.toList());
        Set<Vector2i> visitedEdge = new HashSet<>();
        Vector2i firstEdge = nonEdgesCommonVertice.get(0);
        List<Integer> triIds = edgeToTriangleMap.get(firstEdge);
        if (Objects.isNull(triIds)) {
            return;
        }
        Integer tidx = triIds.get(0);
        connectTriangle.add(tidx);
        Queue<Vector2i> nextEdge = new LinkedList<>();
        visitedEdge.add(firstEdge);
        Vector2i edgexy = getOrderedEdge(triangles.get(tidx).x, triangles.get(tidx).y);
        if (!(nonEdgesCommonVertice.contains(edgexy))) {
            nextEdge.add(edgexy);
        }
        Vector2i edgexz = getOrderedEdge(triangles.get(tidx).x, triangles.get(tidx).z);
        if (!(nonEdgesCommonVertice.contains(edgexz))) {
            nextEdge.add(edgexz);
        }
        Vector2i edgeyz = getOrderedEdge(triangles.get(tidx).y, triangles.get(tidx).z);
        if (!(nonEdgesCommonVertice.contains(edgeyz))) {
            nextEdge.add(edgeyz);
        }
        while (!nextEdge.isEmpty()) {
            Vector2i visitEdge = nextEdge.poll();
            if (visitedEdge.contains(visitEdge)) continue;
            visitedEdge.add(visitEdge);
            if (Objects.nonNull(edgeToTriangleMap.get(visitEdge)) && !edgeToTriangleMap.get(visitEdge).isEmpty()) {
                for (Integer tri : edgeToTriangleMap.get(visitEdge)) {
                    connectTriangle.add(tri);
                    Vector2i vedgexy = getOrderedEdge(triangles.get(tri).x, triangles.get(tri).y);
                    if (!(nonEdgesCommonVertice.contains(vedgexy))) {
                        nextEdge.add(vedgexy);
                    }
                    Vector2i vedgexz = getOrderedEdge(triangles.get(tri).x, triangles.get(tri).z);
                    if (!(nonEdgesCommonVertice.contains(vedgexz))) {
                        nextEdge.add(vedgexz);
                    }
                    Vector2i vedgeyz = getOrderedEdge(triangles.get(tri).y, triangles.get(tri).z);
                    if (!(nonEdgesCommonVertice.contains(vedgeyz))) {
                        nextEdge.add(vedgeyz);
                    }
                }
            }
        }
        modifyTriangleByConnectTriangle(new ArrayList<>(connectTriangle), nonEdgesCommonVertice, commIds, ncommIdMap);
    }

    /**
     * 将非流形边外接联通三角面片中的非流形边顶点替换为新复制的顶点
     *
     * @param connectTriangleList
     * @param nonEdges
     */
    public void modifyTriangleByConnectTriangle(List<Integer> connectTriangleList, List<Vector2i> nonEdges, List<Integer> commIds, Map<Integer, Integer> ncommIdMap) {
        // For each endpoint of the given edges, every listed triangle using it gets that corner
        // replaced: shared vertices use their copy from ncommIdMap, the others get one new copy
        // each.
        Set<Integer> nonEdgeVerticeSet = new HashSet<>();
        for (Vector2i edg : nonEdges) {
            nonEdgeVerticeSet.add(edg.x);
            nonEdgeVerticeSet.add(edg.y);
        }
        List<Integer> nonEdgeVertice = new ArrayList<>(nonEdgeVerticeSet);
        for (Integer vid : nonEdgeVertice) {
            if (!commIds.contains(vid)) {
                // The appended entry is the same Vector3d object as the original.
                this.vertices.add(this.vertices.get(vid));
                int nvid = this.vertices.size() - 1;
                for (int tid : connectTriangleList) {
                    // Only the first matching corner changes, which covers a triangle without
                    // repeated indices; a new Vector3i is stored, so the old object is left as it
                    // was.
                    int tidx = this.triangles.get(tid).x;
                    int tidy = this.triangles.get(tid).y;
                    int tidz = this.triangles.get(tid).z;
                    if (tidx == vid) {
                        Vector3i ntri = new Vector3i(nvid, tidy, tidz);
                        this.triangles.set(tid, ntri);
                    } else if (tidy == vid) {
                        Vector3i ntri = new Vector3i(tidx, nvid, tidz);
                        this.triangles.set(tid, ntri);
                    } else if (tidz == vid) {
                        Vector3i ntri = new Vector3i(tidx, tidy, nvid);
                        this.triangles.set(tid, ntri);
                    }
                }
            } else {
                Integer ncommId = ncommIdMap.get(vid);
                for (int tid : connectTriangleList) {
                    int tidx = this.triangles.get(tid).x;
                    int tidy = this.triangles.get(tid).y;
                    int tidz = this.triangles.get(tid).z;
                    if (tidx == vid) {
                        Vector3i ntri = new Vector3i(ncommId, tidy, tidz);
                        this.triangles.set(tid, ntri);
                    } else if (tidy == vid) {
                        Vector3i ntri = new Vector3i(tidx, ncommId, tidz);
                        this.triangles.set(tid, ntri);
                    } else if (tidz == vid) {
                        Vector3i ntri = new Vector3i(tidx, tidy, ncommId);
                        this.triangles.set(tid, ntri);
                    }
                }

            }
        }
    }

    /**
     * 判断非流形边中是否有相同顶点
     *
     * @param nonEdgesTriangle 非流形边及其对应三角形
     * @param connectEdgesList 输出：相连的非流形边
     * @return 是否存在相连的非流形边
     */
    public boolean isEdgeCommonVertice(Map<Vector2i, List<Integer>> nonEdgesTriangle, List<Vector2i> connectEdgesList) {
        // Links each pair of edges that share an endpoint, then returns in connectEdgesList one
        // whole connected group, the one holding the first key of the link map; other groups are
        // left for later recursive calls.
        List<Vector2i> edges = new ArrayList<>(nonEdgesTriangle.keySet());
        Map<Vector2i, List<Vector2i>> adjacentEdgesMap = new HashMap<>();
        // Pair loop, quadratic in the number of edges.
        for (int i = 0; i < edges.size() - 1; i++) {
            for (int j = i + 1; j < edges.size(); j++) {
                if (edges.get(i).x == edges.get(j).x || edges.get(i).y == edges.get(j).y || edges.get(i).x == edges.get(j).y || edges.get(i).y == edges.get(j).x) {
                    if (Objects.nonNull(adjacentEdgesMap.get(edges.get(i)))) {
                        adjacentEdgesMap.get(edges.get(i)).add(edges.get(j));
                    } else {
                        List<Vector2i> listi = new ArrayList<>();
                        listi.add(edges.get(j));
                        adjacentEdgesMap.put(edges.get(i), listi);
                    }
                    if (Objects.nonNull(adjacentEdgesMap.get(edges.get(j)))) {
                        adjacentEdgesMap.get(edges.get(j)).add(edges.get(i));
                    } else {
                        List<Vector2i> listj = new ArrayList<>();
                        listj.add(edges.get(i));
                        adjacentEdgesMap.put(edges.get(j), listj);
                    }
                }
            }
        }

        Iterator<Map.Entry<Vector2i, List<Vector2i>>> iterator = adjacentEdgesMap.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<Vector2i, List<Vector2i>> entry = iterator.next();
            Vector2i key = entry.getKey();
            Set<Vector2i> connectEdgesSet = new HashSet<>();
            connectEdgesSet.add(key);
            this.getConnectEdgesCommonVertice(adjacentEdgesMap, connectEdgesSet, key);
            connectEdgesList.addAll(new ArrayList(connectEdgesSet));

            // A group holds at least its start edge, so any shared endpoint gives true.
            return (!(connectEdgesList.isEmpty()));
        }

        return false;
    }

    /**
     * 取得联通集
     *
     * @param connectEdgesMap
     * @param connectEdgesSet
     * @param edgeVector
     */
    public void getConnectEdgesCommonVertice(Map<Vector2i, List<Vector2i>> connectEdgesMap, Set<Vector2i> connectEdgesSet, Vector2i edgeVector) {
        // Depth-first over the edge links, adding each reached edge to the set; recursion depth
        // grows with the group size.
        for (Vector2i edge : connectEdgesMap.get(edgeVector)) {
            if (connectEdgesSet.contains(edge)) continue;
            connectEdgesSet.add(edge);
            if (Objects.isNull(connectEdgesMap.get(edge))) continue;
            getConnectEdgesCommonVertice(connectEdgesMap, connectEdgesSet, edge);
        }
    }

    /**
     * 获取非流形边和对应三角形得映射
     *
     * @param allowBoundaryEdges true允许边界边，否则，不允许
     * @return nonManifoldEdgesTriangle 非流形边及其对应三角形
     */
    public Map<Vector2i, List<Integer>> getNonManifoldEdgesToTriangle(boolean allowBoundaryEdges) {
        // Same rule as getNonManifoldEdges; the map values are the triangle lists from the edge
        // map.
        Map<Vector2i, List<Integer>> edges = getEdgeToTriangleMap();
        List<Vector2i> nonManifoldEdges = new ArrayList<>();
        Map<Vector2i, List<Integer>> nonManifoldEdgesTriangle = new HashMap<>();
        edges.forEach((edge, triangles) -> {
            if ((allowBoundaryEdges && (triangles.size() < 1 || triangles.size() > 2))
                    || (!allowBoundaryEdges && triangles.size() != 2)) {
                nonManifoldEdges.add(edge);
                nonManifoldEdgesTriangle.put(edge, triangles);
            }
        });
        return nonManifoldEdgesTriangle;
    }

    /**
     * 拆分非流行点
     *
     * @param nonManifoldVerticeIndexes
     * @return
     */
    public Boolean splitNonManifoldVertices(List<Integer> nonManifoldVerticeIndexes) {
        //第一个参数为空（所有非流形顶点）
        if ((nonManifoldVerticeIndexes == null) || (nonManifoldVerticeIndexes.isEmpty())) {
            nonManifoldVerticeIndexes = getNonManifoldVertices();
            //不存在非流形顶点时直接返回true
            if (nonManifoldVerticeIndexes.isEmpty()) return true;
        }
        // Built once; each split only rewrites corners of the vertex being handled, so the sets
        // for later vertices still list their triangles.
        Map<Integer, Set<Integer>> verticesTriMap = getVerticesToTri();
        // Each vertex's triangles are grouped into fans joined through edges at the vertex; the
        // first fan keeps the vertex and each further fan gets a new appended vertex. E.g. vertex
        // 0 with fans {t0, t1} and {t2}: t2's corner 0 becomes the new last index.
        for (int i = 0; i < nonManifoldVerticeIndexes.size(); i++) {
            Integer nonManifoldVertice = nonManifoldVerticeIndexes.get(i);
            Vector3d pointI = vertices.get(nonManifoldVertice);
            //对相连三角面片进行分组
            List<List<Integer>> connTri = getConnectTriOfPoint(verticesTriMap, nonManifoldVertice);
            if (connTri.size() > 1) {
                for (int j = 1; j < connTri.size(); j++) {
                    //创建新的点赋值给j组的三角面片
                    Integer newIndex = vertices.size();
                    // pointI is appended as the same object, so the copies share one Vector3d.
                    this.vertices.add(pointI);

                    List<Integer> trisJ = connTri.get(j);
                    for (int k = 0; k < trisJ.size(); k++) {
                        Integer triK = trisJ.get(k);
                        Vector3i triangleK = triangles.get(triK);
                        // The stored Vector3i is changed in place.
                        if (triangleK.x == nonManifoldVertice) {
                            triangleK.x = newIndex;
                        }
                        if (triangleK.y == nonManifoldVertice) {
                            triangleK.y = newIndex;
                        }
                        if (triangleK.z == nonManifoldVertice) {
                            triangleK.z = newIndex;
                        }
                    }
                }
            }
        }
        return this.isVertexManifold();
    }

    /**
     * 获取顶点连接的三角面片并分组
     *
     * @param verticesTriMap
     * @param pointIndex
     * @return
     */
    private List<List<Integer>> getConnectTriOfPoint(Map<Integer, Set<Integer>> verticesTriMap, Integer pointIndex) {
        // Groups the triangles around one vertex into fans: from a neighbour it follows spokes
        // (neighbour, vertex) to the third corners of the triangles on each spoke, gathering those
        // triangles until the fan is exhausted; each remaining neighbour starts a new fan.
        Map<Vector2i, List<Integer>> edgeTriMap = getEdgeToTriangleMap();
        Map<Vector2i, List<Integer>> edgeVerticesMap = getEdgeToVerticesMap();
        Set<Integer> triIndexes = verticesTriMap.get(pointIndex);
        List<Integer> allPoints = new ArrayList<>();
        for (Integer tri : triIndexes) {
            Vector3i vector3i = this.triangles.get(tri);
            Integer x = vector3i.x;
            if (!allPoints.contains(x)) allPoints.add(x);
            Integer y = vector3i.y;
            if (!allPoints.contains(y)) allPoints.add(y);
            Integer z = vector3i.z;
            if (!allPoints.contains(z)) allPoints.add(z);
        }
        // pointIndex is an Integer, so this removes by value.
        allPoints.remove(pointIndex);
        List<List<Integer>> res = new ArrayList<>();
        Set<Integer> hasVisited = new HashSet<>();
        while (!allPoints.isEmpty()) {
            List<Integer> tempTri = new ArrayList<>();
            Queue<Integer> next = new LinkedList<>();
            Integer start = allPoints.get(0);
            next.add(start);
            while (!next.isEmpty()) {
                start = next.poll();
                if (hasVisited.contains(start))
                    continue;
                hasVisited.add(start);
                Vector2i vector2i = getOrderedEdge(start, pointIndex);
                // The opposite corners of the triangles on this spoke are the next neighbours
                // around the vertex.
                List<Integer> connectPoint = edgeVerticesMap.get(vector2i);
                next.addAll(connectPoint);
                List<Integer> connectTri = edgeTriMap.get(vector2i);
                for (int i = 0; i < connectTri.size(); i++) {
                    Integer triI = connectTri.get(i);
                    if (!tempTri.contains(triI))
                        tempTri.add(triI);
                }
            }
            res.add(tempTri);
            // Reached neighbours are struck from the pending list, and the visited set is reset
            // for the next fan.
            if (!hasVisited.isEmpty()) {
                allPoints.removeAll(hasVisited);
                hasVisited = new HashSet<>();
            }
        }
        return res;
    }

    /**
     * Vertex index to the set of triangles using it; unused vertices have no key.
     */
    private Map<Integer, Set<Integer>> getVerticesToTri() {
        //该顶点对应的邻接三角面片
        Map<Integer, Set<Integer>> map = new HashMap<>();
        for (int i = 0; i < this.triangles.size(); i++) {
            Vector3i tri = this.triangles.get(i);
            Set<Integer> sx = map.getOrDefault(tri.x, new HashSet<>());
            sx.add(i);
            map.put(tri.x, sx);

            Set<Integer> sy = map.getOrDefault(tri.y, new HashSet<>());
            sy.add(i);
            map.put(tri.y, sy);

            Set<Integer> sz = map.getOrDefault(tri.z, new HashSet<>());
            sz.add(i);
            map.put(tri.z, sz);
        }
        return map;
    }

    /**
     * 根据对应三角面片的顶点求取从mesh0到当前mesh的变换矩阵
     *
     * @param mesh0 原始mesh(transform前)
     * @return
     */
    public Matrix4d getTransformMatrixFrom(TriangleMesh mesh0) {
        // Cleans both meshes in place first, then treats triangle t of each mesh, corner by
        // corner, as matching.
        isTransform(mesh0);

        // new Matrix4d() is the identity, which is what comes back when no usable four points are
        // found.
        Matrix4d transMatrix4d = new Matrix4d();
        List<Vector3i> triangles0 = mesh0.getTriangles();
        List<Vector3i> triangles1 = this.getTriangles();
        List<Vector3d> vertices0 = mesh0.getVertices();
        List<Vector3d> vertices1 = this.getVertices();

        // Each triangle is tried with each corner of every later triangle as the fourth point.
        for (int t = 0; t < (triangles0.size() - 1); t++) {
            List<Double> vertex0 = new ArrayList<>();
            List<Double> vertex1 = new ArrayList<>();
            Vector3i tri0 = triangles0.get(t);
            Vector3i tri1 = triangles1.get(t);
            for (int v = 0; v < 3; v++) {
                vertex0.add(vertices0.get(tri0.get(v)).x);
                vertex0.add(vertices0.get(tri0.get(v)).y);
                vertex0.add(vertices0.get(tri0.get(v)).z);
                vertex0.add(1.0);
                vertex1.add(vertices1.get(tri1.get(v)).x);
                vertex1.add(vertices1.get(tri1.get(v)).y);
                vertex1.add(vertices1.get(tri1.get(v)).z);
                vertex1.add(1.0);
            }
            for (int t1 = t + 1; t1 < triangles0.size(); t1++) {
                Vector3i tri3i0 = triangles0.get(t1);
                Vector3i tri3i1 = triangles1.get(t1);

                for (int j = 0; j < 3; j++) {
                    Vector3d vert0 = vertices0.get(tri3i0.get(j));
                    Vector3d vert1 = vertices1.get(tri3i1.get(j));
                    // JOML's constructor takes columns, so each point (x, y, z, 1) is one column;
                    // with P1 = T P0 the transform is T = P1 P0⁻¹, as computed below. The absolute
                    // determinant is six times the volume of the tetrahedron the four points span.
                    Matrix4d matrix4d0 = new Matrix4d(
                            vertex0.get(0), vertex0.get(1), vertex0.get(2), vertex0.get(3),
                            vertex0.get(4), vertex0.get(5), vertex0.get(6), vertex0.get(7),
                            vertex0.get(8), vertex0.get(9), vertex0.get(10), vertex0.get(11),
                            vert0.x, vert0.y, vert0.z, 1.0
                    );
                    Matrix4d matrix4d1 = new Matrix4d(
                            vertex1.get(0), vertex1.get(1), vertex1.get(2), vertex1.get(3),
                            vertex1.get(4), vertex1.get(5), vertex1.get(6), vertex1.get(7),
                            vertex1.get(8), vertex1.get(9), vertex1.get(10), vertex1.get(11),
                            vert1.x, vert1.y, vert1.z, 1.0
                    );
                    // The threshold is absolute, so near-coplanar point sets with a determinant at
                    // or below EPSILON (1e-6) are skipped.
                    double determinant = matrix4d0.determinant();
                    //判断行列式是否为0
                    if (Math.abs(determinant) > EPSILON) {
                        Matrix4d invert0 = matrix4d0.invert(new Matrix4d());
                        transMatrix4d = matrix4d1.mul(invert0, new Matrix4d());
                        // Prints the chosen indices and the matrix before returning.
                        System.out.println("----------------------------------");
                        System.out.println("t :");System.out.println(t);
                        System.out.println("t1:");System.out.println(t1);
                        System.out.println("j:");System.out.println(j);
                        System.out.println("matrix:");System.out.println(transMatrix4d);
                        System.out.println("===================================");
                        return transMatrix4d;
                    }
                }
            }
        }
        return transMatrix4d;
    }

    /**
     * Estimates a similarity from one pair of points: the centers from getCenter and the second
     * corner of triangle 0 in each mesh. Scale is the ratio of their distances from the center,
     * and the rotation turns one offset onto the other about their cross product.
     */
    public Matrix4d getTransformMatrixFrom00(TriangleMesh mesh0) {
        isTransform(mesh0);
        //旋转、缩放求取
        List<Vector3d> vertices1 = mesh0.getVertices();
        List<Vector3d> vertices2 = this.getVertices();
        Vector3d center1 = mesh0.getCenter();
        Vector3d center2 = this.getCenter();
        Vector3d vectory1 = vertices1.get(mesh0.getTriangles().get(0).y);
        Vector3d vectory2 = vertices2.get(this.getTriangles().get(0).y);
        Vector3d vectoryc1 = vectory1.sub(center1, new Vector3d());
        Vector3d vectoryc2 = vectory2.sub(center2, new Vector3d());

        // E.g. offsets of length 2 and 3 give scale 1.5.
        double scale = vectoryc2.length() / vectoryc1.length();
        double angle = vectoryc1.angle(vectoryc2); //弧度
        Vector3d axis = vectoryc1.cross(vectoryc2, new Vector3d());

        Matrix4d matrix4d = new Matrix4d();
        // A zero angle keeps the identity; the cross product would then be zero and give no axis.
        if (angle != 0.0) {
            matrix4d = calcTransform(angle, axis);
        }
        // scale multiplies on the right, so points are scaled before they are rotated.
        matrix4d.scale(scale);
        //平移求取
        Matrix4d matrix4d11 = new Matrix4d();
        // On an identity matrix, setTranslation gives a pure translation by -center1.
        matrix4d11.setTranslation(center1.mul(-1.0, new Vector3d()));
        Matrix4d matrix4d21 = new Matrix4d();
        // Applied right to left: move center1 to the origin, scale, rotate, then move to center2.
        matrix4d21.translation(center2);
        // M = M2R'M1S
        return matrix4d21.mul(matrix4d, new Matrix4d()).mul(matrix4d11, new Matrix4d());
    }

    /**
     * 计算重心
     *
     * @param vertices
     * @return
     */
    public static Vector3d calcGravityCenter(List<Vector3d> vertices) {
        // Running mean: each later vector moves the mean by (v - mean) / count, so (0,0,0),
        // (2,0,0), (4,0,0) give 0, then 1, then 1 + (4 - 1) / 3 = 2. An empty list gives null.
        Vector3d vector3d = null;
        int i = 1;
        for (Vector3d temp : vertices) {
            if (vector3d == null) {
                vector3d = new Vector3d(temp);
            } else {
                vector3d = vector3d.add(temp.sub(vector3d, new Vector3d()).
                        mul(1.0 / (i + 1), new Vector3d()), new Vector3d());
                i++;
            }
        }
        return vector3d;
    }

    /**
     * 构建旋转矩阵
     *
     * @param angle  弧度
     * @param axis
     * @return
     */
    public static Matrix4d calcTransform(double angle, Vector3d axis) {
        // Built in float precision, so angle and axis lose digits; rotate on a fresh identity
        // gives a pure rotation.
        Quaternionf quaternionf = new Quaternionf();
        quaternionf.rotationAxis((float) angle, new Vector3f((float) axis.x, (float) axis.y, (float) axis.z));
        Matrix4d matrix4d = new Matrix4d();
        matrix4d.rotate(quaternionf);
        return matrix4d;
    }

    private boolean isTransform(TriangleMesh mesh) {
        //对两个mesh都先执行清理
        this.removeDegenerateTriangles();
        // Both meshes get the same clean-up order; the result is true only when vertex and
        // triangle counts then match.
        this.removeDuplicatedTriangles();
        this.removeUnreferencedVertices();
        this.removeDuplicatedVertices();
        mesh.removeDegenerateTriangles();
        mesh.removeDuplicatedTriangles();
        mesh.removeUnreferencedVertices();
        mesh.removeDuplicatedVertices();
        if (mesh.getVertices().size() != this.getVertices().size()) return false;
        if (mesh.getTriangles().size() != this.getTriangles().size()) return false;
        return true;
    }

    /**
     * Gives each triangle a share of the points by area and places them uniformly inside it.
     * triangleAreas is rewritten in place as running fractions of the surface area, so the
     * caller's list changes, and it needs at least one entry.
     */
    private PointCloud samplePointsUniformlyImpl(int pointsNumber, List<Double> triangleAreas, double surfaceArea, boolean useTriangleNormal) {
        // A non-positive area is only reported and the method goes on.
        if (surfaceArea <= 0) {
            System.err.println("Invalid surface area " + surfaceArea + ", it must be > 0.");
        }
        // E.g. areas [1, 3] with surfaceArea 4 become [0.25, 1.0].
        triangleAreas.set(0, triangleAreas.get(0) / surfaceArea);
        for (int tIdx = 1; tIdx < triangles.size(); tIdx++) {
            triangleAreas.set(tIdx, triangleAreas.get(tIdx) / surfaceArea + triangleAreas.get(tIdx - 1));
        }

        boolean hasVertNormal = this.hasVertexNormals();
        boolean hasVertColor = this.hasVertexColors();
        PointCloud pcd = new PointCloud();
        // Lists are pre-filled with nulls so points can be written by index.
        pcd.setPoints(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        if (hasVertNormal || useTriangleNormal) {
            pcd.setNormals(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        }
        if (useTriangleNormal && !hasTriangleNormals()) {
            this.computeTriangleNormals(true);
        }
        if (hasVertColor) {
            pcd.setColors(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        }
        int pointIdx = 0;
        for (int tIdx = 0; tIdx < triangles.size(); tIdx++) {
            // n is the rounded running total, so triangle t receives the points from the previous
            // total up to n: with 10 points, [0.25, 1.0] gives round(2.5) = 3 to the first
            // triangle and 7 to the second.
            int n = (int) Math.round(triangleAreas.get(tIdx) * pointsNumber);
            for (; pointIdx < n; pointIdx++) {
                double r1 = Math.random();
                double r2 = Math.random();
                double r12 = Math.sqrt(r1);
                // The square root in a = 1 - sqrt(r1) spreads points evenly over the area instead
                // of crowding them at the first corner.
                double a = 1 - r12, b = r12 * (1 - r2), c = r12 * r2;

                Vector3i triangle = triangles.get(tIdx);
                Vector3d vx = vertices.get(triangle.x);
                Vector3d vy = vertices.get(triangle.y);
                Vector3d vz = vertices.get(triangle.z);
                Vector3d vpoint = new Vector3d(vx.mul(a, new Vector3d()).add(vy.mul(b, new Vector3d())).add(vz.mul(c, new Vector3d())));

                pcd.getPoints().set(pointIdx, vpoint);

                // Vertex normals are blended with the same weights unless the face normal is
                // requested.
                if (hasVertNormal && !useTriangleNormal) {
                    Vector3d nx = vertexNormals.get(triangle.x);
                    Vector3d ny = vertexNormals.get(triangle.y);
                    Vector3d nz = vertexNormals.get(triangle.z);
                    Vector3d vnormal = new Vector3d(nx.mul(a, new Vector3d()).add(ny.mul(b, new Vector3d())).add(nz.mul(c, new Vector3d())));
                    pcd.getNormals().set(pointIdx, vnormal);
                }
                if (useTriangleNormal) {
                    pcd.getNormals().set(pointIdx, triangleNormals.get(tIdx));
                }
                if (hasVertColor) {
                    Vector3d cx = vertexColors.get(triangle.x);
                    Vector3d cy = vertexColors.get(triangle.y);
                    Vector3d cz = vertexColors.get(triangle.z);
                    Vector3d vcolors = new Vector3d(cx.mul(a, new Vector3d()).add(cy.mul(b, new Vector3d())).add(cz.mul(c, new Vector3d())));
                    pcd.getColors().set(pointIdx, vcolors);
                }
            }
        }
        return pcd;
    }

    /**
     * @param pointsNumber      采样点个数
     * @param triangleAreas     三角面片面积
     * @param useTriangleNormal
     * @return
     */
    private PointCloud samplePointsUniformlyImpl(int pointsNumber, List<Double> triangleAreas, boolean useTriangleNormal) {
        // Draws each point on its own: a triangle chosen with probability proportional to its
        // area, then a uniform point inside it; triangleAreas is read, not changed.
        boolean hasVertexNormal = hasVertexNormals();
        boolean hasVertexColor = hasVertexColors();
        boolean hasTextures = hasTextures();
        boolean hasTriUvs = hasTriangleUvs();
        boolean hasTriangleMaterialIds = hasTriangleMaterialIds();


        PointCloud pcd = new PointCloud();
        pcd.setPoints(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        if (hasVertexNormal || useTriangleNormal) {
            pcd.setNormals(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        }
        if (useTriangleNormal && !hasTriangleNormals()) {
            this.computeTriangleNormals(true);
        }
        // Colours are allocated for vertex colours, or for textures with UVs.
        if (hasVertexColor || hasTextures && hasTriUvs) {
            pcd.setColors(new ArrayList<Vector3d>(Collections.nCopies(pointsNumber, null)));
        }
        Random random = new Random();
        for (int pointIdx = 0; pointIdx < pointsNumber; pointIdx++) {
            double r1 = random.nextDouble();
            double r2 = random.nextDouble();
            // E.g. r1 = 0.25 and r2 = 0.5 give a = 0.5, b = 0.25, c = 0.25.
            double a = 1 - Math.sqrt(r1), b = Math.sqrt(r1) * (1 - r2), c = Math.sqrt(r1) * r2;
            // The choice rebuilds the running sums on each call, so every point costs time in
            // proportion to the triangle count.
            int tidx = triangleIndexGenerator(triangleAreas);
            Vector3i triangle = triangles.get(tidx);
            Vector3d vx = vertices.get(triangle.x);
            Vector3d vy = vertices.get(triangle.y);
            Vector3d vz = vertices.get(triangle.z);
            Vector3d vpoint = new Vector3d(vx.mul(a, new Vector3d()).add(vy.mul(b, new Vector3d())).add(vz.mul(c, new Vector3d())));
            pcd.getPoints().set(pointIdx, vpoint);
            if (hasVertexNormal && !useTriangleNormal) {
                Vector3d nx = vertexNormals.get(triangle.x);
                Vector3d ny = vertexNormals.get(triangle.y);
                Vector3d nz = vertexNormals.get(triangle.z);
                Vector3d vnormal = new Vector3d(nx.mul(a, new Vector3d()).add(ny.mul(b, new Vector3d())).add(nz.mul(c, new Vector3d())));
                pcd.getNormals().set(pointIdx, vnormal);
            }
            // The face normal replaces any blended one.
            if (useTriangleNormal) {
                pcd.getNormals().set(pointIdx, triangleNormals.get(tidx));
            }
            // Vertex colors are used unless the texture color below replaces them.
            if (hasVertexColor && !(hasTextures && hasTriUvs)) {
                Vector3d cx = vertexColors.get(triangle.x);
                Vector3d cy = vertexColors.get(triangle.y);
                Vector3d cz = vertexColors.get(triangle.z);
                Vector3d vcolors = new Vector3d(cx.mul(a, new Vector3d()).add(cy.mul(b, new Vector3d())).add(cz.mul(c, new Vector3d())));
                pcd.getColors().set(pointIdx, vcolors);
            }
            //如果存在材质,就取材质对应像素颜色加权赋值成点的颜色
            if (hasTextures && hasTriUvs && hasTriangleMaterialIds) {
                //上列中求的vx,vy,vz,和本列中的Vx是对应的顶点
                Vector2d tx = this.triangleUvs.get(3 * tidx);
                // UVs are read in corner order and blended with the same weights as the position.
                Vector2d ty = this.triangleUvs.get(3 * tidx + 1);
                Vector2d tz = this.triangleUvs.get(3 * tidx + 2);
                //点的uv
                Vector2d uv = new Vector2d(tx.mul(a, new Vector2d()).add(ty.mul(b, new Vector2d())).add(tz.mul(c, new Vector2d())));
                String materialId = this.triangleMaterialIds.get(tidx);
                // materials must hold the id and its albedo, which hasTextures checked for every
                // triangle.
                Image image = this.materials.get(materialId).albedo;
                image.pointerAt(0, 0, 0);
                int width = image.width;
                int height = image.height;
                // uv.x picks the column and uv.y the row directly, with no flip of the vertical
                // axis.
                int x = this.calcIndexOfPixel(uv.x, width);
                int y = this.calcIndexOfPixel(uv.y, height);
                //各个分量的颜色
                Integer p1 = image.pointerAt(x, y, 0);
                Integer p2 = image.pointerAt(x, y, 1);
                Integer p3 = image.pointerAt(x, y, 2);
                // Channels 0 to 2 are divided by 255 to give colour components in [0, 1].
                Vector3d color = new Vector3d(p1 / 255.0, p2 / 255.0, p3 / 255.0);
                pcd.getColors().set(pointIdx, color);
            }
        }
        return pcd;
    }

    /**
     * @param rat  uv坐标值
     * @param size 宽或高像素
     * @return 像素点
     */
    private int calcIndexOfPixel(double rat, int size) {
        // Maps a texture coordinate to a pixel index: 0.5 on 512 pixels gives 256, and exactly 1.0
        // gives 511 rather than 512. Negative values give 0.
        if (rat == 1.0) {
            return size - 1;
        }
        return Math.max(0, (int) (rat * size));
    }

    /**
     * 按面积加权随机挑选三角面片的下标
     *
     * @param triangleAreas
     * @return 三角面片下标
     */
    private int triangleIndexGenerator(List<Double> triangleAreas) {
        // Picks a triangle index with probability proportional to its area: running sums, a
        // uniform value below the total, then a binary search for the first sum at or above it.
        // With areas [1, 3] the sums are [1, 4]; a draw of 2.2 fails at index 0 (1 < 2.2), left
        // moves to 1, and 1 is returned.
        Random random = new Random();
        double totalArea = 0;
        // Arrays.asList over a new array gives a fixed-size list of nulls that set can fill.
        List<Double> cumulativeList = Arrays.asList(new Double[triangleAreas.size()]);
        for (int i = 0; i < triangleAreas.size(); i++) {
            totalArea += triangleAreas.get(i);
            cumulativeList.set(i, totalArea);
        }
        // 产生[0, maxArea)的随机浮点数
        double randomValue = random.nextDouble() * cumulativeList.get(cumulativeList.size() - 1);
        int left = 0;
        int right = cumulativeList.size() - 1;
        // 使用二分法查找对应区间的序号，返回数组下标
        while (left < right) {
            int mid = left + (right - left) / 2;
            if (cumulativeList.get(mid) < randomValue) {
                left = mid + 1;
            } else {
                right = mid;
            }
        }
        return left;
    }

    /**
     * Invalid input is only reported to standard error and the method goes on; the areas come from
     * getSurfaceArea in triangle order.
     */
    public PointCloud samplePointsUniformly(int pointsNumber, boolean useTriangleNormal) {
        if (pointsNumber <= 0) {
            System.err.println("pointsNumber <= 0");
        }
        if (triangles.size() == 0) {
            System.err.println("Input mesh has no triangles.");
        }
        List<Double> triangleAreas = new ArrayList<>();
        getSurfaceArea(triangleAreas);
        return samplePointsUniformlyImpl(pointsNumber, triangleAreas, useTriangleNormal);
    }

    public TriangleMesh CreateFromPointCloudPoisson() {
        return null;
    }

    public TriangleMesh CreateFromPointCloudBallPivoting() {
        return null;
    }

    public TriangleMesh CreateFromPointCloudAlphaShape() {
        return null;
    }
}
