/*
 * Exercises the GeoJSON and CityJSON conversions in both directions against the fixture
 * geojson/features.json, whose six features are looked up by the ids pt, mpt, ls, mls, poly and
 * mpoly in EPSG 4549. GeojsonToCityJSON.GeojsonToCityJson takes GeoJSON text, a city-object type
 * and a LOD, and returns a CityJSON, or null when the text does not parse.
 * CityJSONToGeojson.changeCityJsonToGeoJson either writes a file or returns a string. The
 * round-trip tests feed one converter's output straight into the other, so a change in either
 * direction can fail them.
 */
package cn.gartatra.cityjson.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.feature.Attributes;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;
import org.geojson.MultiLineString;
import org.geojson.MultiPolygon;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeojsonTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the fixture as UTF-8 text; getFile() turns the resource URL into a path, so this needs
     * the test resources on disk rather than inside a jar.
     */
    static String features() throws Exception {
        return new String(Files.readAllBytes(new File(GeojsonTest.class.getResource("/geojson/features.json").getFile()).toPath()), "UTF-8");
    }

    @Test
    public void geojsonToCityjson() throws Exception {
        // The LOD 2 passed here shows up as the lod of each geometry, as checked on pt below.
        CityJSON c = GeojsonToCityJSON.GeojsonToCityJson(features(), "GenericCityObject", 2);
        assertEquals(6, c.getCityObjects().size());
        // The reference system comes from the fixture's own crs member, not from a default.
        assertEquals("urn:ogc:def:crs:EPSG::4549", c.getMetadata().getReferenceSystem());
        MultiPointType pt = (MultiPointType) c.getCityObject("pt").getGeometry().get(0);
        MultiPointType mpt = (MultiPointType) c.getCityObject("mpt").getGeometry().get(0);
        assertEquals(2, pt.getLod().intValue());
        // the shared position is stored once; a 2D position gets z 0
        assertEquals(pt.getPoints().get(0), mpt.getPoints().get(0));
        // Vertices are lists of x, y and z doubles, looked up by the index that a geometry stores.
        assertEquals(Arrays.asList(11d, 21d, 0d), c.getVertices().get(mpt.getPoints().get(1)));
        MultiLineStringType ls = (MultiLineStringType) c.getCityObject("ls").getGeometry().get(0);
        assertEquals(3, ls.getLineStrings().get(0).size());
        assertEquals(2, ((MultiLineStringType) c.getCityObject("mls").getGeometry().get(0)).getLineStrings().size());
        MultiSurfaceType poly = (MultiSurfaceType) c.getCityObject("poly").getGeometry().get(0);
        assertEquals(2, poly.getSurfaces().get(0).size());
        assertEquals(2, ((MultiSurfaceType) c.getCityObject("mpoly").getGeometry().get(0)).getSurfaces().size());
        Attributes attr = c.getCityObject("pt").getAttributes();
        assertEquals("Gate", attr.getName());
        assertEquals("entrance", attr.getClazz());
        assertEquals("2020-05-01", attr.getCreationDate().toString());
        // assertEquals(Object, Object) boxes the 2 to an Integer, so a whole-number property must
        // come back as an Integer, not as a Long or a Double.
        assertEquals(2, attr.getExtensionAttributes().get("floors"));
        // Once name is mapped to the standard attribute, it is not repeated among the extension
        // attributes.
        assertTrue(!attr.getExtensionAttributes().containsKey("name"));
    }

    @Test
    public void singleFeatureWithoutCrs() {
        CityJSON c = GeojsonToCityJSON.GeojsonToCityJson("{\"type\":\"Feature\",\"id\":\"x\",\"properties\":{\"k\":\"v\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}", "GenericCityObject", 1);
        // With no crs member, the converter falls back to EPSG 4326.
        assertEquals("urn:ogc:def:crs:EPSG::4326", c.getMetadata().getReferenceSystem());
        assertEquals("v", c.getCityObject("x").getAttributes().getExtensionAttributes().get("k"));
        // Text that does not parse yields null instead of an exception.
        assertNull(GeojsonToCityJSON.GeojsonToCityJson("not geojson", "GenericCityObject", 1));
    }

    @Test
    public void cityjsonToGeojsonRoundTrip() throws Exception {
        CityJSON c = GeojsonToCityJSON.GeojsonToCityJson(features(), "GenericCityObject", 1);
        File out = new File(tmp.getRoot(), "back.json");
        CityJSONToGeojson.changeCityJsonToGeoJson(c, out);
        // Jackson reads the polymorphic GeoJsonObject; six city objects come back as a
        // FeatureCollection.
        FeatureCollection fc = (FeatureCollection) new ObjectMapper().readValue(out, GeoJsonObject.class);
        assertEquals("urn:ogc:def:crs:EPSG::4549", fc.getCrs().getProperties().get("name"));
        Map<String, Feature> byId = new HashMap<>();
        // Indexing by id means duplicate ids would shrink the map, so the size check also proves
        // that the ids are distinct.
        fc.getFeatures().forEach(f -> byId.put(f.getId(), f));
        assertEquals(6, byId.size());
        assertEquals("yard", byId.get("poly").getProperty("kind"));
        // Polygons come back as a MultiPolygon; get(0) is the first polygon's list of rings.
        List<List<LngLatAlt>> poly = ((MultiPolygon) byId.get("poly").getGeometry()).getCoordinates().get(0);
        // The 2D fixture position (10, 10) returns with the z of 0 that it was given on import.
        assertEquals(new LngLatAlt(10, 10, 0), poly.get(0).get(2));
        // A position that had a z keeps it through both conversions.
        assertEquals(new LngLatAlt(3, 3, 1), ((MultiLineString) byId.get("mls").getGeometry()).getCoordinates().get(1).get(1));
    }

    @Test
    public void oneCityObjectGivesOneFeature() throws Exception {
        CityJSON c = GeojsonToCityJSON.GeojsonToCityJson("{\"type\":\"Feature\",\"id\":\"x\",\"properties\":{\"k\":\"v\"},"
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[1,2,3],[4,5,6]]}}", "GenericCityObject", 1);
        // The string-returning overload; with a single city object it yields one Feature rather
        // than a collection.
        Feature f = (Feature) new ObjectMapper().readValue(CityJSONToGeojson.changeCityJsonToGeoJson(c), GeoJsonObject.class);
        assertEquals("x", f.getId());
        assertEquals("v", f.getProperty("k"));
        // A LineString comes back wrapped as a MultiLineString, with its third coordinate intact.
        assertEquals(new LngLatAlt(4, 5, 6), ((MultiLineString) f.getGeometry()).getCoordinates().get(0).get(1));
    }
}
