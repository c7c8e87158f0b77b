/*
 * Represents a box by a center, a rotation whose columns are the box's local axes, and full side
 * lengths, and derives corners, bounds and point containment from those three. The static
 * factories build boxes from point sets: one fits principal axes through a Jacobi eigen-solve of
 * the scatter matrix, the other tries many candidate axes and keeps the smallest volume, and both
 * pass the chosen axes to createAlongAxes to measure the extent. Translate, scale and rotate
 * update the center, rotation and extent directly instead of moving points.
 */
package cn.gartatra._3d.geometry;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class OrientedBoundingBox extends Geometry3D {
    public Vector3d center = new Vector3d(0, 0, 0);   // 矩形中心
    /**
     * Columns are the box's unit local x, y and z axes in world space.
     */
    public Matrix3d r = new Matrix3d();   // 旋转矩阵
    public Vector3d extent = new Vector3d(0, 0, 0);   // xyz三个方向上的length
    public Vector3d color = new Vector3d(1.0, 1.0, 1.0);  // 颜色RGB

    public OrientedBoundingBox() {
        super(GeometryType.ORIENTEDBOUNDINGBOX);
    }

    /**
     * Bounds and center come from the eight corners, so a rotated box reports the axis-aligned
     * bounds that enclose it.
     */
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
        return AxisAlignedBoundingBox.createFromPoints(getBoxPoints());
    }

    /**
     * Returns this instance itself, so changing the result changes this box; the minimal variant
     * below does the same.
     */
    public OrientedBoundingBox getOrientedBoundingBox(Boolean robust) {
        return this;
    }

    /**
     * A general 4x4 transform is refused: a message is printed and the box is left unchanged.
     */
    public Geometry3D transform(Matrix4d transformation) {
        System.out.println("A general transform of an OrientedBoundingBox is not implemented. Call Translate, Scale, and Rotate.");
        return this;
    }

    public Geometry3D translate(Vector3d translation, boolean relative) {
        if (relative) {
            center.add(translation);
        } else {
            center = translation;
        }
        return this;
    }

    /**
     * Scales about the given point: extent is multiplied in place and the center moves to point +
     * scale*(old center - point). Example: center (2,0,0) scaled by 3 about the origin becomes
     * (6,0,0).
     */
    public Geometry3D scale(double scale, Vector3d center) {
        extent = extent.mul(scale);
        this.center = this.center.sub(center, new Vector3d()).mul(scale, new Vector3d()).add(center, new Vector3d());
        return this;
    }

    public Geometry3D rotate(Matrix3d r, Vector3d center) {
        // The new rotation is r times the old one, so r acts after the existing orientation; the
        // center is rotated about the given point the same way.
        this.r = r.mul(this.r, new Matrix3d());
        this.center = this.center.sub(center, new Vector3d()).mul(r, new Vector3d()).add(center, new Vector3d());
        return this;
    }

    public Boolean isEmpty() {
        // A flat box counts as empty: extent (2,3,0) gives volume 0.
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
        return extent.x * extent.y * extent.z;
    }

    /**
     * @return the eight corner points of the box
     */
    public List<Vector3d> getBoxPoints() {
        // Half-extent vectors along the local axes. Corner 0 is -x-y-z and corner 4 is +x+y+z,
        // opposite each other; corners 1, 2, 3 flip one sign of 0 and 5, 6, 7 flip one sign of 4.
        // Example: origin center, identity r, extent (2,4,6) gives corner 0 (-1,-2,-3) and corner
        // 4 (1,2,3).
        Vector3d xAxis = new Vector3d(extent.x / 2, 0, 0).mul(r, new Vector3d());
        Vector3d yAxis = new Vector3d(0, extent.y / 2, 0).mul(r, new Vector3d());
        Vector3d zAxis = new Vector3d(0, 0, extent.z/ 2).mul(r, new Vector3d());
        List<Vector3d> points = new ArrayList<>();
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

    /**
     * Keeps points inside or on the box: each offset from the center is projected on the three
     * local axes and compared with half the extent. Example: identity r, origin center, extent
     * (2,2,2) keeps (1,0,0) but not (1.1,0,0).
     */
    public List<Integer> getPointIndicesWithinBoundingBox(List<Vector3d>points) {
        List<Integer> res = new ArrayList<>();
        Vector3d dx = new Vector3d(1, 0, 0).mul(r);
        Vector3d dy = new Vector3d(0, 1, 0).mul(r);
        Vector3d dz = new Vector3d(0, 0, 1).mul(r);
        for (int i = 0; i < points.size(); i++) {
            Vector3d temp = points.get(i).sub(center, new Vector3d());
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
        box.r = new Matrix3d(1, 0, 0, 0, 1, 0, 0, 0, 1);
        return box;
    }

    /**
     * The box along the principal axes of the points (the eigenvectors of their covariance).
     */
    public static OrientedBoundingBox createFromPoints(List<Vector3d> points, boolean robust) {
        // Dividing by at least 1 leaves an empty list with mean (0,0,0) instead of dividing by
        // zero.
        Vector3d mean = new Vector3d();
        for (Vector3d p : points) {
            mean.add(p);
        }
        mean.div(Math.max(1, points.size()));
        // Sum of outer products, not divided by the count; the scale does not change the
        // eigenvectors.
        double[][] cov = new double[3][3];
        for (Vector3d p : points) {
            double[] d = {p.x - mean.x, p.y - mean.y, p.z - mean.z};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    cov[i][j] += d[i] * d[j];
                }
            }
        }
        double[][] v = eigenvectors(cov);
        // Columns 0 and 1 of the eigenvector matrix; the solver does not sort them by eigenvalue,
        // so which principal axis comes first is not fixed.
        Vector3d a0 = new Vector3d(v[0][0], v[1][0], v[2][0]);
        Vector3d a1 = new Vector3d(v[0][1], v[1][1], v[2][1]);
        return createAlongAxes(points, a0, a1);
    }

    /**
     * The smallest box found among boxes whose first axis is a world axis, a principal axis or the
     * direction between two points (of at most 32 evenly picked points); for each such axis the
     * other two come from the minimum-area rectangle (JTS) of the points projected across it.
     */
    public static OrientedBoundingBox createFromPointsMinimal(List<Vector3d> points, boolean robust) {
        // The principal-axis box is the starting best, so the result is never larger than it.
        OrientedBoundingBox pca = createFromPoints(points, robust);
        List<Vector3d> axes = new ArrayList<>();
        axes.add(new Vector3d(1, 0, 0));
        axes.add(new Vector3d(0, 1, 0));
        axes.add(new Vector3d(0, 0, 1));
        for (int i = 0; i < 3; i++) {
            axes.add(pca.r.getColumn(i, new Vector3d()));
        }
        // Directions between sampled points. Example: 64 points give step 2 and samples 0, 2, ...,
        // 62; below 64 every point is used, so 20 points give 190 pairs. Coincident pairs are
        // skipped as having no direction.
        int step = Math.max(1, points.size() / 32);
        for (int i = 0; i < points.size(); i += step) {
            for (int j = i + step; j < points.size(); j += step) {
                Vector3d d = points.get(j).sub(points.get(i), new Vector3d());
                if (d.length() > 0) {
                    axes.add(d.normalize());
                }
            }
        }
        OrientedBoundingBox best = pca;
        org.locationtech.jts.geom.GeometryFactory factory = new org.locationtech.jts.geom.GeometryFactory();
        for (Vector3d axis : axes) {
            // Builds a unit basis u, w of the plane across axis; the helper is the x axis unless
            // axis is nearly parallel to it, where the cross product would be close to zero.
            Vector3d u = Math.abs(axis.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
            u = axis.cross(u, new Vector3d()).normalize();
            Vector3d w = axis.cross(u, new Vector3d());
            org.locationtech.jts.geom.Coordinate[] projected = new org.locationtech.jts.geom.Coordinate[points.size()];
            for (int i = 0; i < points.size(); i++) {
                projected[i] = new org.locationtech.jts.geom.Coordinate(points.get(i).dot(u), points.get(i).dot(w));
            }
            // For projected points on a line or at one spot the result can have under two corners
            // or a zero-length first edge, handled below.
            org.locationtech.jts.geom.Geometry rectangle = new org.locationtech.jts.algorithm.MinimumDiameter(
                    factory.createMultiPointFromCoords(projected)).getMinimumRectangle();
            org.locationtech.jts.geom.Coordinate[] corners = rectangle.getCoordinates();
            // The rectangle's first edge is lifted back to 3D as u*dx + w*dy; lying in the plane,
            // it is perpendicular to axis.
            Vector3d side = corners.length > 1
                    ? u.mul(corners[1].x - corners[0].x, new Vector3d()).add(w.mul(corners[1].y - corners[0].y, new Vector3d()))
                    : new Vector3d(u);
            if (side.length() == 0) {
                side = new Vector3d(u);
            }
            OrientedBoundingBox box = createAlongAxes(points, axis, side.normalize());
            // Only a box smaller by more than 1e-12 replaces best, so near ties keep the earlier
            // candidate.
            if (box.volume() < best.volume() - 1e-12) {
                best = box;
            }
        }
        return best;
    }

    /**
     * The box with axes a0, a1 and a0 x a1 (unit, orthogonal) that holds every point.
     */
    private static OrientedBoundingBox createAlongAxes(List<Vector3d> points, Vector3d a0, Vector3d a1) {
        // The third axis is the cross product, so a0 and a1 must already be perpendicular for the
        // three axes to be orthonormal.
        Vector3d[] axes = {new Vector3d(a0).normalize(), new Vector3d(a1).normalize(), a0.cross(a1, new Vector3d()).normalize()};
        Vector3d min = new Vector3d(Double.MAX_VALUE);
        Vector3d max = new Vector3d(-Double.MAX_VALUE);
        for (Vector3d p : points) {
            // Coordinates along the three axes. Example: world axes with points (0,0,0) and
            // (2,1,0) give min (0,0,0), max (2,1,0), extent (2,1,0) and center (1,0.5,0).
            Vector3d local = new Vector3d(p.dot(axes[0]), p.dot(axes[1]), p.dot(axes[2]));
            min.min(local);
            max.max(local);
        }
        OrientedBoundingBox box = new OrientedBoundingBox();
        // An empty list yields the default box with zero extent, which isEmpty reports as empty.
        if (points.isEmpty()) {
            return box;
        }
        box.r = new Matrix3d(axes[0], axes[1], axes[2]);
        box.extent = max.sub(min, new Vector3d());
        // The axes become columns of r, so multiplying the local midpoint by r gives the world
        // center.
        box.center = min.add(max, new Vector3d()).mul(0.5).mul(box.r);
        return box;
    }

    /**
     * Eigenvectors of a symmetric 3x3 matrix, as the columns of the result (Jacobi rotations).
     */
    private static double[][] eigenvectors(double[][] a) {
        // v starts as identity and gathers every rotation, so its columns end as eigenvectors; the
        // input array is overwritten in place and ends nearly diagonal.
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        // Fixed 50 sweeps over the pairs (0,1), (0,2) and (1,2), with no convergence test beyond
        // skipping entries under 1e-15.
        for (int sweep = 0; sweep < 50; sweep++) {
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    if (Math.abs(a[p][q]) < 1e-15) {
                        continue;
                    }
                    // t is the smaller root of t^2 + 2*theta*t - 1 = 0, a turn of at most 45
                    // degrees that zeroes a[p][q]. Example: a[p][p] = a[q][q] = 2 and a[p][q] = 1
                    // give theta 0, t 1 and c = s of about 0.707.
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    // Columns p and q first, then rows p and q from the updated values, which
                    // together form the two-sided rotation.
                    for (int k = 0; k < 3; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < 3; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        return v;
    }
}
