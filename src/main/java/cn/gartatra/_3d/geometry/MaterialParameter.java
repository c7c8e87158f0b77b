/*
 * A value of up to four doubles kept in slot order and read back through r(), g(), b() and a().
 * Each constructor fills the slots it is given and sets the rest to defaults.
 */
package cn.gartatra._3d.geometry;

public class MaterialParameter{
    Double[] d = new Double[4];

    public MaterialParameter( ){
        d[0] = 0.0;
        d[1] = 0.0;
        d[2] = 0.0;
        d[3] = 0.0;
    }
    public MaterialParameter( Double d0){
        d[0] = d0;
        d[1] = 0.0;
        d[2] = 0.0;
        d[3] = 0.0;
    }
    public MaterialParameter(Double d0,Double d1){
        d[0] = d0;
        d[1] = d1;
        d[2] = 0.0;
        d[3] = 0.0;
    }
    /**
     * With three values the fourth slot becomes 1.0 rather than 0.0, so createRGB always gives a()
     * = 1.0.
     */
    public MaterialParameter(Double d0,Double d1,Double d2){
        d[0] = d0;
        d[1] = d1;
        d[2] = d2;
        d[3] = 1.0;
    }
    public MaterialParameter(Double d0,Double d1,Double d2,Double d3){
        d[0] = d0;
        d[1] = d1;
        d[2] = d2;
        d[3] = d3;
    }
    public static MaterialParameter createRGB(Double r,Double g,Double b){
        return new MaterialParameter(r,g,b);
    }

    /**
     * The accessors unbox the stored Double, so a null passed to a constructor throws
     * NullPointerException here.
     */
    public double r(){
        return d[0];
    }
    public double g(){
        return d[1];
    }
    public double b(){
        return d[2];
    }
    public double a(){
        return d[3];
    }
}
