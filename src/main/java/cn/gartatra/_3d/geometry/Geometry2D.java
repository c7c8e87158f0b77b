/*
 * Base for two-dimensional geometries: fixes the dimension at 2 and requires the bounds as 2D
 * vectors.
 */
package cn.gartatra._3d.geometry;

import org.joml.Vector2d;

public abstract class Geometry2D extends Geometry {
    protected Geometry2D(GeometryType type){
        super(type,2);
    }

    @Override
    public abstract Geometry clear();

    @Override
    public abstract Boolean isEmpty();

    public abstract Vector2d getMinBound();

    public abstract Vector2d getMaxBound();
}
