/*
 * Holds a point cloud as parallel lists of points and optional per-point normals, colors and
 * covariance matrices, answering bound and box queries from the point list. Transforms pass points
 * and the orientation-dependent attributes to the Geometry3D helpers, and rotation without a
 * center turns about the origin. add merges another cloud, keeping an attribute only when both
 * sides have it, and writePCD exports positions plus packed colors, when present, as ASCII PCD.
 * main samples meshes read from an OBJ file into clouds and writes them out with timings.
 */
package cn.gartatra._3d.geometry;

import cn.gartatra._3d.obj.ObjUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class PointCloud extends Geometry3D {
    /**
     * Entry i of normals, colors and covariances belongs to point i; the has checks treat a list
     * whose size differs from points as absent.
     */
    private List<Vector3d> points;
    private List<Vector3d> normals;
    private List<Vector3d> colors;
    private List<Matrix3d> covariances;

    public PointCloud() {
        super(GeometryType.POINTCLOUD);
    }

    public PointCloud(List<Vector3d> points) {
        super(GeometryType.POINTCLOUD);
        this.points = points;
    }

    public List<Vector3d> getNormals() {
        return normals;
    }

    public void setNormals(List<Vector3d> normals) {
        this.normals = normals;
    }

    public List<Vector3d> getColors() {
        return colors;
    }

    public void setColors(List<Vector3d> colors) {
        this.colors = colors;
    }

    public List<Matrix3d> getCovariances() {
        return covariances;
    }

    public void setCovariances(List<Matrix3d> covariances) {
        this.covariances = covariances;
    }

    public List<Vector3d> getPoints() {
        return points;
    }

    public void setPoints(List<Vector3d> points) {
        this.points = points;
    }

    public Vector3d getMinBound() {
        return computeMinBound(points);
    }

    public Vector3d getMaxBound() {
        return computeMaxBound(points);
    }

    public Vector3d getCenter() {
        return computeCenter(points);
    }

    public AxisAlignedBoundingBox getAxisAlignedBoundingBox() {
        return AxisAlignedBoundingBox.createFromPoints(points);
    }

    public OrientedBoundingBox getOrientedBoundingBox(Boolean robust) {
        return OrientedBoundingBox.createFromPoints(points, robust);
    }

    public OrientedBoundingBox getMinimalOrientedBoundingBox(Boolean robust) {
        return OrientedBoundingBox.createFromPointsMinimal(points, robust);
    }

    public Geometry3D transform(Matrix4d transformation) {
        // Unlike translate and scale, transform and rotate also update normals and covariances,
        // which change with orientation.
        transformPoints(transformation, points);
        transformNormals(transformation, normals);
        transformCovariances(transformation, covariances);
        return this;
    }

    public Geometry3D translate(Vector3d translation, boolean relative) {
        translatePoints(translation, points, relative);
        return this;
    }

    public Geometry3D scale(double scale, Vector3d center) {
        scalePoints(scale, points, center);
        return this;
    }

    public Geometry3D rotate(Matrix3d r, Vector3d center) {
        rotatePoints(r, points, center);
        rotateNormals(r, normals);
        rotateCovariances(r, covariances);
        return this;
    }

    public Geometry3D rotate(Matrix3d r) {
        return rotate(r, new Vector3d(0, 0, 0));
    }

    public Boolean isEmpty() {
        return !hasPoints();
    }

    public Geometry clear() {
        // The lists are emptied in place rather than dropped, so a list handed in through a setter
        // or the constructor is emptied for its other holders too.
        if (points != null) points.clear();
        if (normals != null) normals.clear();
        if (colors != null) colors.clear();
        if (covariances != null) covariances.clear();
        return this;
    }

    public PointCloud normalizeNormals() {
        // Requires normals to be set; each vector is normalized in place.
        for (int i = 0; i < normals.size(); i++) {
            normals.get(i).normalize();
        }
        return this;
    }

    public Boolean hasPoints() {
        return points != null && points.size() > 0;
    }

    public Boolean hasNormals() {
        return hasPoints()
                && normals != null && normals.size() == points.size();
    }

    public Boolean hasColors() {
        return hasPoints()
                && colors != null && colors.size() == points.size();
    }

    public Boolean hasCovariances() {
        return hasPoints()
                && covariances != null && covariances.size() == points.size();
    }

    /**
     * Appended entries are the other cloud's own vector and matrix objects, not copies, so
     * in-place changes through one cloud show in the other.
     */
    public PointCloud add(PointCloud other) {
        if (other.isEmpty()) {
            return this;
        }
        // An attribute is dropped when the other cloud lacks it, or this cloud has points without
        // it. Otherwise the other cloud's entries are appended; then its points are.
        if (!other.hasNormals() || hasPoints() && !hasNormals()) {
            if (normals != null) normals.clear();
        } else {
            if (normals == null) normals = new ArrayList<>();
            normals.addAll(other.normals);
        }
        if (!other.hasColors() || hasPoints() && !hasColors()) {
            if (colors != null) colors.clear();
        } else {
            if (colors == null) colors = new ArrayList<>();
            colors.addAll(other.colors);
        }
        if (!other.hasCovariances() || hasPoints() && !hasCovariances()) {
            if (covariances != null) covariances.clear();
        } else {
            if (covariances == null) covariances = new ArrayList<>();
            covariances.addAll(other.covariances);
        }
        // Points go last because the has checks above compare against this cloud's old point
        // count.
        if (points == null) points = new ArrayList<>();
        points.addAll(other.points);
        return this;
    }

    public List<Double> computePointCloudDistance(PointCloud target) {
        return null;
    }

    public void writePCD(String filename) {
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            // ASCII PCD header. WIDTH and POINTS both carry the point count, and HEIGHT 1 marks
            // the cloud as unorganized.
            // The rgb field is declared only when the rows carry it.
            boolean colored = hasColors();
            writer.write("VERSION .7\n");
            writer.write(colored ? "FIELDS x y z rgb\n" : "FIELDS x y z\n");
            writer.write(colored ? "SIZE 4 4 4 4\n" : "SIZE 4 4 4\n");
            writer.write(colored ? "TYPE F F F U\n" : "TYPE F F F\n");
            writer.write(colored ? "COUNT 1 1 1 1\n" : "COUNT 1 1 1\n");
            writer.write("WIDTH " + points.size() + "\n");
            writer.write("HEIGHT 1\n");
            writer.write("VIEWPOINT 0 0 0 1 0 0 0\n");
            writer.write("POINTS " + points.size() + "\n");
            writer.write("DATA ascii\n");

            for (int i = 0; i < points.size(); i++) {
                Vector3d point = points.get(i);
                // A null point gets no data row.
                if (point == null) {
                    System.out.println("null");
                    continue;
                }
                if (hasColors()) {
                    Vector3d color = colors.get(i);
                    if (color == null) {
                        color = new Vector3d();
                    }
                    // Each channel in [0,1] is scaled to 0..255 and packed as red, green, blue
                    // bytes in one integer. Example: (1, 0.5, 0) gives 255, 127, 0, written as
                    // 16744192; a null color is written as 0.
                    int rgb = ((int)(color.x * 255) << 16) | ((int)(color.y * 255) << 8) | (int)(color.z * 255);
                    writer.write(point.x + " " + point.y + " " + point.z + " " + rgb + "\n");
                } else {
                    writer.write(point.x + " " + point.y + " " + point.z + "\n");
                }
            }
        } catch (IOException e) {
            // Write failures only print a stack trace, and the method returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Samples 200000 points from each non-empty mesh and writes them to one fixed output path, so
     * each mesh overwrites the previous file, printing sampling, writing and total times in
     * milliseconds.
     */
    public static void main(String[] args) throws IOException {

        Map<String, TriangleMesh> map = ObjUtils.readTriFromObjFile(new File("D:\\360MoveData\\Users\\someuser\\Desktop\\obj\\Ao1b\\330421JZWA010002.obj"));
        for (TriangleMesh tm : map.values()) {
            if (tm.isEmpty()) {
                continue;
            }
            long time0 = System.currentTimeMillis();
            PointCloud pc = tm.samplePointsUniformly(200000, false);
            long time1 = System.currentTimeMillis();
            pc.writePCD("D:\\360MoveData\\Users\\someuser\\Desktop\\obj\\pcd\\test.pcd");
            long time2 = System.currentTimeMillis();
            System.out.println(time1 - time0);
            System.out.println(time2 - time1);
            System.out.println(time2 - time0);
        }
    }
}
