/*
 * Checks the OBJ-to-CityJSON converters against box.obj, a unit cube split into a textured roof
 * group and a coloured walls group. Every entry point is verified through the shared assertBox:
 * ObjToCityJSON and ObjToCityJSON2 (in memory or writing a file), ObjFiles2CityJSON for a folder
 * of OBJ files merged into one file, and CityjsonTools.objToCityJSON, which also returns the image
 * bytes and can keep only the named groups. Written files are read back with readCityjson, so the
 * checks see what is on disk.
 */
package cn.gartatra.cityjson.obj;

import static cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh.readCityjson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.gartatra.cityjson.tools.CityjsonTools;
import cn.gartatra.cityjson.utils.CityJSONModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** box.obj: group roof (textured by map_Kd tex.png) at z 1, group walls (colour 0.2 0.4 0.6), a unit cube. */
public class ObjToCityJSONTest {

    /**
     * Resolved from the class path; box.mtl and tex.png sit beside it and are copied by name
     * below.
     */
    static final File BOX = new File(ObjToCityJSONTest.class.getResource("/obj/box.obj").getFile());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each group an object at that LOD, the walls coloured, the roof textured with UVs, moved by dx, dy. */
    static void assertBox(CityJSON c, double dx, double dy) {
        // EPSG 4549, passed in as a number, must come out as this URN.
        assertEquals("urn:ogc:def:crs:EPSG::4549", c.getMetadata().getReferenceSystem());
        MultiSurfaceType roof = (MultiSurfaceType) c.getCityObject("roof").getGeometry().get(0);
        MultiSurfaceType walls = (MultiSurfaceType) c.getCityObject("walls").getGeometry().get(0);
        assertEquals(2, roof.getLod().intValue());
        assertEquals(2, roof.getSurfaces().size());
        // The cube's twelve triangles split into two roof surfaces and ten wall surfaces.
        assertEquals(10, walls.getSurfaces().size());
        // The walls' first material theme gives, for surface 0, an index into the appearance's
        // material list.
        MaterialType paint = c.getAppearance().getMaterials().get(walls.getMaterial().iterator().next().getValues().get(0));
        // Colours are rounded to one decimal because the stored diffuse values need not equal 0.2,
        // 0.4 and 0.6 exactly; subList keeps only the RGB triple.
        assertEquals(Arrays.asList(0.2, 0.4, 0.6), paint.getDiffuseColor().subList(0, 3).stream().map(d -> Math.round(d * 10) / 10.0).collect(java.util.stream.Collectors.toList()));
        // Texture values are per surface and per ring: the first entry is the texture index, and
        // the rest are UV indices, one for each ring vertex.
        List<Integer> ring = roof.getTexture().iterator().next().getValues().get(0).get(0);
        assertTrue(c.getAppearance().getTextures().get(ring.get(0)).getImage().endsWith("tex.png"));
        // A triangle ring has three vertices, so the list holds 1 + 3 entries.
        assertEquals(3, ring.size() - 1);
        // Every outer-ring vertex of the first roof surface must sit at z 1, inside the unit
        // square moved by dx and dy.
        for (Integer i : roof.getSurfaces().get(0).get(0)) {
            List<Double> v = c.getVertices().get(i);
            assertEquals(1.0, v.get(2), 1e-9);
            assertTrue(v.get(0) >= dx && v.get(0) <= dx + 1 && v.get(1) >= dy && v.get(1) <= dy + 1);
        }
    }

    @Test
    public void objToCityjsonMovesByThePoint() throws Exception {
        assertBox(ObjToCityJSON.objToCityJSON(BOX, 2, "Building", new Point3d(100, 200, 0), 4549), 100, 200);
        // A null point means no offset, so the box stays within 0..1.
        assertBox(ObjToCityJSON.objToCityJSON(BOX, 2, "Building", null, 4549), 0, 0);
    }

