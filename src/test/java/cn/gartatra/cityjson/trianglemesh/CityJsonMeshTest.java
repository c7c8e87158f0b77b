/*
 * Covers the CityJSON-to-mesh side: CityJsonToTriangleMesh turns each city object into a
 * TriangleMesh in real coordinates. The same conversion feeds OBJ and KMZ export through
 * CityjsonTools.fromCityJSON; TriangleMeshToCityJson converts meshes back to CityJSON, and
 * TransformTriangleMeshTemplate detects shared templates. Input comes either as a file, whose
 * textures are read from beside it, or as a CityJSONModel that pairs the CityJSON with an image
 * map keyed by relative path. The helpers max, albedo and xml read results back for the
 * assertions; mixed.json adds a partly textured object and an untextured one, and roof.json adds
 * coordinates far from the origin.
 */
package cn.gartatra.cityjson.trianglemesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.tools.CityjsonTools;
import cn.gartatra.cityjson.tools.CityjsonTools.FileFormatType;
import cn.gartatra.cityjson.utils.CityJSONModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.joml.Matrix4d;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.w3c.dom.Document;

/**
 * mesh/city.json, EPSG:4549 with a transform: s a solid cube (10 m, red) with a LOD 1 footprint,
 * t a textured square with a square hole, g an instance of a triangle template scaled by 2.
 */
public class CityJsonMeshTest {

    /**
     * Resolved from the class path; its image is found at appearance/tex.png relative to this
     * file.
     */
    static final File CITY = new File(CityJsonMeshTest.class.getResource("/mesh/city.json").getFile());

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Vector3d max(TriangleMesh mesh) {
        // Starts from the most negative double so that the first vertex always wins, then folds in
        // every vertex with a component-wise max.
        Vector3d res = new Vector3d(-Double.MAX_VALUE);
        mesh.getVertices().forEach(res::max);
        return res;
    }

    static Material albedo(TriangleMesh mesh) {
        // Returns the first material that carries a texture image, or null when none does; null
        // materials are skipped.
        return mesh.getMaterials().values().stream().filter(m -> m != null && m.albedo != null).findFirst().orElse(null);
    }

    @Test
    public void cityjsonFileToMeshes() throws Exception {
        // A null id and a null LOD select every object.
        Map<String, TriangleMesh> meshes = CityJsonToTriangleMesh.cityJsonFileToTriangleMesh(CITY, null, null);
        assertEquals(3, meshes.size());
        TriangleMesh s = meshes.get("s");
        // A cube gives six faces of two triangles each.
        assertEquals(12, s.getTriangles().size());
        // Vertices are in real coordinates after the file's transform, so the 10 m cube ends at
        // (500010, 3400010, 10).
        assertEquals(new Vector3d(500010, 3400010, 10), max(s));
        assertEquals("red", s.getTriangleMaterialIds().get(0));
        TriangleMesh t = meshes.get("t");
        // a square with a square hole: eight triangles, none over the hole's centre
        assertEquals(8, t.getTriangles().size());
        // There is one UV per triangle corner: 8 × 3 = 24.
        assertEquals(24, t.getTriangleUvs().size());
        // The texture's 73 bytes are loaded into the material.
        assertEquals(73, albedo(t).albedo.bytes.length);
        // The template triangle, scaled by 2 and placed, reaches x 500052.
        assertEquals(new Vector3d(500052, 3400002, 0), max(meshes.get("g")));
        // Filtering by id s at LOD 1 keeps only its footprint, which has two triangles.
        Map<String, TriangleMesh> lod1 = CityJsonToTriangleMesh.cityJsonFileToTriangleMesh(CITY, "s", 1);
        assertEquals(1, lod1.size());
        assertEquals(2, lod1.get("s").getTriangles().size());
    }

    @Test
    public void meshKeepsRealCoordinatesFarFromTheOrigin() throws Exception {
        File roof = new File(CityJsonMeshTest.class.getResource("/mesh/roof.json").getFile());
        TriangleMesh r = CityJsonToTriangleMesh.cityJsonFileToTriangleMesh(roof, null, 2).get("r");
        // The area of a 10.25 by 8.25 rectangle must survive coordinates in the millions.
        assertEquals(10.25 * 8.25, r.getSurfaceArea(), 1e-6);
        // These fractions are exact in binary, so an exact contains check holds only if no
        // precision is lost.
        assertTrue(r.getVertices().contains(new Vector3d(500010.375, 4420108.625, 50.5)));
    }

