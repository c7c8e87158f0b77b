package cn.gartatra.cityjson.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.junit.Test;

public class CityJSONUtilsTest {

    static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    static final String TWO_BUILDINGS = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
            + "\"b1\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[0,1,2]]]}]},"
            + "\"b2\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[3,4,5]]]}]}},"
            + "\"vertices\":[[0,0,0],[1,0,0],[0,1,0],[5,5,5],[6,5,5],[5,6,5]]}";

    static CityJSON read(String json) {
        return GSON.fromJson(json, CityJSON.class);
    }

    @Test
    public void splitGivesEachBuildingItsOwnVertices() {
        CityJSON source = read(TWO_BUILDINGS);
        Map<String, CityJSON> parts = CityJSONUtils.splitCityJsonByGmlId(source);
        assertEquals(2, parts.size());
        CityJSON b2 = parts.get("b2");
        assertEquals(Arrays.asList(Arrays.asList(5d, 5d, 5d), Arrays.asList(6d, 5d, 5d), Arrays.asList(5d, 6d, 5d)),
                b2.getVertices());
        MultiSurfaceType ms = (MultiSurfaceType) b2.getCityObject("b2").getGeometry().get(0);
        assertEquals(Arrays.asList(0, 1, 2), ms.getSurfaces().get(0).get(0));
        assertEquals(3, parts.get("b1").getVertices().size());
        // the caller's document is left as it was
        MultiSurfaceType original = (MultiSurfaceType) source.getCityObject("b2").getGeometry().get(0);
        assertEquals(Arrays.asList(3, 4, 5), original.getSurfaces().get(0).get(0));
    }

    @Test
    public void getByGmlIdGivesThatObjectOnly() {
        CityJSON one = CityJSONUtils.getCityJsonByGmlId(read(TWO_BUILDINGS), "b1");
        assertEquals(1, one.getCityObjects().size());
        assertEquals(Arrays.asList(1d, 0d, 0d), one.getVertices().get(1));
        assertEquals(3, one.getVertices().size());
        assertNull(CityJSONUtils.getCityJsonByGmlId(read(TWO_BUILDINGS), "missing"));
    }
}
