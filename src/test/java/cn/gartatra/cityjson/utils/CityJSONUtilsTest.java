/*
 * Tests CityJSONUtils, and CombineCityjsonUtils once, on small CityJSON documents written inline.
 * The operations covered are splitting a document into one document per city object, pulling out
 * one object, inserting attributes and combining several documents. Each test parses its input
 * through read, calls a utility, then checks vertex coordinates, renumbered indices, appearance
 * entries and templates. The ring helper turns a surface's indices back into coordinates, so
 * expectations hold however a combine renumbers vertices. Documents are parsed afresh on each
 * call, so no two tests share a mutable document.
 */
package cn.gartatra.cityjson.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.geometry.SolidType;
import org.junit.Test;

public class CityJSONUtilsTest {

    /**
     * Gson with citygml4j's CityJSON adapter factory registered; read relies on it to turn the
     * inline JSON into the CityJSON model.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    /**
     * b1 owns vertices 0 to 2 and b2 owns 3 to 5, and no vertex is shared, so a split should hand
     * each building exactly three.
     */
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
        // b2's vertices 3, 4 and 5 become its whole vertex list, in the same order.
        assertEquals(Arrays.asList(Arrays.asList(5d, 5d, 5d), Arrays.asList(6d, 5d, 5d), Arrays.asList(5d, 6d, 5d)),
                b2.getVertices());
        MultiSurfaceType ms = (MultiSurfaceType) b2.getCityObject("b2").getGeometry().get(0);
        // The ring is renumbered from 3,4,5 to 0,1,2 to match the shortened list.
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
        // Index 1 still holds (1,0,0), as in the source, since b1 already used the first three
        // vertices.
        assertEquals(Arrays.asList(1d, 0d, 0d), one.getVertices().get(1));
        assertEquals(3, one.getVertices().size());
        // An id with no city object gives null rather than an empty document.
        assertNull(CityJSONUtils.getCityJsonByGmlId(read(TWO_BUILDINGS), "missing"));
    }

    /**
     * One object a with an extension attribute, a material index and a texture ring, backed by one
     * material, one PNG texture and three UV vertices.
     */
    static final String TEXTURED = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
            + "\"a\":{\"type\":\"Building\",\"attributes\":{\"owner\":\"x\"},\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[0,1,2]]],"
            + "\"material\":{\"m\":{\"values\":[0]}},\"texture\":{\"t\":{\"values\":[[[0,0,1,2]]]}}}]}},"
            + "\"vertices\":[[0,0,0],[1,0,0],[0,1,0]],\"appearance\":{\"materials\":[{\"name\":\"red\"}],"
            + "\"textures\":[{\"type\":\"PNG\",\"image\":\"a.png\"}],\"vertices-texture\":[[0,0],[1,0],[0,1]]}}";

    /** Quantized: its real vertices are (0,0,0), (100,0,0), (100,1,0); g is an instance at (100,0,0). */
    static final String TRANSFORMED = "{\"type\":\"CityJSON\",\"version\":\"1.0\","
            + "\"transform\":{\"scale\":[0.5,0.5,0.5],\"translate\":[100,0,0]},\"CityObjects\":{"
            + "\"b\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[0,1,2]]],\"material\":{\"m\":{\"values\":[0]}}}]},"
            + "\"g\":{\"type\":\"GenericCityObject\",\"geometry\":[{\"type\":\"GeometryInstance\",\"template\":0,\"boundaries\":[3],"
            + "\"transformationMatrix\":[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]}]}},"
            + "\"vertices\":[[-200,0,0],[0,0,0],[0,2,0],[0,0,0]],\"appearance\":{\"materials\":[{\"name\":\"blue\"}]},"
            + "\"geometry-templates\":{\"templates\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[0]}],\"vertices-templates\":[[0,0,1]]}}";

    /**
     * Reuses the id a at LOD 2 with a triangle at (5,5,5), (6,5,5) and (5,6,5), so combining it
     * with TEXTURED reaches the repeated-id modes.
     */
    static final String REPEATED = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
            + "\"a\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":2,\"boundaries\":[[[0,1,2]]]}]}},"
            + "\"vertices\":[[5,5,5],[6,5,5],[5,6,5]]}";

    /**
     * Gives the coordinates of the first ring of the first surface in the given geometry, looked
     * up through the document's vertex list, so tests compare positions rather than indices that
     * combining may renumber.
     */
    static List<List<Double>> ring(CityJSON c, String id, int geometry) {
        MultiSurfaceType ms = (MultiSurfaceType) c.getCityObject(id).getGeometry().get(geometry);
        List<List<Double>> res = new ArrayList<>();
        for (Integer i : ms.getSurfaces().get(0).get(0)) {
            res.add(c.getVertices().get(i));
        }
        return res;
    }

    static List<Double> v(double x, double y, double z) {
        return Arrays.asList(x, y, z);
    }

    @Test
    public void insertAttrAddsToObjectsAndSkipsUnknownIds() {
        CityJSON c = read(TEXTURED + "");
        CityJSON two = read(TWO_BUILDINGS);
        Map<String, Map<String, Object>> attrs = new HashMap<>();
        attrs.put("a", new HashMap<>(Collections.singletonMap("height", 3)));
        // No city object has this id, and insertAttr must pass over it without failing.
        attrs.put("missing", new HashMap<>(Collections.singletonMap("height", 4)));
        CityJSONUtils.insertAttr(c, attrs);
        // The existing owner attribute stays, and the new height joins it.
        assertEquals("x", c.getCityObject("a").getAttributes().getExtensionAttributes().get("owner"));
        assertEquals(3, c.getCityObject("a").getAttributes().getExtensionAttributes().get("height"));
        Map<String, Map<String, Object>> named = new HashMap<>();
        // A name key is expected on the attributes' name field rather than among the extension
        // attributes.
        named.put("b1", new HashMap<>(Collections.singletonMap("name", "Hall")));
        CityJSONUtils.insertAttr(two, named);
        assertEquals("Hall", two.getCityObject("b1").getAttributes().getName());
    }

    @Test
    public void combineMergesVerticesAppearanceAndTemplates() {
        CityJSON c = CityJSONUtils.combineCityJSONs(Arrays.asList(read(TEXTURED), read(TRANSFORMED)));
        assertEquals(3, c.getCityObjects().size());
        // Seven input vertices collapse to five. TRANSFORMED's stored (-200,0,0) is -200 * 0.5 +
        // 100 = 0, so it meets TEXTURED's (0,0,0), and its two stored (0,0,0) both become
        // (100,0,0). Merging is therefore by real position.
        assertEquals(5, c.getVertices().size());
        // ring reads the raw stored vertices, so this equality means the merged list holds real
        // coordinates: (0,2,0) becomes (0 + 100, 2 * 0.5, 0) = (100,1,0).
        assertEquals(Arrays.asList(v(0, 0, 0), v(100, 0, 0), v(100, 1, 0)), ring(c, "b", 0));
        MultiSurfaceType b = (MultiSurfaceType) c.getCityObject("b").getGeometry().get(0);
        // b's material index must now point at blue in the merged list, which also holds
        // TEXTURED's red.
        assertEquals("blue", c.getAppearance().getMaterials().get(b.getMaterial().iterator().next().getValues().get(0)).getName());
        MultiSurfaceType a = (MultiSurfaceType) c.getCityObject("a").getGeometry().get(0);
        assertEquals("red", c.getAppearance().getMaterials().get(a.getMaterial().iterator().next().getValues().get(0)).getName());
        // Per CityJSON, element 0 of a texture ring is the texture index and the rest are UV
        // indices, one per ring vertex.
        List<Integer> uv = a.getTexture().iterator().next().getValues().get(0).get(0);
        assertEquals("a.png", c.getAppearance().getTextures().get(uv.get(0)).getImage());
        // uv.get(2) is the UV of ring vertex 1, which was (1,0) in TEXTURED.
        assertEquals(Arrays.asList(1d, 0d), c.getAppearance().getTextureVertices().get(uv.get(2)));
        GeometryInstanceType g = (GeometryInstanceType) c.getCityObject("g").getGeometry().get(0);
        // The instance's reference point, stored vertex 3, resolves to (100,0,0) after the merge.
        assertEquals(v(100, 0, 0), c.getVertices().get(g.getReferencePoint()));
        assertTrue(c.getGeometryTemplates().getTemplates().get(g.getTemplate()) instanceof MultiPointType);
        // An empty input list still yields a document, with no city objects.
        assertEquals(0, CityJSONUtils.combineCityJSONs(new ArrayList<>()).getCityObjects().size());
    }

    @Test
    public void combineRemapsAMaterialGivenAsOneValue() {
        // Both geometries give their material in the single value form, on a MultiSurface and on a
        // Solid, which the remap must handle as well as values lists.
        CityJSON d = read("{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{\"d\":{\"type\":\"Building\",\"geometry\":["
                + "{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[0,1,2]]],\"material\":{\"m\":{\"value\":0}}},"
                + "{\"type\":\"Solid\",\"lod\":2,\"boundaries\":[[[[0,1,2]]]],\"material\":{\"m\":{\"value\":0}}}]}},"
                + "\"vertices\":[[5,5,5],[6,5,5],[5,6,5]],\"appearance\":{\"materials\":[{\"name\":\"blue\"}]}}");
        // Calls CombineCityjsonUtils directly rather than through CityJSONUtils.
        CityJSON c = CombineCityjsonUtils.combineCityJSONs(Arrays.asList(read(TEXTURED), d));
        MultiSurfaceType ms = (MultiSurfaceType) c.getCityObject("d").getGeometry().get(0);
        SolidType solid = (SolidType) c.getCityObject("d").getGeometry().get(1);
        assertEquals("blue", c.getAppearance().getMaterials().get(ms.getMaterial().iterator().next().getValue()).getName());
        assertEquals("blue", c.getAppearance().getMaterials().get(solid.getMaterial().iterator().next().getValue()).getName());
    }

    @Test
    public void combineModesForARepeatedId() {
        // With REPLACE, REPEATED's a supersedes TEXTURED's, leaving only its triangle.
        CityJSON replaced = CityJSONUtils.combineCityJSONs(Arrays.asList(read(TEXTURED), read(REPEATED)), CombineModel.REPLACE);
        assertEquals(1, replaced.getCityObject("a").getGeometry().size());
        assertEquals(Arrays.asList(v(5, 5, 5), v(6, 5, 5), v(5, 6, 5)), ring(replaced, "a", 0));
        // With APPEND, a keeps TEXTURED's geometry first and gains REPEATED's as the second.
        CityJSON appended = CityJSONUtils.combineCityJSONs(Arrays.asList(read(TEXTURED), read(REPEATED)), CombineModel.APPEND);
        assertEquals(2, appended.getCityObject("a").getGeometry().size());
        assertEquals(Arrays.asList(v(0, 0, 0), v(1, 0, 0), v(0, 1, 0)), ring(appended, "a", 0));
        assertEquals(Arrays.asList(v(5, 5, 5), v(6, 5, 5), v(5, 6, 5)), ring(appended, "a", 1));
    }

    @Test
    public void splitPartsCombineBackToTheWhole() {
        Map<String, CityJSON> parts = CityJSONUtils.splitCityJsonByGmlId(read(TRANSFORMED));
        assertEquals(2, parts.size());
        GeometryInstanceType g = (GeometryInstanceType) parts.get("g").getCityObject("g").getGeometry().get(0);
        // Part g holds only its reference point, renumbered to index 0, plus the one template it
        // instantiates.
        assertEquals(1, parts.get("g").getVertices().size());
        assertEquals(0, (int) g.getReferencePoint());
        assertEquals(1, parts.get("g").getGeometryTemplates().getTemplates().size());
        // Recombining the parts must give b's ring the same real coordinates as in the unsplit
        // document.
        CityJSON whole = CityJSONUtils.combineCityJSONs(new ArrayList<>(parts.values()));
        assertEquals(Arrays.asList(v(0, 0, 0), v(100, 0, 0), v(100, 1, 0)), ring(whole, "b", 0));
    }
}
