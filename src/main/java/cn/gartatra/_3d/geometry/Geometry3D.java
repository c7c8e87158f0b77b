/*
 * Base for three-dimensional geometries, which must report their bounds and center, support
 * transform, translate, scale and rotate, and convert to bounding boxes. Shared helpers let
 * subclasses apply these operations to their own point, normal and covariance lists. The
 * translate, scale and rotate helpers change the given Vector3d objects in place, while
 * transformPoints with a matrix replaces each list entry with a new vector. rotate(r) without a
 * center turns the geometry about its own getCenter().
 */
package cn.gartatra._3d.geometry;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector4d;

public abstract class Geometry3D extends Geometry {
    protected Geometry3D(GeometryType type){
        super(type,3);
    }

    public abstract Vector3d getMinBound();

    /**
     * Takes the minimum on each axis in one scan seeded by the first point: (1,5,2) and (3,0,4)
     * give (1,0,2). A null or empty list gives the origin.
     */
    protected Vector3d computeMinBound(List<Vector3d> points){
        if(points==null || points.isEmpty()){
            return new Vector3d(0.0,0.0,0.0);
        }else{
            Vector3d point0 = points.get(0);
            double minX =point0.x, minY = point0.y, minZ = point0.z;
            for (int i = 1; i < points.size(); i++) {
                Vector3d pointI = points.get(i);
                double xI=pointI.x, yI=pointI.y, zI= pointI.z;
                if(xI<minX)
                    minX = xI;
                if(yI<minY)
                    minY=yI;
                if(zI<minZ)
                    minZ=zI;
            }
            return new Vector3d(minX,minY,minZ);
        }
    }

    public abstract Vector3d getMaxBound();

    /**
     * Mirror of computeMinBound taking the maximum on each axis, so the same two points give
     * (3,5,4). Null or empty input gives the origin.
     */
    protected Vector3d computeMaxBound(List<Vector3d> points){
        if(points==null||points.isEmpty()){
            return new Vector3d(0.0,0.0,0.0);
        }else{
            Vector3d point0 = points.get(0);
            double maxX = point0.x, maxY=point0.y,maxZ = point0.z;
            for (int i = 1; i < points.size(); i++) {
                Vector3d pointI = points.get(i);
                double xI=pointI.x, yI = pointI.y, zI= pointI.z;
                if(xI>maxX){
                    maxX = xI;
                }
                if(yI>maxY){
                    maxY = yI;
                }
                if(zI>maxZ){
                    maxZ = zI;
                }
            }
            return new Vector3d(maxX, maxY, maxZ);
        }
    }

    public abstract Vector3d getCenter();
    /**
     * Returns the centroid (the mean of the points), not the bounding-box midpoint: (0,0,0),
     * (0,0,0) and (3,6,9) give (1,2,3). Null or empty input gives the origin.
     */
    protected Vector3d computeCenter(List<Vector3d> points){
        if(points==null||points.isEmpty()){
            return new Vector3d(0.0,0.0,0.0);
        }else{
            double sumX = 0.0,sumY = 0.0,sumZ = 0.0;
            int size = points.size();
            for(int i=0;i<size;i++){
                Vector3d point = points.get(i);
                sumX+=point.x;
                sumY+=point.y;
                sumZ+=point.z;
            }
            return new Vector3d(sumX/size,sumY/size,sumZ/size);
        }

    }