    @Test
    public void cityjsonInMemoryToMeshes() throws Exception {
        CityJSONModel model = CityJsonToTriangleMesh.readCityjsonAndImage(CITY);
        // Images are keyed by their path relative to the CityJSON file.
        assertEquals(73, model.getImageMap().get("appearance/tex.png").length);
        // Both readers must find the same set of images.
        assertEquals(model.getImageMap().keySet(), CityJsonToTriangleMesh.readCityjsonAndImage2(CITY).getImageMap().keySet());
        Map<String, TriangleMesh> meshes = CityJsonToTriangleMesh.cityJsonToTriangleMesh(model.getCityJSON(), model.getImageMap(), "t", 2);
        assertEquals(Arrays.asList("t"), new ArrayList<>(meshes.keySet()));
        assertEquals(73, albedo(meshes.get("t")).albedo.bytes.length);
    }

    @Test
    public void cityjsonToObjFiles() throws Exception {
        File one = new File(tmp.getRoot(), "one/all.obj");
        one.getParentFile().mkdirs();
        // A single OBJ target receives every object; reading it back yields one mesh per object
        // id.
        CityjsonTools.fromCityJSON(CITY, one, FileFormatType.OBJ);
        Map<String, TriangleMesh> back = ObjUtils.readTriFromObjFile(one);
        assertEquals(3, back.size());
        assertEquals(8, back.get("t").getTriangles().size());
        assertNotNull(albedo(back.get("t")).albedo.bytes);
        assertEquals("red", back.get("s").getTriangleMaterialIds().get(0));
        File dir = new File(tmp.getRoot(), "dir");
        // A directory target gets one OBJ file per object, named by its id, here at LOD 2.
        CityjsonTools.fromCityJSON(CITY, dir, FileFormatType.OBJ, 2, null);
        assertEquals(24, ObjUtils.readTriFromObjFile(new File(dir, "t.obj")).get("t").getTriangleUvs().size());
        CityJSONModel model = CityJsonToTriangleMesh.readCityjsonAndImage(CITY);
        File mem = new File(tmp.getRoot(), "mem/s.obj");
        mem.getParentFile().mkdirs();
        // The in-memory overload takes the image map directly, filtered to LOD 1 and id s.
        CityjsonTools.fromCityJSON(model.getCityJSON(), model.getImageMap(), mem, 1, "s", FileFormatType.OBJ);
        assertEquals(2, ObjUtils.readTriFromObjFile(mem).get("s").getTriangles().size());
    }

    static final File MIXED = new File(CityJsonMeshTest.class.getResource("/mesh/mixed.json").getFile());

    @Test
    public void objTrianglesWithoutTextureCarryNoMaterial() throws Exception {
        File obj = new File(tmp.getRoot(), "mixed/out.obj");
        obj.getParentFile().mkdirs();
        CityjsonTools.fromCityJSON(MIXED, obj, FileFormatType.OBJ);
        Map<String, TriangleMesh> back = ObjUtils.readTriFromObjFile(obj);
        TriangleMesh w = back.get("w");
        assertNotNull(albedo(w));
        // Triangle 2 of w has no texture and is written without a material, and so is n's first
        // triangle.
        assertNull(w.getMaterials().get(w.getTriangleMaterialIds().get(2)));
        assertNull(back.get("n").getMaterials().get(back.get("n").getTriangleMaterialIds().get(0)));
    }

    @Test
    public void kmzOfAPartlyTexturedObjectColoursTheRest() throws Exception {
        File kmz = new File(tmp.getRoot(), "mixed.kmz");
        CityjsonTools.fromCityJSON(MIXED, kmz, FileFormatType.KMZ);
        try (ZipFile zip = new ZipFile(kmz)) {
            Document dae = xml(zip, "models/w.dae");
            // w is written as two triangle sets, one textured and one not.
            assertEquals(2, dae.getElementsByTagName("triangles").getLength());
            // The untextured set gets the colour 0.8 0.8 0.8 1.
            assertEquals("0.8 0.8 0.8 1", dae.getElementsByTagName("color").item(0).getTextContent());
        }
    }

