package cn.gartatra._3d.geometry;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * A box given by a center, a rotation r and the full side lengths in extent. Its corners lie at
 * the center plus or minus half of each extent along the rotated axes.
 */
public class OrientedBoundingBox extends Geometry3D {
    public Vector3d center = new Vector3d(0, 0, 0);   // 矩形中心
    public Matrix3d r = new Matrix3d();   // 旋转矩阵
    public Vector3d extent = new Vector3d(0, 0, 0);   // xyz三个方向上的length
    public Vector3d color = new Vector3d(1.0, 1.0, 1.0);  // 颜色RGB

    public OrientedBoundingBox() {
        super(GeometryType.ORIENTEDBOUNDINGBOX);
    }

    public Vector3d getMinBound() {
        List<Vector3d> points = getBoxPoints();
        return computeMinBound(points);
    }

    public Vector3d getMaxBound() {
        List<Vector3d> points = getBoxPoints();
        return computeMaxBound(points);
    }

    public Vector3d getCenter() {
        List<Vector3d> points = getBoxPoints();
        return computeCenter(points);
    }

    public AxisAlignedBoundingBox getAxisAlignedBoundingBox() {
        return null;
    }

    public OrientedBoundingBox getOrientedBoundingBox(Boolean robust) {
        return this;
    }

    public Geometry3D transform(Matrix4d transformation) {
        System.out.println("A general transform of an OrientedBoundingBox is not implemented. Call Translate, Scale, and Rotate.");
        return this;
    }

    public Geometry3D translate(Vector3d translation, boolean relative) {
        if (relative) {
            center.add(translation);
        } else {
            // In absolute mode, the passed vector itself becomes the center.
            center = translation;
        }
        return this;
    }

    public Geometry3D scale(double scale, Vector3d center) {
        // Extent (2,4,6) scaled by 0.5 becomes (1,2,3).
        extent = extent.mul(scale);
        // The center scales about the pivot as (c - p) * s + p. With c=(2,0,0), p=(1,0,0) and s=3,
        // this gives (4,0,0).
        this.center = this.center.sub(center, new Vector3d()).mul(scale, new Vector3d()).add(center, new Vector3d());
        return this;
    }

    public Geometry3D rotate(Matrix3d r, Vector3d center) {
        this.r = this.r.mul(r);
        // The center rotates about the pivot as r(c - p) + p.
        this.center = this.center.sub(center, new Vector3d()).mul(r, new Vector3d()).add(center, new Vector3d());
        return this;
    }

    public Boolean isEmpty() {
        // A box with any zero side has volume 0 and counts as empty. For example, extent (1,2,0).
        return extent == null || volume() <= 0;
    }

    public Geometry clear() {
        center = null;
        extent = null;
        r = null;
        color = null;
        return this;
    }

    public OrientedBoundingBox getMinimalOrientedBoundingBox(Boolean robust) {
        return this;
    }

    public Double volume() {
        // The product of the full side lengths, so extent (2,3,4) gives 24.
        return extent.x * extent.y * extent.z;
    }

    /**
     * @return the eight corner points of the box
     */
    public List<Vector3d> getBoxPoints() {
        // Half extents along the rotated axes. Each corner adds or subtracts one of these per
        // axis.
        Vector3d xAxis = new Vector3d(extent.x / 2, 0, 0).mul(r, new Vector3d());
        Vector3d yAxis = new Vector3d(0, extent.y / 2, 0).mul(r, new Vector3d());
        Vector3d zAxis = new Vector3d(0, 0, extent.z/ 2).mul(r, new Vector3d());
        List<Vector3d> points = new ArrayList<>();
        // Fixed corner order: index 0 is all minus, 1 to 3 flip one axis to plus, 4 is all plus,
        // and 5 to 7 flip one axis back to minus.
        points.add(center.sub(xAxis, new Vector3d()).sub(yAxis, new Vector3d()).sub(zAxis, new Vector3d()));
        points.add(center.add(xAxis, new Vector3d()).sub(yAxis, new Vector3d()).sub(zAxis, new Vector3d()));
        points.add(center.sub(xAxis, new Vector3d()).add(yAxis, new Vector3d()).sub(zAxis, new Vector3d()));
        points.add(center.sub(xAxis, new Vector3d()).sub(yAxis, new Vector3d()).add(zAxis, new Vector3d()));
        points.add(center.add(xAxis, new Vector3d()).add(yAxis, new Vector3d()).add(zAxis, new Vector3d()));
        points.add(center.sub(xAxis, new Vector3d()).add(yAxis, new Vector3d()).add(zAxis, new Vector3d()));
        points.add(center.add(xAxis, new Vector3d()).sub(yAxis, new Vector3d()).add(zAxis, new Vector3d()));
        points.add(center.add(xAxis, new Vector3d()).add(yAxis, new Vector3d()).sub(zAxis, new Vector3d()));
        return points;
    }

    public List<Integer> getPointIndicesWithinBoundingBox(List<Vector3d>points) {
        List<Integer> res = new ArrayList<>();
        Vector3d dx = new Vector3d(1, 0, 0).mul(r);
        Vector3d dy = new Vector3d(0, 1, 0).mul(r);
        Vector3d dz = new Vector3d(0, 0, 1).mul(r);
        for (int i = 0; i < points.size(); i++) {
            Vector3d temp = points.get(i).sub(center, new Vector3d());
            // A point is inside when its offset from the center projects within half the extent on
            // every rotated axis. Points on the faces count as inside.
            if ((Math.abs(temp.dot(dx)) <= (extent.x / 2))
                    && (Math.abs(temp.dot(dy)) <= (extent.y / 2))
                    && (Math.abs(temp.dot(dz)) <= (extent.z / 2))) {
                res.add(i);
            }
        }
        return res;
    }

    public static OrientedBoundingBox createFromAxisAlignedBoundingBox(AxisAlignedBoundingBox aabox) {
        OrientedBoundingBox box = new OrientedBoundingBox();
        box.center = aabox.getCenter();
        box.extent = aabox.getExtent();
        // The identity rotation keeps the box axes aligned with the world axes.
        box.r = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
        return box;
    }

    public static OrientedBoundingBox createFromPoints(List<Vector3d> points, boolean robust) {
        return null;
    }

    public static OrientedBoundingBox createFromPointsMinimal(List<Vector3d> points, boolean robust) {
        return null;
    }
}
