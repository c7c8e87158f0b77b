/*
 * Covers single-file .sem work on the city.json resource and small inline documents. It checks
 * CityJSON to .sem from a file or from memory with supplied image bytes, and .sem back to CityJSON
 * as a file or in memory, whole or at one LOD. It also checks id and entity queries, streaming
 * through SEMReader and the SEMToCityjson folder exporter. A .sem is an SQLite database, so count
 * opens it over JDBC and counts rows per table; MergeAndProgramsTest reuses resource and count.
 * Several tests query an SEM built by fromCityJSON before any writeToFile, so an unwritten SEM
 * must answer like a stored one.
 */
package cn.gartatra.sem;

import static cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh.readCityjson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.tools.SEMSQLObject;
import cn.gartatra.sem.tools.SEMToCityjson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1 to 7 and 11 on src/test/resources/sem/city.json: two city objects, LOD 1 and 2, a
 * material, a texture with its PNG, a template with an instance, metadata and a dynamizer folder.
 */
public class SEMFilesTest {

    /**
     * Gson with citygml4j's CityJSON adapter factory, used to parse the inline documents into the
     * CityJSON model.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static File resource(String name) {
        // Resolves a classpath resource to a File through its URL path, so resources must sit in a
        // folder on disk.
        return new File(SEMFilesTest.class.getResource("/" + name).getFile());
    }


    /**
     * Opens the .sem through the SQLite JDBC driver and returns the row count of the named table;
     * the table name is concatenated into the query text.
     */
    static int count(File sem, String table) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + sem.getAbsolutePath());
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }

    File semFile() throws Exception {
        // Writes x.sem in the temporary root from the city.json resource; each call overwrites it.
        File sem = new File(tmp.getRoot(), "x.sem");
        SEM.fromCityJSON(resource("sem/city.json").getPath()).writeToFile(sem.getPath());
        return sem;
    }

    @Test
    public void cityjsonFileToSemHoldsEveryPart() throws Exception {
        File sem = semFile();
        assertEquals(2, count(sem, "ENTITY"));
        assertEquals(1, count(sem, "MATERIAL"));
        assertEquals(1, count(sem, "TEXTURE"));
        assertEquals(1, count(sem, "IMAGE"));
        assertEquals(1, count(sem, "TEMPLATE"));
        // The four UV vertices are stored as four rows.
        assertEquals(4, count(sem, "TEXTUREVERTICE"));
        assertEquals(1, count(sem, "METADATA"));
        assertEquals(1, count(sem, "DYNAMIZERS"));
        // saved over the file it was read from, and a failed save is reported
        new SEM(sem.getPath()).writeToFile(sem.getPath());
        assertEquals(2, count(sem, "ENTITY"));
        // The target path treats x.sem, a regular file, as a folder, so the write cannot happen
        // and an IllegalStateException is expected.
        assertThrows(IllegalStateException.class, () -> new SEM(sem.getPath()).writeToFile(new File(sem, "a.sem").getPath()));
    }

    @Test
    public void cityjsonInMemoryToSem() throws Exception {
        Map<String, byte[]> images = new HashMap<>();
        byte[] png = Files.readAllBytes(resource("sem/appearance/tex.png").toPath());
        // The key matches the texture's relative image path, so the SEM stores these bytes for
        // that texture.
        images.put("appearance/tex.png", png);
        File sem = new File(tmp.getRoot(), "m.sem");
        SEM.fromCityJSON(readCityjson(resource("sem/city.json")), images).writeToFile(sem.getPath());
        assertEquals(2, count(sem, "ENTITY"));
        assertEquals(1, count(sem, "TEMPLATE"));
        // After reopening the file, getImage returns the same bytes under that key.
        assertArrayEquals(png, new SEM(sem.getPath()).getImage("appearance/tex.png"));
    }

    @Test
    public void semToCityjsonFileWithImagesAndDynamizer() throws Exception {
        File out = new File(tmp.getRoot(), "o/out.json");
        new SEM(semFile().getPath()).writeToCityJSON(out.getPath());
        CityJSON c = readCityjson(out);
        assertEquals(2, c.getCityObjects().size());
        assertEquals("city", c.getCityObject("b1").getAttributes().getExtensionAttributes().get("owner"));
        assertEquals("red", c.getAppearance().getMaterials().get(0).getName());
        assertEquals(4, c.getAppearance().getTextureVertices().size());
        // The texture's image path is relative to the output JSON, and the file must exist there.
        assertTrue(new File(out.getParentFile(), c.getAppearance().getTextures().get(0).getImage()).isFile());
        GeometryInstanceType git = (GeometryInstanceType) c.getCityObject("b2").getGeometry().get(0);
        // b2's instance reference point resolves to (20,20,0) in the export.
        assertEquals(Arrays.asList(20d, 20d, 0d), c.getVertices().get(git.getReferencePoint()));
        assertEquals(3, c.getGeometryTemplates().getTemplatesVertices().size());
        assertEquals("Li", c.getMetadata().getDatasetPointOfContact().getContactName());
        // The dynamizer folder's chunk file is written back with its content.
        assertEquals("[1,2,3]", new String(Files.readAllBytes(new File(out.getParentFile(), "dyn.zarr/t/0").toPath())).trim());
    }

    @Test
    public void semToCityjsonAtOneLod() throws Exception {
        File out = new File(tmp.getRoot(), "l/out.json");
        // Filtering at LOD 1 leaves a single geometry across both objects.
        new SEM(semFile().getPath()).writeToCityJSON(out.getPath(), 1);
        CityJSON c = readCityjson(out);
        List<AbstractGeometryObjectType> geometries = new ArrayList<>();
        for (AbstractCityObjectType act : c.getCityObjects()) {
            act.getGeometry().forEach(g -> geometries.add((AbstractGeometryObjectType) g));
        }
        assertEquals(1, geometries.size());
        assertEquals(1, geometries.get(0).getLod().intValue());
        SurfaceCollectionMaterialObject mat = ((MultiSurfaceType) geometries.get(0)).getMaterial().iterator().next();
        // Its material index still names red after filtering.
        assertEquals("red", c.getAppearance().getMaterials().get(mat.getValues().get(0)).getName());
        // The dynamizer folder is exported even when filtering by LOD.
        assertTrue(new File(out.getParentFile(), "dyn.zarr/.zgroup").isFile());
    }

    @Test
    public void semToCityjsonInMemory() throws Exception {
        SEM sem = new SEM(semFile().getPath());
        assertEquals(2, sem.toCityJSON().getCityObjects().size());
        CityJSON lod2 = sem.toCityJSON(2);
        assertEquals(2, lod2.getCityObjects().size());
        // At LOD 2 both objects remain, but b1 keeps only one of its geometries.
        assertEquals(1, lod2.getCityObject("b1").getGeometry().size());
        assertEquals(1, lod2.getAppearance().getTextures().size());
    }

    @Test
    public void queries() throws Exception {
        SEM sem = new SEM(semFile().getPath());
        assertEquals(2, sem.getEntitiesSize().intValue());
        // Sorted before comparing, since only the set of ids is checked here.
        assertEquals(Arrays.asList("b1", "b2"), sorted(sem.getAllId(false)));
        assertEquals(Arrays.asList("b1", "b2"), sorted(sem.getAllId()));
        assertNotNull(sem.getEntityById("b2").getCityObject("b2"));
        assertEquals("urn:ogc:def:crs:EPSG::4549", sem.getMetadata().get("referenceSystem"));
        // 73 is the byte size of the tex.png resource.
        assertEquals(73, sem.getImage("appearance/tex.png").length);
        // materials and textures serialize with their data
        SEMSQLObject file = new SEMSQLObject(semFile());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.ObjectOutputStream(bytes).writeObject(new Object[]{file.getMaterials().get(0), file.getTextures().get(0)});
        Object[] back = (Object[]) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(file.getMaterials().get(0).getData().getName(), ((Material) back[0]).getData().getName());
        assertEquals(file.getTextures().get(0).getParam().getName(), ((Texture) back[1]).getParam().getName());
    }

    @Test
    public void readerStreamsSelfContainedEntities() throws Exception {
        File sem = semFile();
        SEMReader reader = new SEMReader(sem.getPath());
        List<String> ids = new ArrayList<>();
        while (reader.hasNext()) {
            CityJSON c = reader.next();
            AbstractCityObjectType act = c.getCityObjects().iterator().next();
            ids.add(act.getGmlId());
            if (act.getGmlId().equals("b2")) {
                // b2's entity carries only its reference point and the template it instantiates.
                assertEquals(1, c.getVertices().size());
                assertEquals(1, c.getGeometryTemplates().getTemplates().size());
            } else {
                // b1's entity has eight vertices and its one texture.
                assertEquals(8, c.getVertices().size());
                assertEquals(1, c.getAppearance().getTextures().size());
            }
        }
        assertEquals(Arrays.asList("b1", "b2"), sorted(ids));
        File images = tmp.newFolder("images");
        new SEMReader(sem.getPath()).writeAllImagesToFile(images.getPath());
        // Writing all images yields one file.
        assertEquals(1, images.list().length);
    }

    @Test
    public void missingFileGivesNoCityjson() throws Exception {
        SEM sem = new SEM(new File(tmp.getRoot(), "none.sem").getPath());
        // A path with no file gives null from both export calls rather than an exception.
        assertNull(sem.toCityJSON());
        assertNull(sem.writeToCityJSON(new File(tmp.getRoot(), "n.json").getPath()));
    }

    @Test
    public void allIdFollowsTheGridSnake() throws Exception {
        // points at the four corners: the first row runs from high x to low x, the last back
        String json = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
                + "\"a\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[0]}]},"
                + "\"b\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[1]}]},"
                + "\"c\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[2]}]},"
                + "\"d\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[3]}]}},"
                + "\"vertices\":[[0,0,0],[10,0,0],[0,10,0],[10,10,0]]}";
        File sem = new File(tmp.getRoot(), "g.sem");
        SEM inMemory = SEM.fromCityJSON(GSON.fromJson(json, CityJSON.class), new HashMap<>());
        // The vertices are a (0,0), b (10,0), c (0,10) and d (10,10). Row y 0 runs from high x,
        // giving b then a, and row y 10 runs back, giving c then d.
        assertEquals(Arrays.asList("b", "a", "c", "d"), inMemory.getAllId());
        inMemory.writeToFile(sem.getPath());
        // getAllId(true) on the written file gives the same order as getAllId() on the unwritten
        // SEM.
        assertEquals(Arrays.asList("b", "a", "c", "d"), new SEM(sem.getPath()).getAllId(true));
    }

    /** B's first surface: the name of its material and the image of its texture. */
    static List<String> appearanceOfB(CityJSON c) {
        MultiSurfaceType ms = (MultiSurfaceType) c.getCityObject("B").getGeometry().get(0);
        // The first entry of the first texture ring is, per CityJSON, the texture index.
        Integer texture = ms.getTexture().iterator().next().getValues().get(0).get(0).get(0);
        return Arrays.asList(c.getAppearance().getMaterials().get(ms.getMaterial().iterator().next().getValues().get(0)).getName(),
                c.getAppearance().getTextures().get(texture).getImage());
    }

    @Test
    public void semNotYetWrittenKeepsEachObjectsAppearance() throws Exception {
        String json = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
                + "\"A\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":2,\"boundaries\":[[[0,1,2]]],"
                + "\"material\":{\"m\":{\"values\":[1]}},\"texture\":{\"t\":{\"values\":[[[0,0,1,2]]]}}}]},"
                + "\"B\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":2,\"boundaries\":[[[3,4,5]]],"
                + "\"material\":{\"m\":{\"values\":[0]}},\"texture\":{\"t\":{\"values\":[[[1,0,1,2]]]}}}]}},"
                + "\"vertices\":[[0,0,0],[1,0,0],[0,1,0],[5,0,0],[6,0,0],[5,1,0]],\"appearance\":{"
                + "\"materials\":[{\"name\":\"red\"},{\"name\":\"blue\"}],\"textures\":[{\"type\":\"PNG\",\"image\":\"wall.png\"},"
                + "{\"type\":\"PNG\",\"image\":\"roof.png\"}],\"vertices-texture\":[[0,0],[1,0],[0,1]]}}";
        SEM sem = SEM.fromCityJSON(GSON.fromJson(json, CityJSON.class), new HashMap<>());
        // B uses material 0, red, and texture 1, roof.png, while A uses the other pair; images
        // come back renamed under appearances/.
        List<String> expected = Arrays.asList("red", "appearances/roof.png");
        assertEquals(expected, appearanceOfB(sem.toCityJSON(2)));
        // The unwritten SEM must keep B's own indices both in the LOD 2 export and through
        // getEntityById.
        assertEquals(expected, appearanceOfB(sem.getEntityById("B")));
    }

    @Test
    public void imagesOfTheSameNameInTwoFoldersStayApart() throws Exception {
        File json = new File(tmp.newFolder("two"), "two.json");
        for (String folder : new String[]{"x", "y"}) {
            new File(json.getParentFile(), folder).mkdir();
            Files.copy(resource("sem/appearance/tex.png").toPath(), new File(json.getParentFile(), folder + "/a.png").toPath());
        }
        // No city objects, just three textures: two images both named a.png in folders x and y,
        // and a repeat of y/a.png.
        Files.write(json.toPath(), ("{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{},\"vertices\":[],\"appearance\":{\"textures\":["
                + "{\"type\":\"PNG\",\"image\":\"x/a.png\"},{\"type\":\"PNG\",\"image\":\"y/a.png\"},{\"type\":\"PNG\",\"image\":\"y/a.png\"}]}}").getBytes());
        List<String> images = new ArrayList<>();
        SEM.fromCityJSON(json.getPath()).toCityJSON().getAppearance().getTextures().forEach(t -> images.add(t.getImage()));
        // The second a.png is renamed a(1).png so it does not overwrite the first, and the
        // repeated y/a.png shares that new name.
        assertEquals(Arrays.asList("appearances/a.png", "appearances/a(1).png", "appearances/a(1).png"), images);
    }

    @Test
    public void readerKeepsAMaterialGivenAsOneValue() throws Exception {
        // The material uses the single value form, pointing at blue, index 1.
        String json = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{\"d\":{\"type\":\"Building\",\"geometry\":["
                + "{\"type\":\"MultiSurface\",\"lod\":1,\"boundaries\":[[[0,1,2]]],\"material\":{\"m\":{\"value\":1}}}]}},"
                + "\"vertices\":[[0,0,0],[1,0,0],[0,1,0]],\"appearance\":{\"materials\":[{\"name\":\"red\"},{\"name\":\"blue\"}]}}";
        File sem = new File(tmp.getRoot(), "v.sem");
        SEM.fromCityJSON(GSON.fromJson(json, CityJSON.class), new HashMap<>()).writeToFile(sem.getPath());
        // next() without hasNext() reads the file's only entity.
        CityJSON c = new SEMReader(sem.getPath()).next();
        MultiSurfaceType ms = (MultiSurfaceType) c.getCityObject("d").getGeometry().get(0);
        // The single value still names blue after the reader rebuilds the appearance.
        assertEquals("blue", c.getAppearance().getMaterials().get(ms.getMaterial().iterator().next().getValue()).getName());
    }

    @Test
    public void readerLoadsATemplateSharedByTwoInstancesOnce() throws Exception {
        String instance = "{\"type\":\"GeometryInstance\",\"template\":%d,\"boundaries\":[%d],\"transformationMatrix\":[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]}";
        // The three instances use templates 1, 1 and 0 in that order, so template 1 is shared by
        // two instances.
        String json = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{\"g\":{\"type\":\"GenericCityObject\",\"geometry\":["
                + String.format(instance, 1, 0) + "," + String.format(instance, 1, 1) + "," + String.format(instance, 0, 2) + "]}},"
                + "\"geometry-templates\":{\"templates\":[{\"type\":\"MultiPoint\",\"lod\":1,\"boundaries\":[0]},{\"type\":\"MultiPoint\",\"lod\":2,\"boundaries\":[1]}],"
                + "\"vertices-templates\":[[0,0,0],[1,1,1]]},\"vertices\":[[0,0,0],[5,0,0],[9,0,0]]}";
        File sem = new File(tmp.getRoot(), "i.sem");
        SEM.fromCityJSON(GSON.fromJson(json, CityJSON.class), new HashMap<>()).writeToFile(sem.getPath());
        CityJSON c = new SEMReader(sem.getPath()).next();
        List<Integer> templates = new ArrayList<>();
        c.getCityObject("g").getGeometry().forEach(g -> templates.add(((GeometryInstanceType) g).getTemplate()));
        // The reader renumbers templates by first use: source template 1 becomes 0 and template 0
        // becomes 1, and the shared one is loaded once.
        assertEquals(Arrays.asList(0, 0, 1), templates);
        assertEquals(2, c.getGeometryTemplates().getTemplates().size());
        // Template 1 in the result is source template 0, the one at LOD 1.
        assertEquals(1, c.getGeometryTemplates().getTemplates().get(1).getLod().intValue());
    }

    /** A with quantized vertices behind a transform, and no appearance and no templates. */
    static final String QUANTIZED = "{\"type\":\"CityJSON\",\"version\":\"1.0\",\"CityObjects\":{"
            + "\"A\":{\"type\":\"Building\",\"geometry\":[{\"type\":\"MultiSurface\",\"lod\":2,\"boundaries\":[[[0,1,2,3]]]}]}},"
            + "\"transform\":{\"scale\":[0.01,0.01,0.01],\"translate\":[500000,3000000,10]},"
            + "\"vertices\":[[0,0,0],[1000,0,0],[1000,1000,0],[0,1000,0]]}";

    /**
     * Stored (1000,1000,0) times 0.01 plus the translate gives (10 + 500000, 10 + 3000000, 0 +
     * 10).
     */
    static final List<Double> FAR_CORNER = Arrays.asList(500010d, 3000010d, 10d);

    static SEM quantized() {
        // Builds an SEM only in memory, never written to a file; each call makes a fresh one.
        return SEM.fromCityJSON(GSON.fromJson(QUANTIZED, CityJSON.class), new HashMap<>());
    }

    @Test
    public void entityByIdHasRealCoordinates() throws Exception {
        CityJSON a = quantized().getEntityById("A");
        assertEquals(FAR_CORNER, a.getVertices().get(2));
        // The coordinates are real, so the entity carries no transform.
        assertNull(a.getTransform());
    }

    @Test
    public void semFileToCityjsonFolderHasRealCoordinates() throws Exception {
        File json = new File(tmp.getRoot(), "q.json");
        Files.write(json.toPath(), QUANTIZED.getBytes());
        File sem = new File(tmp.getRoot(), "q.sem");
        SEM.fromCityJSON(json.getPath()).writeToFile(sem.getPath());
        File out = tmp.newFolder("q");
        // Writes one .json into out, named after the name stored in the file's metadata, here q.
        new SEMToCityjson().transformToCityJosn(sem, out);
        CityJSON c = readCityjson(new File(out, "q.json"));
        assertEquals(FAR_CORNER, c.getVertices().get(2));
        assertNull(c.getTransform());
        // a stored name with a folder part still writes into the output folder
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + sem.getAbsolutePath())) {
            // Edits the stored metadata JSON text so its name becomes ../up.
            db.createStatement().executeUpdate("UPDATE METADATA SET METADATA = replace(METADATA, '\"name\":\"q\"', '\"name\":\"../up\"')");
        }
        new SEMToCityjson().transformToCityJosn(sem, out);
        // The output is named up.json, without the ../ part.
        assertTrue(new File(out, "up.json").isFile());
    }

    @Test
    public void semNotYetWrittenWithoutTexturesOrTemplatesExports() throws Exception {
        File out = new File(tmp.getRoot(), "w/out.json");
        // Exports an unwritten SEM that has no textures or templates, first to a file, then in
        // memory.
        quantized().writeToCityJSON(out.getPath());
        assertEquals(FAR_CORNER, readCityjson(out).getVertices().get(2));
        assertEquals(FAR_CORNER, quantized().toCityJSON().getVertices().get(2));
    }

    static List<String> sorted(List<String> ids) {
        List<String> res = new ArrayList<>(ids);
        // A null comparator sorts by natural String order, and sorting the copy leaves the
        // caller's list untouched.
        res.sort(null);
        return res;
    }
}
