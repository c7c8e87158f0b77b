/*
 * Builds a small feature collection in memory and checks that it converts to CityJSON, once
 * through a SEM file and once directly in memory. The collection holds one geometry template with
 * a textured LOD 2 read from box.obj and an LOD 1 mesh from its "walls" group, and that template
 * is placed three times. collection() is the shared fixture, and assertFeatures holds the checks
 * both round trips must pass: city objects, reference points, transformation matrices and template
 * count. Two more tests build features from two OBJ files of one cube shifted by 10 and check that
 * they share a template, and check that a non-EPSG CRS is refused.
 */
package cn.gartatra.sem.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.utils.CityJSONModel;
import cn.gartatra.sem.SEM;
import cn.gartatra.sem.model.Exception.SEMModelException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeatureCollectionTest {

    /**
     * The CityJSON adapter factory is needed so Gson can parse the written JSON into citygml4j's
     * CityJSON types.
     */
    static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    static final File BOX = new File(FeatureCollectionTest.class.getResource("/obj/box.obj").getFile());
    /**
     * A row-major 4x4 identity is the matrix expected for an instance placed by reference point
     * alone.
     */
    static final List<Double> IDENTITY = Arrays.asList(1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 1d);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One template with a textured LOD 2 from box.obj and a LOD 1 mesh; three instances. */
    static FeatureCollection collection() throws Exception {
        FeatureCollection fc = new FeatureCollection("EPSG:4549");
        GeometryFactory gf = fc.createGeometryFactory();
        GeometryTemplates templates = new GeometryTemplates();
        templates.addLodTemplates(2, BOX);
        templates.addLodTemplates(1, ObjUtils.readTriFromObjFile(BOX).get("walls"));
        Integer id = gf.addTemplates(templates);
        GeometryInstance moved = gf.createGeometryInstance(id, new Matrix4d().translate(1, 2, 3), new Vector3d(100, 200, 0));
        // LOD 1 gets its own matrix, and assertFeatures expects it to replace the translation
        // rather than compose with it. LOD 2 then has m[0]=1 and m[7]=2, the y of the translation;
        // LOD 1 has m[0]=3 and m[7]=0.
        moved.setLodMatrix4d(1, new Matrix4d().scale(3));
        AbstractFeature feature = FeatureFactory.createAbstractFeature("f1", "genericcityobject");
        feature.addGeometries(moved);
        // assertFeatures expects m[1]=-2 and m[4]=2 for this instance, which is a quarter turn
        // scaled by 2: row 0 starts (0,-2) and row 1 starts (2,0).
        feature.addGeometries(gf.createGeometryInstance(id, Math.PI / 2, 2.0, new Vector3d(300, 200, 0)));
        feature.getAttr().put("height", 12.5);
        fc.addFeature(feature);
        // The id is null, but assertFeatures calls getGmlId().equals on every city object, so the
        // written object must still carry an id.
        AbstractFeature unnamed = FeatureFactory.createAbstractFeature(null, "genericcityobject");
        // With only a reference point given, this instance's matrix must come out as IDENTITY.
        unnamed.addGeometries(gf.createGeometryInstance(id, new Vector3d(5, 5, 5)));
        fc.addFeature(unnamed);
        return fc;
    }

    /**
     * The cast fails if a city object holds any geometry other than an instance, so the helper
     * also checks that only instances were written.
     */
    static List<GeometryInstanceType> instances(AbstractCityObjectType act) {
        List<GeometryInstanceType> res = new ArrayList<>();
        for (AbstractGeometryType agt : act.getGeometry()) {
            res.add((GeometryInstanceType) agt);
        }
        return res;
    }

    /**
     * The LOD is read from the template that the instance points at, because each LOD is written
     * as a template of its own.
     */
    static Number lodOf(CityJSON c, GeometryInstanceType git) {
        return ((AbstractGeometryObjectType) c.getGeometryTemplates().getTemplates().get(git.getTemplate())).getLod();
    }

    /** f1 holds two instances at two LODs each, placed and transformed as built. */
    static void assertFeatures(CityJSON c) {
        assertEquals(2, c.getCityObjects().size());
        AbstractCityObjectType f1 = c.getCityObject("f1");
        assertEquals(12.5, f1.getAttributes().getExtensionAttributes().get("height"));
        List<GeometryInstanceType> gits = instances(f1);
        // Two instances times two LODs gives four entries.
        assertEquals(4, gits.size());
        for (GeometryInstanceType git : gits) {
            List<Double> rp = c.getVertices().get(git.getReferencePoint());
            List<Double> m = git.getTransformationMatrix();
            // The two placements are told apart by their reference point, since the list order is
            // not asserted.
            if (rp.equals(Arrays.asList(100d, 200d, 0d))) {
                assertEquals(lodOf(c, git).intValue() == 1 ? 3d : 1d, m.get(0), 1e-9);
                assertEquals(lodOf(c, git).intValue() == 1 ? 0d : 2d, m.get(7), 1e-9);
            } else {
                assertEquals(Arrays.asList(300d, 200d, 0d), rp);
                assertEquals(-2d, m.get(1), 1e-9);
                assertEquals(2d, m.get(4), 1e-9);
            }
        }
        for (AbstractCityObjectType act : c.getCityObjects()) {
            if (!act.getGmlId().equals("f1")) {
                assertEquals(IDENTITY, instances(act).get(0).getTransformationMatrix());
            }
        }
        // One template per LOD, shared by all three instances.
        assertEquals(2, c.getGeometryTemplates().getTemplates().size());
    }

    @Test
    public void featuresToSemAndBack() throws Exception {
        File sem = new File(tmp.getRoot(), "x.sem");
        collection().writeToSEMFile(sem);
        File out = new File(tmp.getRoot(), "o/out.json");
        new SEM(sem.getPath()).writeToCityJSON(out.getPath());
        CityJSON c;
        try (Reader reader = new FileReader(out)) {
            c = GSON.fromJson(reader, CityJSON.class);
        }
        assertFeatures(c);
        // The texture must be copied byte for byte to the image path, which is resolved against
        // the folder of the written JSON.
        assertArrayEquals(Files.readAllBytes(new File(BOX.getParentFile(), "tex.png").toPath()),
                Files.readAllBytes(new File(out.getParentFile(), c.getAppearance().getTextures().get(0).getImage()).toPath()));
    }

    @Test
    public void featuresToCityjsonInMemory() throws Exception {
        CityJSONModel model = collection().convertToCityJSONModel();
        CityJSON c = model.getCityJSON();
        assertFeatures(c);
        // template vertices stay apart from the reference points
        assertTrue(c.getGeometryTemplates().getTemplatesVertices().contains(Arrays.asList(1d, 1d, 1d)));
        assertNotEquals(c.getVertices(), c.getGeometryTemplates().getTemplatesVertices());
        // In memory, textures are kept in the model's image map under the name the appearance
        // refers to, instead of as files.
        assertTrue(model.getImageMap().containsKey(c.getAppearance().getTextures().get(0).getImage()));
    }

    @Test
    public void objFilesShareOneTemplateAtTheOffset() throws Exception {
        // A unit cube with eight vertices and six quad faces.
        String cube = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
                + "f 1 4 3 2\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n";
        File a = tmp.newFile("a.obj");
        File b = tmp.newFile("b.obj");
        Files.write(a.toPath(), ("g a\n" + cube).getBytes());
        // Only the leading x of each vertex is rewritten, so b is the same cube moved 10 along x.
        Files.write(b.toPath(), ("g b\n" + cube.replace("v 0 ", "v 10 ").replace("v 1 ", "v 11 ")).getBytes());
        FeatureCollection fc = FeatureCollection.createFeatureCollectionFromObjFiles(Arrays.asList(a, b), 4549, 1000, 2000, 10, "genericcityobject");
        File sem = new File(tmp.getRoot(), "objs.sem");
        fc.writeToSEMFile(sem);
        CityJSON c = new SEM(sem.getPath()).toCityJSON();
        // Both files have the same shape, so a single template is expected.
        assertEquals(1, c.getGeometryTemplates().getTemplates().size());
        List<Double> rpA = c.getVertices().get(instances(c.getCityObject("a")).get(0).getReferencePoint());
        List<Double> rpB = c.getVertices().get(instances(c.getCityObject("b")).get(0).getReferencePoint());
        assertEquals(10d, rpB.get(0) - rpA.get(0), 1e-9);
        // 2000.5 is the 2000 passed to the factory plus 0.5, the middle of the cube's y range from
        // 0 to 1.
        assertEquals(2000.5, rpA.get(1), 1e-9);
    }

    @Test(expected = SEMModelException.class)
    public void crsOtherThanEpsgIsRefused() throws Exception {
        new FeatureCollection("CRS:84");
    }
}
