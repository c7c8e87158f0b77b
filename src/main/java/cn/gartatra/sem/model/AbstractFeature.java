package cn.gartatra.sem.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the features a FeatureCollection holds: their geometries and attributes. Type 1 is a
 * city object, the only type exported.
 */
public abstract class AbstractFeature {
    private List<AbstractGeometry> geometries=new ArrayList<>();
    private Map<String,Object> attr=new HashMap<>();

    public void addGeometries(AbstractGeometry geometry){
        geometries.add(geometry);
    }

    public List<AbstractGeometry> getGeometries() {
        return geometries;
    }

    /**
     * Returns the stored map itself; callers put the feature's attributes into it.
     */
    public Map<String, Object> getAttr() {
        return attr;
    }

    public Integer getFeatureType(){
        return 1;
    }
}