    @Test
    public void meshesToCityjson() throws Exception {
        Map<String, TriangleMesh> meshes = CityJsonToTriangleMesh.cityJsonFileToTriangleMesh(CITY, null, 2);
        // The meshes go back to CityJSON as Building objects in EPSG 4549 at LOD 2.
        CityJSON c = TriangleMeshToCityJson.triangleMeshToCityJson(meshes, "Building", 4549, 2);
        assertEquals("urn:ogc:def:crs:EPSG::4549", c.getMetadata().getReferenceSystem());
        MultiSurfaceType t = (MultiSurfaceType) c.getCityObject("t").getGeometry().get(0);
        // Each triangle becomes one surface.
        assertEquals(8, t.getSurfaces().size());
        assertTrue(t.isSetTexture());
        assertTrue(((MultiSurfaceType) c.getCityObject("s").getGeometry().get(0)).isSetMaterial());
        File out = new File(tmp.getRoot(), "m/out.json");
        out.getParentFile().mkdirs();
        TriangleMeshToCityJson.writeCityJsonToFile(out, c);
        assertTrue(out.length() > 0);
    }

    @Test
    public void texturesStayOnTheirTrianglesInALargeMesh() {
        // a fan of 70000 triangles, every other one with an image; the first lacks its second uv
        int n = 70000;
        TriangleMesh fan = new TriangleMesh();
        for (int i = 0; i < n; i++) {
            fan.getVertices().add(new Vector3d(i, 0, 0));
            // Every triangle shares the two vertices n and n + 1, which are appended after the
            // loop.
            fan.getTriangles().add(new Vector3i(i, n, n + 1));
            fan.getTriangleUvs().addAll(Arrays.asList(new Vector2d(0, 0), new Vector2d(1, 0), new Vector2d(0, 1)));
            fan.getTriangleMaterialIds().add(i % 2 == 0 ? "image" : "plain");
        }
        fan.getVertices().addAll(Arrays.asList(new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)));
        // UVs are stored three per triangle, so index 1 is the first triangle's second corner.
        fan.getTriangleUvs().set(1, null);
        Material image = new Material();
        image.albedo = new Image();
        image.albedo.map = "a.png";
        fan.getMaterials().put("image", image);
        fan.getMaterials().put("plain", new Material());
        CityJSON c = TriangleMeshToCityJson.triangleMeshToCityJson(java.util.Collections.singletonMap("f", fan), "Building", 4549, 2);
        List<List<List<Integer>>> values = ((MultiSurfaceType) c.getCityObject("f").getGeometry().get(0)).getTexture().iterator().next().getValues();
        for (int i = 0; i < n; i++) {
            // Even triangles use the image and odd ones do not, and triangle 0 loses its texture
            // through its missing UV, so the value is null exactly for the odd triangles and
            // triangle 0.
            assertEquals(i % 2 == 1 || i == 0, values.get(i).get(0).get(0) == null);
        }
    }

    static TriangleMesh tetra() {
        // A tetrahedron with four vertices and four triangles, built fresh on each call so that
        // transforming one copy leaves the others unchanged.
        TriangleMesh tm = new TriangleMesh();
        tm.setVertices(new ArrayList<>(Arrays.asList(new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 3))));
        tm.setTriangles(new ArrayList<>(Arrays.asList(new Vector3i(0, 2, 1), new Vector3i(0, 1, 3), new Vector3i(1, 2, 3), new Vector3i(0, 3, 2))));
        return tm;
    }

    @Test
    public void copiesShareATemplateAndItsMatrix() {
        TriangleMesh copy = tetra();
        // A rigid copy: each vertex is rotated a quarter turn about z, then shifted by (100, 50,
        // 0).
        copy.transform(new Matrix4d().translate(100, 50, 0).rotateZ(Math.PI / 2));
        TriangleMesh other = tetra();
        // Dropping a triangle gives c a different shape, so it lands in a group of its own.
        other.getTriangles().remove(3);
        Map<String, TriangleMesh> meshes = new HashMap<>();
        meshes.put("a", tetra());
        meshes.put("b", copy);
        meshes.put("c", other);
        // Groups the ids whose meshes are copies of one another: a and b pair up, and c stands
        // alone.
        List<List<String>> groups = TransformTriangleMeshTemplate.getTriangleMeshGroups(meshes);
        assertEquals(2, groups.size());
        List<String> pair = groups.stream().filter(g -> g.size() == 2).findFirst().get();
        assertTrue(pair.containsAll(Arrays.asList("a", "b")));
        TriangleMesh template = TransformTriangleMeshTemplate.getTriangleMeshOfTemplate(Arrays.asList(meshes.get(pair.get(0)), meshes.get(pair.get(1))));
        for (String id : pair) {
            Vector3d location = new Vector3d();
            // Fills location as an output; applying the matrix and then adding location maps each
            // template vertex onto the mesh vertex with the same index.
            Matrix4d m = TransformTriangleMeshTemplate.getTransformMatrix4d(template, meshes.get(id), location);
            for (int i = 0; i < 4; i++) {
                Vector3d moved = m.transformPosition(new Vector3d(template.getVertices().get(i))).add(location);
                assertTrue(moved.distance(meshes.get(id).getVertices().get(i)) < 1e-6);
            }
        }
    }

    @Test
    public void cityjsonToKmz() throws Exception {
        File kmz = new File(tmp.getRoot(), "out.kmz");
        CityjsonTools.fromCityJSON(CITY, kmz, FileFormatType.KMZ);
        ProjCoordinate expected = new ProjCoordinate();
        CRSFactory crs = new CRSFactory();
        // The expected longitude and latitude of (500020, 3400000), computed independently with
        // proj4j.
        new CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:4549"), crs.createFromName("EPSG:4326"))
                .transform(new ProjCoordinate(500020, 3400000), expected);
        try (ZipFile zip = new ZipFile(kmz)) {
            Document kml = xml(zip, "doc.kml");
            assertEquals(3, kml.getElementsByTagName("Placemark").getLength());
            int t = 0;
            // Finds the index of the name t; the same index is then used for longitude, latitude
            // and href, so the test relies on those elements appearing in that order, once per
            // placemark.
            while (!kml.getElementsByTagName("name").item(t).getTextContent().equals("t")) {
                t++;
            }
            assertEquals(expected.x, Double.parseDouble(kml.getElementsByTagName("longitude").item(t).getTextContent()), 1e-9);
            assertEquals(expected.y, Double.parseDouble(kml.getElementsByTagName("latitude").item(t).getTextContent()), 1e-9);
            // The href gives the model's path inside the archive.
            Document dae = xml(zip, kml.getElementsByTagName("href").item(t).getTextContent());
            assertEquals("8", dae.getElementsByTagName("triangles").item(0).getAttributes().getNamedItem("count").getTextContent());
            // vertices relative to the origin: the square runs from 0 to 20
            assertTrue(dae.getElementsByTagName("float_array").item(0).getTextContent().startsWith("0.0 0.0 0.0 20.0 0.0 0.0"));
            // The image path is relative to the models folder, so it is resolved against that
            // folder and normalised before the lookup.
            String image = dae.getElementsByTagName("init_from").item(0).getTextContent();
            assertNotNull(zip.getEntry(java.nio.file.Paths.get("models", image).normalize().toString()));
        }
    }

    @Test
    public void cityjsonToKmzFiltersAndFromMemory() throws Exception {
        File kmz = new File(tmp.getRoot(), "t.kmz");
        // At LOD 1, only the placemark for s remains.
        CityjsonTools.fromCityJSON(CITY, kmz, FileFormatType.KMZ, 1, null);
        try (ZipFile zip = new ZipFile(kmz)) {
            assertEquals(1, xml(zip, "doc.kml").getElementsByTagName("Placemark").getLength());
            assertNotNull(zip.getEntry("models/s.dae"));
        }
        CityJSONModel model = CityJsonToTriangleMesh.readCityjsonAndImage(CITY);
        File mem = new File(tmp.getRoot(), "mem.kmz");
        CityjsonTools.fromCityJSON(model.getCityJSON(), model.getImageMap(), mem, 2, "t", FileFormatType.KMZ);
        try (ZipFile zip = new ZipFile(mem)) {
            assertEquals(1, xml(zip, "doc.kml").getElementsByTagName("Placemark").getLength());
            // Images are stored under images/ in the archive.
            assertNotNull(zip.getEntry("images/tex.png"));
            assertFalse(zip.stream().anyMatch(e -> e.getName().equals("models/s.dae")));
        }
    }

    static Document xml(ZipFile zip, String name) throws Exception {
        // Reads the named entry fully and parses it as an XML document.
        byte[] bytes = zip.getInputStream(zip.getEntry(name)).readAllBytes();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }
}
