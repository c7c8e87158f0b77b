/*
 * Base of every geometry: carries a type tag, a dimension count and an optional name, and makes
 * subclasses define emptiness and clearing.
 */
package cn.gartatra._3d.geometry;

public abstract class Geometry {
    protected Geometry(GeometryType type,int dimension){
        this.geometryType  = type;
        this.dimension = dimension;
    }
    /**
     * The only constructor assigns both fields after these initializers run, so these defaults
     * never survive construction.
     */
    private GeometryType geometryType = GeometryType.UNSPECIFIED;
    private int dimension = 3;
    private String name;
    public GeometryType getGeometryType(){
        return this.geometryType;
    }
    public int dimension(){
        return this.dimension;
    }
    public void setName(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract Boolean isEmpty();

    public abstract Geometry clear();
}
