/*
 * JUnit 4 tests for TriangleMesh and its neighbouring geometry types. Each test builds fresh
 * meshes from the cube and fin fixtures or reads the box OBJ resource, runs one group of
 * operations and checks counts or measures that follow from the known shapes. The groups are
 * cleanup, manifold checks and repairs, hole filling, transforms, bounding boxes, sampling and OBJ
 * and PCD output. Fixtures are rebuilt for each use because most operations change a mesh in
 * place. Files go to a TemporaryFolder, and the test that changes the default locale restores it
 * in a finally block.
 */
package cn.gartatra._3d.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gartatra._3d.obj.ObjUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjReader;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TriangleMeshTest {

    /**
     * Resolved once per class from the test classpath; the resource must be a plain file, and a
     * missing one fails class loading with a NullPointerException.
     */
    static final File BOX = new File(TriangleMeshTest.class.getResource("/obj/box.obj").getFile());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A unit cube of 12 outward triangles, moved by ox along x. */
    static TriangleMesh cube(double ox) {
        List<Vector3d> v = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i give x, y and z, so vertex 5 (binary 101) is (ox+1, 0, 1) and
            // vertex 7 is the far corner.
            v.add(new Vector3d(ox + (i & 1), (i >> 1) & 1, (i >> 2) & 1));
        }
        // Two triangles per face, wound outward: 0-2-3 has normal (0,1,0)×(1,1,0) = (0,0,-1), out
        // of the bottom; the last two close the x=1 face.
        int[][] faces = {{0, 2, 3}, {0, 3, 1}, {4, 5, 7}, {4, 7, 6}, {0, 1, 5}, {0, 5, 4}, {2, 6, 7}, {2, 7, 3}, {0, 4, 6}, {0, 6, 2}, {1, 3, 7}, {1, 7, 5}};
        List<Vector3i> t = new ArrayList<>();
        for (int[] f : faces) {
            t.add(new Vector3i(f[0], f[1], f[2]));
        }
        TriangleMesh mesh = new TriangleMesh();
        mesh.setVertices(v);
        mesh.setTriangles(t);
        return mesh;
    }

    /** Three triangles on the edge 0-1. */
    static TriangleMesh fin() {
        TriangleMesh mesh = new TriangleMesh();
        mesh.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, -1, 0), new Vector3d(0, 0, 1))));
        // Each triangle has edge 0-1 plus one of vertices 2, 3 or 4, so that edge has three
        // triangles and is the only non-manifold edge.
        mesh.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(0, 1, 2), new Vector3i(1, 0, 3), new Vector3i(0, 1, 4))));
        return mesh;
    }

    @Test
    public void cleanUp() {
        TriangleMesh mesh = cube(0);
        // Index 8 duplicates vertex 0 and index 9 is isolated; the triangles added are a copy of
        // triangle 0, a copy of triangle 4 written through index 8, and the degenerate 1-1-5.
        mesh.getVertices().add(new Vector3d(0, 0, 0));
        mesh.getVertices().add(new Vector3d(9, 9, 9));
        mesh.getTriangles().add(new Vector3i(0, 2, 3));
        mesh.getTriangles().add(new Vector3i(8, 1, 5));
        mesh.getTriangles().add(new Vector3i(1, 1, 5));
        mesh.removeDuplicatedVertices();
        assertEquals(9, mesh.getVertices().size());
        mesh.removeDuplicatedTriangles();
        // Merging index 8 into 0 left 9 vertices; the two copies now drop 15 triangles to 13, then
        // the degenerate one and the isolated vertex go.
        assertEquals(13, mesh.getTriangles().size());
        mesh.removeDegenerateTriangles();
        assertEquals(12, mesh.getTriangles().size());
        mesh.removeUnreferencedVertices();
        assertEquals(8, mesh.getVertices().size());
        TriangleMesh fin = fin();
        // the smallest triangle on the edge is the last; its id repeats the first one's
        fin.getVertices().get(4).z = 0.5;
        fin.setTriangleMaterialIds(new ArrayList<>(Arrays.asList("a", "b", "a")));
        // Areas are 0.5, 0.5 and 0.25; the ids a, b show that the third triangle was removed,
        // since removing the first would leave b, a.
        fin.removeNonManifoldEdges();
        assertEquals(2, fin.getTriangles().size());
        assertEquals(Arrays.asList("a", "b"), fin.getTriangleMaterialIds());
        assertTrue(fin.isEdgeManifold(true));
        TriangleMesh ids = cube(0);
        ids.setTriangleMaterialIds(new ArrayList<>(Collections.nCopies(12, "a")));
        ids.getTriangleMaterialIds().set(11, "b");
        List<Boolean> mask = new ArrayList<>(Collections.nCopies(12, false));
        mask.set(0, true);
        // Removing triangle 0 shifts the rest down, so the "b" from index 11 must be at index 10.
        ids.removeTrianglesByMask(mask);
        assertEquals(11, ids.getTriangleMaterialIds().size());
        assertEquals("b", ids.getTriangleMaterialIds().get(10));
    }

    @Test
    public void normalsAndNeighboursCoverEveryVertex() {
        TriangleMesh cube = cube(0);
        // Index 8 is used by no triangle; it must still get a normal and an empty neighbour list.
        cube.getVertices().add(new Vector3d(9, 9, 9));
        cube.computeVertexNormals(true);
        assertEquals(9, cube.getVertexNormals().size());
        cube.computeAdjacencyList();
        assertEquals(9, cube.getAdjacencyList().size());
        assertTrue(cube.getAdjacencyList().get(8).isEmpty());
        cube.getVertices().remove(8);
        cube.computeAdjacencyList();
        // With the extra vertex removed, adding a second cube must grow the neighbour lists to 8 +
        // 8 = 16.
        cube.add(cube(5));
        assertEquals(16, cube.getAdjacencyList().size());
        TriangleMesh turned = cube(0);
        turned.computeTriangleNormals(true);
        turned.reverseFace();
        // Normals kept after reverseFace must equal those recomputed from the reversed triangles.
        List<Vector3d> flipped = new ArrayList<>(turned.getTriangleNormals());
        turned.computeTriangleNormals(true);
        for (int i = 0; i < 12; i++) {
            assertEquals(0, turned.getTriangleNormals().get(i).distance(flipped.get(i)), 1e-9);
        }
        TriangleMesh degenerate = new TriangleMesh();
        degenerate.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0))));
        degenerate.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(0, 0, 1))));
        assertTrue(degenerate.getNonManifoldVertices().isEmpty());
    }

    @Test
    public void checks() {
        TriangleMesh cube = cube(0);
        assertTrue(cube.isWatertight() && cube.isEdgeManifold(false) && cube.isVertexManifold() && cube.isOrientable());
        assertFalse(cube.isSelfIntersecting());
        assertEquals(1.0, cube.getVolume(), 1e-9);
        assertEquals(6.0, cube.getSurfaceArea(), 1e-9);
        assertEquals(2, cube.eulerPoincareCharacteristic());
        assertTrue(cube.getBoundaryEdges().isEmpty());
        TriangleMesh open = cube(0);
        // Dropping triangles 10 and 11 opens the x=1 face; its square 1-3-7-5 gives four boundary
        // edges, and the diagonal 1-7 has no triangle left.
        open.getTriangles().subList(10, 12).clear();
        assertFalse(open.isWatertight());
        assertEquals(4, open.getBoundaryEdges().size());
        assertEquals(1, fin().getNonManifoldEdges(true).size());
        TriangleMesh bowtie = new TriangleMesh();
        bowtie.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(-1, 0, 0), new Vector3d(0, -1, 0))));
        bowtie.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(0, 1, 2), new Vector3i(0, 3, 4))));
        // The two triangles meet only at vertex 0, so it is the single non-manifold vertex until
        // it is split.
        assertEquals(Collections.singletonList(0), bowtie.getNonManifoldVertices());
        assertTrue(bowtie.splitNonManifoldVertices(bowtie.getNonManifoldVertices()));
        assertTrue(bowtie.isVertexManifold());
    }

    @Test
    public void repair() {
        TriangleMesh open = cube(0);
        open.getTriangles().subList(10, 12).clear();
        open.fillHoles(true);
        assertTrue(open.isWatertight());
        // abs accepts either winding of the patch; only the enclosed size of 1 is checked.
        assertEquals(1.0, Math.abs(open.getVolume()), 1e-9);
        TriangleMesh flipped = cube(0);
        Vector3i t = flipped.getTriangles().get(4);
        // Swapping y and z reverses triangle 4, turning 0-1-5 into 0-5-1; orientTriangles must
        // report a change.
        flipped.getTriangles().set(4, new Vector3i(t.x, t.z, t.y));
        assertTrue(flipped.orientTriangles());
        assertEquals(1.0, Math.abs(flipped.getVolume()), 1e-9);
        TriangleMesh fin = fin();
        fin.resolveNonManifoldEdges(fin.getNonManifoldEdgesToTriangle(true));
        assertTrue(fin.isEdgeManifold(true));
    }

    @Test
    public void fillHolesJoinsThePatchToTheRim() {
        // an open hexagonal prism whose corners are not exact in float
        TriangleMesh prism = new TriangleMesh();
        List<Vector3d> v = new ArrayList<>();
        List<Vector3i> t = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // i / 6 is integer division: i from 0 to 5 lies at z 0 and 6 to 11 at z 1, with
            // corners 60 degrees apart.
            v.add(new Vector3d(Math.cos(i * Math.PI / 3), Math.sin(i * Math.PI / 3), i / 6));
        }
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            t.add(new Vector3i(i, j, j + 6));
            t.add(new Vector3i(i, j + 6, i + 6));
        }
        prism.setVertices(v);
        prism.setTriangles(t);
        prism.fillHoles(true);
        assertTrue(prism.isWatertight());
        // No vertex may be added, and the closed prism holds the hexagon area 3√3/2 ≈ 2.598 times
        // height 1.
        assertEquals(12, prism.getVertices().size());
        assertEquals(3 * Math.sqrt(3) / 2, Math.abs(prism.getVolume()), 1e-9);
    }

    @Test
    public void nonManifoldRepairsAnswerWhetherTheyRepaired() {
        // vertex 0 lies on the edge 1-2 of the upper triangle: a T-junction
        TriangleMesh t = new TriangleMesh();
        t.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(1, 0, 0), new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), new Vector3d(1, 1, 0), new Vector3d(1, -1, 0))));
        t.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(1, 2, 3), new Vector3i(1, 4, 0), new Vector3i(0, 4, 2))));
        // each corner's uv is half its x and y, so the split corner's uv is too
        List<Vector2d> uvs = new ArrayList<>();
        for (Vector3i tri : t.getTriangles()) {
            for (int c : new int[]{tri.x, tri.y, tri.z}) {
                uvs.add(new Vector2d(t.getVertices().get(c).x / 2, t.getVertices().get(c).y / 2));
            }
        }
        t.setTriangleUvs(uvs);
        assertTrue(t.repairNonManifoldVertices(null));
        assertTrue(t.isVertexManifold());
        // the edge 1-2 is split at 0 once, though both its ends were non-manifold
        assertEquals(4, t.getTriangles().size());
        // Four triangles give twelve corner uvs; i / 3 picks the triangle and i % 3 the corner, so
        // i=4 is the second corner of triangle 1.
        for (int i = 0; i < 12; i++) {
            Vector3i tri = t.getTriangles().get(i / 3);
            Vector3d corner = t.getVertices().get(i % 3 == 0 ? tri.x : i % 3 == 1 ? tri.y : tri.z);
            assertEquals(new Vector2d(corner.x / 2, corner.y / 2), t.getTriangleUvs().get(i));
        }
        // two neighbours close in angle that already share a triangle with vertex 4 are left alone
        TriangleMesh thin = new TriangleMesh();
        thin.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(1, 0, 0), new Vector3d(1, 0.1, 0), new Vector3d(-1, 0, 0), new Vector3d(-1, 1, 0), new Vector3d(0, 0, 0))));
        thin.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(4, 0, 1), new Vector3i(4, 2, 3))));
        // false with the triangles unchanged: the return value says whether anything was repaired.
        assertFalse(thin.repairNonManifoldVertices(null, 0.2));
        assertEquals(Arrays.asList(new Vector3i(4, 0, 1), new Vector3i(4, 2, 3)), thin.getTriangles());
        TriangleMesh fin = fin();
        assertTrue(fin.resolveNonManifoldEdges(fin.getNonManifoldEdgesToTriangle(true)));
    }

    @Test
    public void movesLeaveTheCallersVectorAndAbsentListsAlone() throws Exception {
        Vector3d target = new Vector3d(10, 10, 10);
        TriangleMesh a = cube(0);
        TriangleMesh b = cube(5);
        // With false, both cubes end with the same centre whatever their start, and the vector
        // passed in must stay as it was.
        a.translate(target, false);
        b.translate(target, false);
        assertEquals(new Vector3d(10, 10, 10), target);
        assertEquals(a.getCenter(), b.getCenter());
        PointCloud pc = new PointCloud(new ArrayList<>(Arrays.asList(new Vector3d(1, 0, 0))));
        pc.transform(new Matrix4d().translation(1, 2, 3));
        pc.rotate(new Matrix3d().rotationZ(Math.PI / 2));
        // (1,0,0) moves to (2,2,3) and then turns about the z axis through the origin, (x,y)
        // becoming (-y,x): (-2,2,3). A turn about the point itself would have left it at (2,2,3).
        assertTrue(pc.getPoints().get(0).distance(new Vector3d(-2, 2, 3)) < 1e-9);
        assertEquals(null, pc.getNormals());
        TriangleMesh walls = ObjUtils.readTriFromObjFile(BOX).get("walls");
        walls.rotate(new Matrix3d().rotationZ(Math.PI), new Vector3d(0, 0, 0));
        // A half turn about z maps x to -x, so min plus max x flips sign; -1 means the walls' x
        // bounds summed to 1 before.
        assertEquals(-1, walls.getMaxBound().x + walls.getMinBound().x, 1e-9);
    }

    @Test
    public void addingFillsEmptyGeometries() throws Exception {
        TetraMesh tetra = new TetraMesh();
        // Adding to empty geometries fills them: 8 cube vertices in the tetra mesh, and two points
        // appended in order in the cloud.
        tetra.add(cube(0));
        assertEquals(8, tetra.getVertices().size());
        PointCloud pc = new PointCloud();
        pc.add(new PointCloud(new ArrayList<>(Arrays.asList(new Vector3d(1, 0, 0)))));
        pc.add(new PointCloud(new ArrayList<>(Arrays.asList(new Vector3d(2, 0, 0)))));
        assertEquals(Arrays.asList(new Vector3d(1, 0, 0), new Vector3d(2, 0, 0)), pc.getPoints());
        pc.clear();
        assertFalse(pc.hasPoints());
        // a turned box turned again: the long side goes from x to y, then from y to z
        OrientedBoundingBox box = new OrientedBoundingBox();
        box.extent = new Vector3d(2, 1, 1);
        box.rotate(new Matrix3d().rotationZ(Math.PI / 2), new Vector3d());
        box.rotate(new Matrix3d().rotationX(Math.PI / 2), new Vector3d());
        AxisAlignedBoundingBox around = box.getAxisAlignedBoundingBox();
        // The z span of 2 equals extent.x, so extent is read as the full side length, not half.
        assertEquals(2.0, around.maxBound.z - around.minBound.z, 1e-9);
        // a grey image decodes to three one-byte entries per pixel
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_BYTE_GRAY), "png", png);
        Image grey = new Image();
        grey.bytes = png.toByteArray();
        assertEquals(0, (int) grey.pointerAt(1, 1, 2));
        assertTrue(grey.haaData());
    }

    @Test
    public void covariancesFollowRotateAndTransform() {
        PointCloud pc = new PointCloud(new ArrayList<>(Arrays.asList(new Vector3d(1, 0, 0), new Vector3d(0, 2, 0))));
        pc.setCovariances(new ArrayList<>(Arrays.asList(new Matrix3d().scaling(4, 1, 1))));
        Matrix3d r = new Matrix3d().rotationZ(Math.PI / 2);
        // R C Rᵀ with C = diag(4,1,1) and R a quarter turn about z gives diag(1,4,1); the exact
        // comparison then checks that rotate left r unchanged.
        pc.rotate(r, new Vector3d());
        assertTrue(r.equals(new Matrix3d().rotationZ(Math.PI / 2), 0));
        assertTrue(pc.getCovariances().get(0).equals(new Matrix3d().scaling(1, 4, 1), 1e-9));
        pc.transform(new Matrix4d().rotationZ(Math.PI / 2));
        // A second quarter turn makes a half turn, bringing the covariance back to diag(4,1,1).
        assertTrue(pc.getCovariances().get(0).equals(new Matrix3d().scaling(4, 1, 1), 1e-9));
    }

    @Test
    public void clusteringAndSplitting() {
        TriangleMesh two = cube(0);
        TriangleMesh other = cube(5);
        for (Vector3i t : other.getTriangles()) {
            // The second cube's vertices are appended after the first's 8, so its indices are
            // shifted by 8.
            two.getTriangles().add(new Vector3i(t.x + 8, t.y + 8, t.z + 8));
        }
        two.getVertices().addAll(other.getVertices());
        TriangleClusters clusters = two.clusterConnectedTriangles();
        assertEquals(Arrays.asList(12, 12), clusters.getNumTriangles());
        assertEquals(2, two.splitTriangleMesh().size());
    }

    @Test
    public void boundingBoxes() {
        TriangleMesh cube = cube(0);
        AxisAlignedBoundingBox aabb = cube.getAxisAlignedBoundingBox();
        assertEquals(new Vector3d(1, 1, 1), aabb.maxBound);
        assertEquals(1.0, cube.getOrientedBoundingBox(false).volume(), 1e-9);
        TriangleMesh rotated = cube(0);
        rotated.transform(new Matrix4d().rotateXYZ(0.3, 0.5, 0.7));
        OrientedBoundingBox obb = rotated.getMinimalOrientedBoundingBox(false);
        assertEquals(1.0, obb.volume(), 1e-6);
        // grown by a hair, so points on its faces count as inside despite rounding
        obb.extent.add(1e-9, 1e-9, 1e-9);
        assertEquals(8, obb.getPointIndicesWithinBoundingBox(rotated.getVertices()).size());
        AxisAlignedBoundingBox around = obb.getAxisAlignedBoundingBox();
        // The axis-aligned box around the oriented one must match the rotated mesh's own
        // axis-aligned box in volume.
        assertEquals(rotated.getAxisAlignedBoundingBox().getVolume(), around.getVolume(), 1e-6);
        // an elongated rotated box: the principal axes give it tight
        PointCloud pc = new PointCloud(new ArrayList<>());
        for (Vector3d v : cube(0).getVertices()) {
            // Sides 1, 2 and 4 give volume 8, turned 0.4 rad about z.
            pc.getPoints().add(new Vector3d(v.x, v.y * 2, v.z * 4).rotateZ(0.4));
        }
        assertEquals(8.0, pc.getOrientedBoundingBox(false).volume(), 1e-6);
        assertEquals(8.0, pc.getMinimalOrientedBoundingBox(false).volume(), 1e-6);
        assertEquals(8, pc.getAxisAlignedBoundingBox().getPointIndicesWithinBoundingBox(pc.getPoints()).size());
        OrientedBoundingBox bottom = new OrientedBoundingBox();
        bottom.center = new Vector3d(0.5, 0.5, 0.25);
        bottom.extent = new Vector3d(2, 2, 0.6);
        // Whether 0.6 is read as full or half height, the box covers z=0 and stops short of z=1,
        // so only vertices 0 to 3 are inside and the two bottom triangles remain.
        assertEquals(2, cube.crop(bottom).getTriangles().size());
    }

    @Test
    public void transforms() {
        TriangleMesh mesh = cube(0);
        mesh.translate(new Vector3d(1, 2, 3), true);
        assertEquals(new Vector3d(1, 2, 3), mesh.getVertices().get(0));
        // Scaling by 2 about (1,2,3): vertex 7, moved to (2,3,4), becomes (1,2,3) + 2·(1,1,1) =
        // (3,4,5).
        mesh.scale(2, new Vector3d(1, 2, 3));
        assertEquals(new Vector3d(3, 4, 5), mesh.getVertices().get(7));
        mesh.rotate(new Matrix3d().rotationZ(Math.PI / 2), new Vector3d(1, 2, 3));
        // Vertex 1 is (3,2,3) after the scale; its offset (2,0,0) from the centre turns to
        // (0,2,0), giving (1,4,3).
        assertTrue(mesh.getVertices().get(1).distance(new Vector3d(1, 4, 3)) < 1e-9);
        TriangleMesh moved = cube(0);
        Matrix4d m = new Matrix4d().translate(3, 4, 5).rotateZ(0.5);
        moved.transform(m);
        // The matrix is recovered from the original and moved vertices alone and must equal m to
        // 1e-9.
        Matrix4d found = moved.getTransformMatrixFrom(cube(0));
        assertTrue(found.equals(m, 1e-9));
    }

    @Test
    public void samplingToPcd() throws Exception {
        PointCloud pc = cube(0).samplePointsUniformly(50, false);
        assertEquals(50, pc.getPoints().size());
        for (Vector3d p : pc.getPoints()) {
            // On the cube's surface some coordinate is 0 or 1, so the least distance to a face is
            // 0 for every sample.
            double d = Math.min(Math.min(Math.min(p.x, 1 - p.x), Math.min(p.y, 1 - p.y)), Math.min(p.z, 1 - p.z));
            assertEquals(0.0, d, 1e-9);
        }
        File pcd = tmp.newFile("p.pcd");
        pc.writePCD(pcd.getPath());
        List<String> lines = Files.readAllLines(pcd.toPath());
        assertTrue(lines.contains("POINTS 50"));
        assertTrue(lines.contains("FIELDS x y z"));
        // The header must give 50 points and the fields x y z, with exactly 50 lines after the
        // DATA ascii line.
        assertEquals(50, lines.size() - lines.indexOf("DATA ascii") - 1);
    }

    @Test
    public void samplingColoursFromVerticesAndNotFromMaterialsWithoutImage() throws Exception {
        TriangleMesh cube = cube(0);
        cube.setVertexColors(new ArrayList<>(Collections.nCopies(8, new Vector3d(1, 0, 0))));
        // the colour is interpolated with random weights that sum to 1 up to rounding
        assertTrue(cube.samplePointsUniformly(3, false).getColors().get(2).distance(new Vector3d(1, 0, 0)) < 1e-9);
        // uvs without images leave the vertex colours in use
        cube.setTriangleUvs(new ArrayList<>(Collections.nCopies(36, new Vector2d())));
        assertTrue(cube.samplePointsUniformly(3, false).getColors().get(2).distance(new Vector3d(1, 0, 0)) < 1e-9);
        TriangleMesh walls = ObjUtils.readTriFromObjFile(BOX).get("walls");
        assertFalse(walls.hasTextures());
        assertEquals(3, walls.samplePointsUniformly(3, false).getPoints().size());
    }

    @Test
    public void objReadAndWrite() throws Exception {
        File box = BOX;
        Map<String, TriangleMesh> meshes = ObjUtils.readTriFromObjFile(box);
        assertEquals(2, meshes.size());
        TriangleMesh roof = meshes.get("roof");
        assertEquals(2, roof.getTriangles().size());
        assertEquals(6, roof.getTriangleUvs().size());
        Material photo = roof.getMaterials().get("photo");
        // The bytes must equal those of tex.png beside the OBJ file.
        assertArrayEquals(Files.readAllBytes(new File(box.getParentFile(), "tex.png").toPath()), photo.albedo.bytes);
        assertEquals(0.4, meshes.get("walls").getMaterials().get("paint").baseColor.g(), 1e-6);
        assertEquals(Collections.singleton("walls"), ObjUtils.readTriFromObjFile(box, Collections.singletonList("walls")).keySet());
        File out = tmp.newFolder("out");
        ObjUtils.changeTriangleMeshsToObjFile(meshes, out.getPath(), "copy");
        Map<String, TriangleMesh> back = ObjUtils.readTriFromObjFile(new File(out, "copy.obj"));
        // Writing and reading back keeps the 10 wall triangles and the roof uvs unchanged.
        assertEquals(10, back.get("walls").getTriangles().size());
        assertEquals(roof.getTriangleUvs(), back.get("roof").getTriangleUvs());
        // the image is written again through ImageIO: the same pixels
        java.awt.image.BufferedImage before = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(photo.albedo.bytes));
        java.awt.image.BufferedImage after = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(back.get("roof").getMaterials().get("photo").albedo.bytes));
        assertEquals(before.getRGB(1, 1), after.getRGB(1, 1));
        assertEquals(before.getWidth(), after.getWidth());
        // a comma-decimal locale, a mesh without normals before one with them, bytes that ImageIO
        // cannot read and an image named outside the folder
        Locale locale = Locale.getDefault();
        // This locale formats decimals with a comma, so the writer must not use the default locale
        // for numbers; finally restores the default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Map<String, TriangleMesh> again = new LinkedHashMap<>();
            again.put("walls", meshes.get("walls"));
            // computeVertexNormals returns the mesh itself, so only the roof carries normals and
            // it is written after the walls, which have none.
            again.put("roof", roof.computeVertexNormals(true));
            photo.albedo.bytes = new byte[]{1, 2, 3};
            Image outside = new Image();
            // A map path that climbs out of the output folder; the check below requires that no
            // file appears in the parent.
            outside.map = "../outside.png";
            outside.bytes = photo.albedo.bytes;
            meshes.get("walls").getMaterials().get("paint").albedo = outside;
            ObjUtils.changeTriangleMeshsToObjFile(again, out.getPath(), "again");
        } finally {
            Locale.setDefault(locale);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "tex.png").toPath()));
        assertFalse(new File(out.getParentFile(), "outside.png").exists());
        Obj written = ObjReader.read(new FileInputStream(new File(out, "again.obj")));
        // Only the roof's four normals are written, and every face's normal index must stay below
        // that count.
        assertEquals(4, written.getNumNormals());
        for (int f = 0; f < written.getNumFaces(); f++) {
            ObjFace face = written.getFace(f);
            for (int k = 0; face.containsNormalIndices() && k < face.getNumVertices(); k++) {
                assertTrue(face.getNormalIndex(k) < 4);
            }
        }
        // a material whose image is missing still loads
        File missing = tmp.newFolder("missing");
        Files.copy(box.toPath(), new File(missing, "box.obj").toPath());
        Files.write(new File(missing, "box.mtl").toPath(), "newmtl photo\nmap_Kd none.png\n".getBytes());
        // map_Kd names a file that does not exist: the material still loads, with null bytes.
        assertEquals(null, ObjUtils.readTriFromObjFile(new File(missing, "box.obj")).get("roof").getMaterials().get("photo").albedo.bytes);
    }
}
