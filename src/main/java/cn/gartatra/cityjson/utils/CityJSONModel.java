package cn.gartatra.cityjson.utils;

import org.citygml4j.cityjson.CityJSON;

import java.util.Map;

/**
 * A CityJSON with the bytes of its texture images, keyed by the image name or path.
 */
public class CityJSONModel {
    private CityJSON cityJSON;
    private Map<String, byte[]> imageMap;

    public CityJSONModel(CityJSON cityJSON, Map<String, byte[]> imageMap) {
        this.cityJSON = cityJSON;
        this.imageMap = imageMap;
    }

    public CityJSON getCityJSON() {
        return cityJSON;
    }

    public void setCityJSON(CityJSON cityJSON) {
        this.cityJSON = cityJSON;
    }

    public Map<String, byte[]> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, byte[]> imageMap) {
        this.imageMap = imageMap;
    }
}
