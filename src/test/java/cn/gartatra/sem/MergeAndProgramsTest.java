/*
 * Runs the .sem pipeline end to end through temporary files. CityJSON resources become .sem files,
 * which are merged, extended with more CityJSON, exported back to CityJSON and driven through the
 * command-line entry points TestSEM, SEMTest and SEMTest0. Row counts from SEMFilesTest.count show
 * what the merged database stores once. Exports read back with readCityjson check remapped
 * material, texture, UV and template indices and real coordinates. A test must call sems before
 * using the in folder, since sems creates it.
 */
package cn.gartatra.sem;

import static cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh.readCityjson;
import static cn.gartatra.sem.SEMFilesTest.count;
import static cn.gartatra.sem.SEMFilesTest.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 8 to 10: sem/city.json (materials, texture, template) and merge/other.json (the same red
 * material and image, a blue one, another template) as two .sem files, one in a sub-folder.
 */
public class MergeAndProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Input folder made by sems; the tool tests pass it as the folder to merge.
     */
    File in;

    /**
     * Writes two .sem files from resources, in/a.sem and in/sub/b.sem; sub is not created
     * beforehand, so writing b depends on writeToFile making parent folders.
     */
    File[] sems() throws Exception {
        in = tmp.newFolder("in");
        File a = new File(in, "a.sem");
        File b = new File(in, "sub/b.sem");
        SEM.fromCityJSON(resource("sem/city.json").getPath()).writeToFile(a.getPath());
        SEM.fromCityJSON(resource("merge/other.json").getPath()).writeToFile(b.getPath());
        return new File[] {a, b};
    }

    /** A .sem written from one city object "id" on the given vertices, with an optional transform. */
    File sem(String name, String id, String transform, String vertices, String template) throws Exception {
        File json = new File(tmp.getRoot(), name + ".json");
        // The JSON is built by concatenation, so transform must be empty or end with a comma, and
        // template is the JSON of the single city object.
        Files.write(json.toPath(), ("{\"type\": \"CityJSON\", \"version\": \"1.0\"," + transform
                + "\"CityObjects\": {\"" + id + "\": " + template + "}, \"vertices\": " + vertices + "}").getBytes("UTF-8"));
        File sem = new File(tmp.getRoot(), name + ".sem");
        SEM.fromCityJSON(json.getPath()).writeToFile(sem.getPath());
        return sem;
    }

    /**
     * A Building with one LOD 2 surface whose ring uses vertices 0, 1 and 2.
     */
    static final String TRIANGLE = "{\"type\": \"Building\", \"geometry\": [{\"type\": \"MultiSurface\", \"lod\": 2, \"boundaries\": [[[0, 1, 2]]]}]}";

    /** c keeps red then blue, its texture and UVs, and f its own MultiPoint template. */
    static void assertOwnAppearanceAndTemplate(CityJSON c) {
        MultiSurfaceType ms = (MultiSurfaceType) c.getCityObject("c").getGeometry().get(0);
        SurfaceCollectionMaterialObject mat = ms.getMaterial().iterator().next();
        assertEquals("red", c.getAppearance().getMaterials().get(mat.getValues().get(0)).getName());
        assertEquals("blue", c.getAppearance().getMaterials().get(mat.getValues().get(1)).getName());
        // Per CityJSON, element 0 of a texture ring is the texture and 1 to 3 are UV indices, so
        // get(1) and get(3) are the UVs of the first and third ring vertices.
        List<Integer> ring = ms.getTexture().iterator().next().getValues().get(0).get(0);
        assertEquals(Arrays.asList(1d, 1d), c.getAppearance().getTextureVertices().get(ring.get(1)));
        assertEquals(Arrays.asList(0.5, 0.5), c.getAppearance().getTextureVertices().get(ring.get(3)));
        GeometryInstanceType git = (GeometryInstanceType) c.getCityObject("f").getGeometry().get(0);
        assertTrue(c.getGeometryTemplates().getTemplates().get(git.getTemplate()) instanceof MultiPointType);
        // b2's template is a MultiSurface and f's a MultiPoint, so the two files' templates must
        // stay distinct after merging.
        GeometryInstanceType b2 = (GeometryInstanceType) c.getCityObject("b2").getGeometry().get(0);
        assertTrue(c.getGeometryTemplates().getTemplates().get(b2.getTemplate()) instanceof MultiSurfaceType);
    }

    @Test
    public void mergeKeepsSharedPartsOnceAndRemapsIndices() throws Exception {
        File[] sems = sems();
        List<SEM> inputs = Arrays.asList(new SEM(sems[0].getPath()), new SEM(sems[1].getPath()));
        File merged = new File(tmp.getRoot(), "merged.sem");
        SEM.mergeSEM(inputs).writeToFile(merged.getPath());
        // Two entities come from each file; red, the shared image and the texture are stored once,
        // while blue and the second template are added.
        assertEquals(4, count(merged, "ENTITY"));
        assertEquals(2, count(merged, "MATERIAL"));
        assertEquals(1, count(merged, "IMAGE"));
        assertEquals(1, count(merged, "TEXTURE"));
        assertEquals(2, count(merged, "TEMPLATE"));
        // city.json alone stores four texture vertices, so the merge adds just one more.
        assertEquals(5, count(merged, "TEXTUREVERTICE"));
        File out = new File(tmp.getRoot(), "m/out.json");
        // Reopening the merged file before exporting checks the stored indices, not only the
        // in-memory merge.
        new SEM(merged.getPath()).writeToCityJSON(out.getPath());
        assertOwnAppearanceAndTemplate(readCityjson(out));
        // addSEM over the same inputs also yields four entities.
        assertEquals(4, SEM.addSEM(inputs).getEntitiesSize().intValue());
    }

    @Test
    public void mergedObjectsKeepTheirOwnTransformOnExport() throws Exception {
        File a = sems()[0];
        // Stored (1000,0,0) at scale 0.01 plus translate (1000,2000,5) gives (1010,2000,5), the
        // value vertex 1 of t's ring must have after export.
        File moved = sem("moved", "t", "\"transform\": {\"scale\": [0.01, 0.01, 0.01], \"translate\": [1000, 2000, 5]},",
                "[[0, 0, 0], [1000, 0, 0], [0, 1000, 0]]", TRIANGLE);
        File merged = new File(tmp.getRoot(), "merged.sem");
        SEM.mergeSEM(Arrays.asList(new SEM(a.getPath()), new SEM(moved.getPath()))).writeToFile(merged.getPath());
        File out = new File(tmp.getRoot(), "m/out.json");
        new SEM(merged.getPath()).writeToCityJSON(out.getPath());
        CityJSON c = readCityjson(out);
        List<Integer> ring = ((MultiSurfaceType) c.getCityObject("t").getGeometry().get(0)).getSurfaces().get(0).get(0);
        assertEquals(Arrays.asList(1010d, 2000d, 5d), c.getVertices().get(ring.get(1)));
        ring = ((MultiSurfaceType) c.getCityObject("b1").getGeometry().get(0)).getSurfaces().get(0).get(0);
        // b1 from city.json keeps its own coordinates, untouched by moved's transform.
        assertEquals(Arrays.asList(10d, 0d, 0d), c.getVertices().get(ring.get(1)));
    }

    @Test
    public void mergeOfARepeatedIdKeepsTheExistingGeometry() throws Exception {
        File a = sems()[0];
        // Reuses id b1 with a triangle at x from 100 to 110 and no transform.
        File dup = sem("dup", "b1", "", "[[100, 100, 100], [110, 100, 100], [110, 110, 100]]", TRIANGLE);
        CityJSON c = SEM.mergeSEM(Arrays.asList(new SEM(a.getPath()), new SEM(dup.getPath()))).toCityJSON();
        List<AbstractGeometryType> geometries = c.getCityObject("b1").getGeometry();
        // b1 ends with three geometries: its two from city.json, then dup's appended.
        assertEquals(3, geometries.size());
        for (AbstractGeometryType g : geometries) {
            List<Integer> ring = ((MultiSurfaceType) g).getSurfaces().get(0).get(0);
            // Only dup's ring has three vertices, and its vertex 1 sits at x 110; vertex 1 of b1's
            // own rings sits at x 10.
            double x = ring.size() == 3 ? 110 : 10;
            assertEquals(x, c.getVertices().get(ring.get(1)).get(0), 0);
        }
    }

    @Test
    public void addCityjsonFileToOpenedSem() throws Exception {
        File a = sems()[0];
        // Adds other.json to a.sem in place, so the counts are then read from a itself.
        new SEM(a.getPath()).addCityjson(resource("merge/other.json"));
        assertEquals(4, count(a, "ENTITY"));
        assertEquals(2, count(a, "TEMPLATE"));
        // Here the IMAGE table ends with two rows, unlike the single row after mergeSEM.
        assertEquals(2, count(a, "IMAGE"));
        assertOwnAppearanceAndTemplate(new SEM(a.getPath()).toCityJSON());
    }

    @Test
    public void addCityjsonInMemoryToOpenedSem() throws Exception {
        File a = sems()[0];
        Map<String, byte[]> images = new HashMap<>();
        // The image is supplied as bytes keyed by its relative path, since an in-memory document
        // has no folder to read it from.
        images.put("appearance/tex.png", Files.readAllBytes(resource("merge/appearance/tex.png").toPath()));
        new SEM(a.getPath()).addCityjson(readCityjson(resource("merge/other.json")), images);
        assertEquals(4, count(a, "ENTITY"));
        // Adding in memory leaves three MATERIAL rows.
        assertEquals(3, count(a, "MATERIAL"));
        assertOwnAppearanceAndTemplate(new SEM(a.getPath()).toCityJSON());
    }

    @Test
    public void semToolMergesAFolderToSemOrCityjson() throws Exception {
        sems();
        File sem = new File(tmp.getRoot(), "out/all.sem");
        // Long options: every .sem under the folder, the sub-folder included, goes into one .sem,
        // hence four entities.
        TestSEM.main(new String[] {"--fileDir=" + in, "--outPath=" + sem});
        assertEquals(4, count(sem, "ENTITY"));
        File json = new File(tmp.getRoot(), "j/all.json");
        // Short options with a .json output export the merged result as CityJSON.
        TestSEM.main(new String[] {"-i=" + in, "-o=" + json});
        assertEquals(4, readCityjson(json).getCityObjects().size());
        // Images are copied into an appearances folder beside the output JSON.
        assertTrue(new File(json.getParentFile(), "appearances/tex.png").isFile());
    }

    @Test
    public void semToolPrintsUsageForAnArgumentWithoutValue() throws Exception {
        sems();
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // The first call passes an option with an empty value, and the second omits the output
            // option entirely.
            TestSEM.main(new String[] {"-i=" + in, "-o="});
            TestSEM.main(new String[] {"-i=" + in});
        } finally {
            System.setOut(old);
        }
        // once for the empty value, once for the missing output path
        assertEquals(3, buffer.toString("UTF-8").split("Usage:sem").length);
        // Only the in folder exists in the temporary root, so neither call wrote any output.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void batchExportersWriteNumberedFiles() throws Exception {
        File a = sems()[0];
        File out1 = new File(tmp.newFolder("t1"), "out.json");
        // SEMTest takes a .sem and an output path and writes numbered files beside that path;
        // out1.json must hold two city objects.
        SEMTest.main(new String[] {a.getPath(), out1.getPath()});
        CityJSON c = readCityjson(new File(out1.getParentFile(), "out1.json"));
        assertEquals(2, c.getCityObjects().size());
        assertTrue(c.getVertices().contains(Arrays.asList(21d, 20d, 0d)));
        File out0 = new File(tmp.newFolder("t0"), "out.json");
        SEMTest0.main(new String[] {a.getPath(), out0.getPath()});
        assertEquals(2, readCityjson(new File(out0.getParentFile(), "out1.json")).getCityObjects().size());
    }

    @Test
    public void semTest0PlacesAnInstanceAtItsReferencePoint() throws Exception {
        // Stored (50000,60000,0) at scale 0.001 plus the translate gives (500050,3000060,10). The
        // matrix's translation column (1,2,3) then moves the template's origin vertex to
        // (500051,3000062,13).
        File tree = sem("tree", "tree", "\"transform\": {\"scale\": [0.001, 0.001, 0.001], \"translate\": [500000, 3000000, 10]},"
                + "\"geometry-templates\": {\"templates\": [{\"type\": \"MultiPoint\", \"lod\": 1, \"boundaries\": [0]}], \"vertices-templates\": [[0, 0, 0]]},",
                "[[50000, 60000, 0]]", "{\"type\": \"GenericCityObject\", \"geometry\": [{\"type\": \"GeometryInstance\", \"template\": 0, \"boundaries\": [0],"
                + "\"transformationMatrix\": [1,0,0,1, 0,1,0,2, 0,0,1,3, 0,0,0,1]}]}");
        File out = new File(tmp.newFolder("t0"), "out.json");
        SEMTest0.main(new String[] {tree.getPath(), out.getPath()});
        // out0.json holds only that placed vertex.
        assertEquals(Arrays.asList(Arrays.asList(500051d, 3000062d, 13d)), readCityjson(new File(out.getParentFile(), "out0.json")).getVertices());
    }
}
