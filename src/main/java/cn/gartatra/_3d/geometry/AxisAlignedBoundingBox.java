/*
 * Represents a box whose faces stay parallel to the coordinate axes, stored as two corner vectors
 * minBound and maxBound. Extent, half extent, volume and center are derived from the corners on
 * each call. Translation and uniform scaling move the corners. General transforms and rotations
 * only print a notice and return the box unchanged, since the result would no longer be
 * axis-aligned. add grows the box to its union with another box, and conversion to an oriented box
 * goes through OrientedBoundingBox.createFromAxisAlignedBoundingBox.
 */
package cn.gartatra._3d.geometry;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class AxisAlignedBoundingBox extends Geometry3D{
    public Vector3d minBound;
    public Vector3d maxBound;
    public AxisAlignedBoundingBox(){
        super(GeometryType.AXISALIGNEDBOUNGINGBOX);
        this.minBound = new Vector3d(0.0,0.0,0.0);
        this.maxBound = new Vector3d(0.0,0.0,0.0);
    }
    /**
     * Sorts each axis on its own, so corners may be passed in either order: (1,5,0) and (3,2,4)
     * give minBound (1,2,0) and maxBound (3,5,4). Fresh vectors are created, so the arguments are
     * not shared.
     */
    public AxisAlignedBoundingBox(Vector3d minBound,Vector3d maxBound){
        super(GeometryType.AXISALIGNEDBOUNGINGBOX);
        this.minBound =  new Vector3d(Math.min(minBound.x,maxBound.x),Math.min(minBound.y,maxBound.y),Math.min(minBound.z,maxBound.z));
        this.maxBound =  new Vector3d(Math.max(minBound.x,maxBound.x),Math.max(minBound.y,maxBound.y),Math.max(minBound.z,maxBound.z));
    }
    public Vector3d color = new Vector3d(1.0,1.0,1.0);

    /**
     * Empty means the volume is not positive, so a flat box with extent (2,3,0) counts as empty,
     * and so does the default zero-size box.
     */
    @Override
    public Boolean isEmpty() {
        return this.getExtent()!=null && !(this.getVolume()>0);
    }

    public String getPrintInfo(){
       return null;
    }
    @Override
    public AxisAlignedBoundingBox clear() {
        this.minBound=null;
        this.maxBound=null;
        return this;
    }

    @Override
    public Vector3d getMinBound() {
        return this.minBound;
    }

    @Override
    public Vector3d getMaxBound() {
        return this.maxBound;
    }

    /**
     * Midpoint of the corners, built in new vectors so the bounds stay unchanged: min (0,0,0) and
     * max (2,4,6) give (1,2,3).
     */
    @Override
    public Vector3d getCenter() {
        return minBound.add(maxBound,new Vector3d()).div(2.0,new Vector3d());
    }

    @Override
    public AxisAlignedBoundingBox getAxisAlignedBoundingBox() {
        return this;
    }

    @Override
    public OrientedBoundingBox getOrientedBoundingBox(Boolean robust) {
        return OrientedBoundingBox.createFromAxisAlignedBoundingBox(this);
    }

    @Override
    public AxisAlignedBoundingBox transform(Matrix4d transformation) {
        System.out.println("A general transform of a AxisAlignedBoundingBox would not be axis aligned anymore, convert it to a OrientedBoundingBox first");
        return this;
    }

    @Override
    public AxisAlignedBoundingBox translate(Vector3d translation, boolean relative) {
        // Relative mode shifts both existing corner vectors in place. Absolute mode recenters the
        // box on translation and keeps its extent: extent (2,4,6) with translation (10,0,0) gives
        // min (9,-2,-3) and max (11,2,3).
        if(relative){
            this.minBound = this.minBound.add(translation);
            this.maxBound = this.maxBound.add(translation);
        }else{
            Vector3d halfExtent = getHalfExtet();
            this.minBound = translation.sub(halfExtent,new Vector3d());
            this.maxBound = translation.add(halfExtent,new Vector3d());
        }

        return this;
    }

    /**
     * Moves each corner toward or away from center by the factor: min (0,0,0) and max (2,2,2),
     * scaled by 2 about (1,1,1), become (-1,-1,-1) and (3,3,3).
     */
    @Override
    public AxisAlignedBoundingBox scale(double scale, Vector3d center) {
        this.minBound = this.minBound.sub(center,new Vector3d()).mul(scale,new Vector3d()).add(center,new Vector3d());
        this.maxBound = this.maxBound.sub(center,new Vector3d()).mul(scale,new Vector3d()).add(center,new Vector3d());
        return this;
    }

    @Override
    public AxisAlignedBoundingBox rotate(Matrix3d r, Vector3d center) {
        System.out.println("A rotation of an AxisAlignedBoundingBox would not be axis-aligned anymore, convert it to an OrientedBoundingBox first");
        return this;
    }

    /**
     * Grows this box in place to the union with other and returns this, and an empty other is
     * ignored. When this box is empty it takes other's vectors by reference, so both boxes then
     * share them.
     */
    public AxisAlignedBoundingBox add(AxisAlignedBoundingBox other){
        if(this.isEmpty()){
            this.minBound = other.minBound;
            this.maxBound = other.maxBound;
        }
        else if(other.isEmpty()){
            ;
        }else{
            Vector3d oMin = other.minBound;
            Vector3d oMax  = other.maxBound;
            this.minBound = new Vector3d(Math.min(oMin.x,this.minBound.x),Math.min(oMin.y,this.minBound.y),Math.min(oMin.z,this.minBound.z));
            this.maxBound = new Vector3d(Math.max(oMax.x,this.maxBound.x),Math.max(oMax.y,this.maxBound.y),Math.max(oMax.z,this.maxBound.z));
        }
        return this;
    }

    public Vector3d getExtent(){
        return this.maxBound.sub(this.minBound,new Vector3d());
    }

    public Vector3d getHalfExtet(){
        return this.getExtent().mul(0.5,new Vector3d());
    }

    public Double getMaxExtent(){
        Vector3d extent = this.getExtent();
        Double res = Math.max(extent.x,extent.y);
        res = Math.max(res,extent.z);
        return res;
    }

    public Double getVolume(){
        Vector3d extent = this.getExtent();
        return extent.x * extent.y * extent.z;
    };

    /**
     * Bounds are inclusive on every axis, and the indices come back in list order.
     */
    public List<Integer> getPointIndicesWithinBoundingBox(List<Vector3d> points){
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Vector3d point = points.get(i);
            if(point.x>=this.minBound.x && point.x<=this.maxBound.x &&
            point.y>=this.minBound.y && point.y<=this.maxBound.y &&
            point.z>=this.minBound.z && point.z<=this.maxBound.z){
                res.add(i);
            }
        }
        return res;
    };

    /**
     * Gives the fraction of the way from minBound to maxBound along one axis: with x bounds 2 and
     * 6, x = 3 gives 0.25. Points outside the box give values below 0 or above 1, and a zero
     * extent divides by zero, giving an infinite or NaN result.
     */
    public Double getXPercentage(double x){
        return (x - this.minBound.x) / (this.maxBound.x - this.minBound.x);
    };
    public Double getYPercentage(double y){
        return (y - this.minBound.y) / (this.maxBound.y - this.minBound.y);
    };
    public Double getZPercentage(double z){
        return (z - this.minBound.z) / (this.maxBound.z - this.minBound.z);
    };

    /**
     * The smallest box holding every point; no points give the default zero-size box.
     */
    public static AxisAlignedBoundingBox createFromPoints(List<Vector3d> points){
        AxisAlignedBoundingBox box = new AxisAlignedBoundingBox();
        box.minBound = box.computeMinBound(points);
        box.maxBound = box.computeMaxBound(points);
        return box;
    };

    @Override
    public OrientedBoundingBox getMinimalOrientedBoundingBox(Boolean robust) {
       return OrientedBoundingBox.createFromAxisAlignedBoundingBox(this);
    }

    @Override
    public Geometry3D rotate(Matrix3d r) {
        return null;
    }
}