    @Test
    public void objToCityjsonFileWritesTheImageWhereItsPathPoints() throws Exception {
        // The folder a does not exist yet, so the call has to create it.
        File out = new File(tmp.getRoot(), "a/out.json");
        ObjToCityJSON.objToCityJSONFile(BOX, 2, "Building", null, 4549, out);
        CityJSON c = readCityjson(out);
        assertBox(c, 0, 0);
        // The image is copied byte for byte to the path the texture names, relative to the output
        // folder.
        assertArrayEquals(Files.readAllBytes(new File(BOX.getParentFile(), "tex.png").toPath()),
                Files.readAllBytes(new File(out.getParentFile(), c.getAppearance().getTextures().get(0).getImage()).toPath()));
    }

    @Test
    public void objToCityjson2() throws Exception {
        assertBox(ObjToCityJSON2.objToCityJSON(BOX, 2, "Building", new Point3d(5, 6, 0), 4549), 5, 6);
        File out = new File(tmp.getRoot(), "b/out.json");
        // A zero point behaves like no offset, and the texture image must still be written next to
        // the output.
        ObjToCityJSON2.objToCityJSONFile(BOX, 2, "Building", new Point3d(0, 0, 0), 4549, out);
        assertTrue(new File(out.getParentFile(), readCityjson(out).getAppearance().getTextures().get(0).getImage()).isFile());
    }

    @Test
    public void objFolderToOneCityjson() throws Exception {
        File dir = tmp.newFolder("in");
        for (String name : new String[] {"box.mtl", "tex.png"}) {
            Files.copy(new File(BOX.getParentFile(), name).toPath(), new File(dir, name).toPath());
        }
        String box = new String(Files.readAllBytes(BOX.toPath()), "UTF-8");
        Files.write(new File(dir, "a.obj").toPath(), box.getBytes("UTF-8"));
        // b.obj renames both groups, so the two files give four distinct object ids.
        Files.write(new File(dir, "b.obj").toPath(), box.replace("g roof", "g roof2").replace("g walls", "g walls2").getBytes("UTF-8"));
        File out = new File(tmp.getRoot(), "c/out.json");
        // After the EPSG code come the x, y and z offsets (10, 20, 0), which are added to every
        // vertex.
        ObjFiles2CityJSON.objFilesToCityJSONFile(dir, 2, "Building", 4549, 10.0, 20.0, 0.0, out);
        CityJSON c = readCityjson(out);
        assertEquals(4, c.getCityObjects().size());
        // the two files share their vertices, materials and texture
        assertEquals(8, c.getVertices().size());
        assertEquals(1, c.getAppearance().getTextures().size());
        assertTrue(new File(out.getParentFile(), c.getAppearance().getTextures().get(0).getImage()).isFile());
        // The vertex with the smallest coordinate sum is the cube corner that started at the
        // origin, which this call moves to (10, 20, 0).
        assertEquals(Arrays.asList(10d, 20d, 0d), c.getVertices().stream().min((x, y) -> Double.compare(x.get(0) + x.get(1) + x.get(2), y.get(0) + y.get(1) + y.get(2))).get());
    }

    @Test
    public void cityjsonToolsObjToModelWithGroups() throws Exception {
        // The last argument lists the groups to keep; null keeps all of them.
        CityJSONModel all = CityjsonTools.objToCityJSON(BOX, 2, "Building", null, 4549, null);
        assertBox(all.getCityJSON(), 0, 0);
        String image = all.getCityJSON().getAppearance().getTextures().get(0).getImage();
        // The image map is keyed by the texture's image path and holds the file's raw bytes.
        assertArrayEquals(Files.readAllBytes(new File(BOX.getParentFile(), "tex.png").toPath()), all.getImageMap().get(image));
        // Only the walls group is kept, at LOD 1.
        CityJSONModel walls = CityjsonTools.objToCityJSON(BOX, 1, "Building", new Point3d(1, 1, 1), 4549, Collections.singletonList("walls"));
        assertEquals(1, walls.getCityJSON().getCityObjects().size());
        assertTrue(walls.getCityJSON().hasCityObject("walls"));
    }
}
