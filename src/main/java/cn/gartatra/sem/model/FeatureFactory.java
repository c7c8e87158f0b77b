/*
 * Creates features; each one is a city object with the given gmlId and type.
 */
package cn.gartatra.sem.model;

public class FeatureFactory {
    public static AbstractFeature createAbstractFeature(String gmlId,String cityObjectType){
        return new CityObjectFeature(gmlId, cityObjectType);
    }
}