    public abstract AxisAlignedBoundingBox getAxisAlignedBoundingBox();
    public abstract OrientedBoundingBox getOrientedBoundingBox(Boolean robust);
    public abstract OrientedBoundingBox getMinimalOrientedBoundingBox(Boolean robust);
    public abstract Geometry3D transform(Matrix4d transformation);
    /**
     * Treats each point as homogeneous with w = 1, multiplies it by the matrix and divides by the
     * resulting w, so projective matrices are honoured. For an affine matrix w stays 1.
     */
    protected void  transformPoints(Matrix4d transformation,List<Vector3d> points){
        for (int i = 0; i < points.size(); i++) {
            Vector3d point = points.get(i);
            Vector4d temp = new Vector4d(point.x, point.y, point.z, 1);
            Vector4d tempRes = transformation.transform(temp);
            points.set(i,new Vector3d(tempRes.x/tempRes.w,tempRes.y/tempRes.w,tempRes.z/tempRes.w));
        }
    };
    protected void transformNormals(Matrix4d transformation,List<Vector3d> normals){
        // an absent list stays absent
        if(normals == null) return;
        for (int i = 0; i < normals.size(); i++) {
            Vector3d normal = normals.get(i);
            // w = 0 drops the translation column, so normals are only turned and scaled by the
            // upper-left 3x3, and the result is not renormalized.
            Vector4d temp = new Vector4d(normal.x, normal.y, normal.z, 0);
            Vector4d tempRes = transformation.transform(temp);
            normals.set(i,new Vector3d(tempRes.x,tempRes.y,tempRes.z));
        }
    };
    protected void transformCovariances(Matrix4d transformation,List<Matrix3d> covariances){
        // an absent list stays absent
        if(covariances == null) return;
        // Uses the upper-left 3x3 of the 4x4 matrix, so translation has no effect on covariances.
        Matrix3d matrix3d = new Matrix3d(transformation);
        rotateCovariances(matrix3d, covariances);
    };

    public abstract Geometry3D translate(Vector3d translation, boolean relative);
    protected void translatePoints(Vector3d translation,List<Vector3d> points,boolean relative){
        // a copy, so the caller's vector is left as it was
        Vector3d transform = new Vector3d(translation);
        // Absolute mode subtracts the centroid from the offset so the centroid lands on
        // translation: centroid (1,1,1) with translation (5,0,0) shifts every point by (4,-1,-1).
        if(!relative){
            Vector3d center = computeCenter(points);
            transform.x -= center.x;
            transform.y -= center.y;
            transform.z -= center.z;
        }
        for (int i = 0; i < points.size(); i++) {
            Vector3d temp = points.get(i);
            temp.x += transform.x;
            temp.y += transform.y;
            temp.z += transform.z;
        }
    };
    /**
     * Gives the same result as translatePoints, written with JOML's in-place vector operations.
     */
    protected void transformPoints(Vector3d translation,List<Vector3d> points,boolean relative){
        Vector3d transform = new Vector3d(translation);
        if(!relative){
            transform.sub(computeCenter(points));
        }
        for(Vector3d point:points){
            point.add(transform);
        }
    };

    public abstract Geometry3D scale(double scale, Vector3d center);
    protected void scalePoints(double scale, List<Vector3d> points, Vector3d center){
        for(Vector3d point:points){
            // Moves each point in place to center + scale * (point - center). center is only read,
            // so it is not modified.
            point.sub(center).mul(scale).add(center);
        }
    };

    public abstract Geometry3D rotate(Matrix3d r, Vector3d center);

    public Geometry3D rotate(Matrix3d r){
        return rotate(r,getCenter());
    };

    protected void rotatePoints(Matrix3d r,List<Vector3d> points,Vector3d center){
        for(Vector3d point:points){
            // Vector3d.mul(Matrix3d) computes r * p, so each point becomes center + r * (point -
            // center) in place.
            point.sub(center).mul(r).add(center);
        }
    };
    protected void rotateNormals(Matrix3d r,List<Vector3d> normals){
        // an absent list stays absent
        if(normals == null) return;
        for(Vector3d normal:normals){
            // Normals are turned by r alone, in place, with no center involved.
            normal.mul(r);
        }
    };
    protected void rotateCovariances(Matrix3d r,List<Matrix3d> covariances){
        // an absent list stays absent
        if(covariances == null) return;
        for(Matrix3d covariance:covariances){
            // each covariance becomes r * C * r^T, stored in place; r itself is not changed
            covariance.set(r.mul(covariance,new Matrix3d()).mul(r.transpose(new Matrix3d())));
        }
    }

    public Matrix3d getRotationMatrixFromXYZ(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromYZX(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromZXY(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromXZY(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromZYX(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromYXZ(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromAxisAngle(Vector3d rotation){
        return null;
    };
    public Matrix3d getRotationMatrixFromQuaternion(Vector3d rotation){
        return null;
    };

    protected Vector3d resizeAndPaintUniformColor(List<Vector3d> colors, int size, Vector3d color){
        return null;
    };

}
