package cn.gartatra.cityjson.obj;

import java.util.Map;

/**
 * One shapefile record: the first point of its geometry and its .dbf fields by name.
 */
public class ShpInfo {
    private double x;
    private double y;
    private double z;
    private Map<String, Object> property;

    public ShpInfo(double x, double y, double z, Map<String, Object> property) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.property = property;
    }

    public Map<String, Object> getProperty() {
        return property;
    }
}
