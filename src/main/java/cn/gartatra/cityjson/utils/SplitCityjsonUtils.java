package cn.gartatra.cityjson.utils;

import cn.gartatra.sem.tools.SEMCityjsonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;

/**
 * Splits a CityJSON into one CityJSON per city object, each with only the vertices it uses. Each
 * part keeps the source's transform, metadata, appearance and geometry templates, so its
 * material, texture and template indices stay valid. The caller's CityJSON is left as it was.
 */
public class SplitCityjsonUtils {

    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    /**
     * Returns null when no city object has that id.
     */
    public static CityJSON getCityJSONByGmlId(CityJSON cityJSON, String gmlId) {
        CityJSON copy = gson.fromJson(gson.toJson(cityJSON), CityJSON.class);
        AbstractCityObjectType act = copy.getCityObject(gmlId);
        if (act == null) {
            return null;
        }
        CityJSON one = new CityJSON();
        one.setVertices(copy.getVertices());
        one.setTransform(copy.getTransform());
        one.addCityObject(act);
        return split(copy, one).get(0);
    }

    public static Map<String, CityJSON> splitCityJSONByGmlId(CityJSON cityJSON) {
        CityJSON copy = gson.fromJson(gson.toJson(cityJSON), CityJSON.class);
        Map<String, CityJSON> res = new LinkedHashMap<>();
        for (CityJSON part : split(copy, copy)) {
            res.put(part.getCityObjects().iterator().next().getGmlId(), part);
        }
        return res;
    }

    private static List<CityJSON> split(CityJSON source, CityJSON cityJSON) {
        List<CityJSON> parts = SEMCityjsonUtils.splitCityjson(cityJSON);
        for (CityJSON part : parts) {
            part.setMetadata(source.getMetadata());
            part.setAppearance(source.getAppearance());
            part.setGeometryTemplates(source.getGeometryTemplates());
        }
        return parts;
    }
}
