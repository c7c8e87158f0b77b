/*
 * Feature for one city object, holding its gmlId and a type name that the converter matches
 * case-insensitively to a CityJSON object type; an unmatched type becomes city furniture.
 */
package cn.gartatra.sem.model;

public class CityObjectFeature extends AbstractFeature{
    private String gmlId;
    private String cityObjectType;

    /**
     * Package-private, so code outside the package creates instances through FeatureFactory.
     */
    CityObjectFeature(String gmlId,String cityObjectType){
        this.gmlId=gmlId;
        this.cityObjectType=cityObjectType;
    }

    public String getGmlId() {
        return gmlId;
    }

    public void setGmlId(String gmlId) {
        this.gmlId = gmlId;
    }

    public String getCityObjectType() {
        return cityObjectType;
    }

    public void setCityObjectType(String cityObjectType) {
        this.cityObjectType = cityObjectType;
    }
}
