/*
 * Checks the conversion into CityJSON of a point shapefile whose records name OBJ models. The
 * converter reads records through ShpUtils.readShp, resolves the model named in each record's OBJ
 * field (a single file, or a folder of parts), moves it by the given point and keeps the record's
 * fields as attributes. The File variant also writes the result and its texture images. One of the
 * fixture's three records names a model that does not exist, and the tests expect only two
 * objects.
 */
package cn.gartatra.cityjson.obj;

import static cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh.readCityjson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.feature.BuildingPartType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * shp/houses.shp: three PointZ records naming house.obj (textured, one group), the folder parts
 * (a wall and a RoofSurface part) and missing.obj; text fields in GBK.
 */
public class ObjShp2CityJSONTest {

    /**
     * Resolved from the class path; the sibling files in the same folder (table, index, models,
     * texture) are copied by name in childFolderRecordsTakeTheFolderKind.
     */
    static final File SHP = new File(ObjShp2CityJSONTest.class.getResource("/shp/houses.shp").getFile());
    /**
     * Decodes the table's text fields; ISO-8859-1 is used further down to show that a wrong
     * charset changes the text.
     */
    static final Charset GBK = Charset.forName("GBK");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordsToCityjson() throws Exception {
        // With GMLID as the id field, the objects are keyed house1 and house2; the point (100,
        // 200, 0) offsets every vertex, as the loop below checks.
        CityJSON c = ObjShp2CityJSON.ShpObjtoCityJSON(SHP, GBK, "OBJ", 2, "Building", "HEIGHT", "GMLID", "TYPE",
                new Point3d(100, 200, 0), 4549, false);
        assertEquals(2, c.getCityObjects().size());
        Map<String, Object> attr = c.getCityObject("house1").getAttributes().getExtensionAttributes();
        // Field values keep their kinds: the decimal as a Double, the integer as an Integer, the
        // date as a formatted string and the GBK text decoded.
        assertEquals(12.25, attr.get("HEIGHT"));
        assertEquals(3, attr.get("FLOORS"));
        assertEquals("2020-05-01 00:00:00", attr.get("BUILT"));
        assertEquals("北京", attr.get("NOTE"));
        // The textured house.obj keeps its texture in the geometry.
        assertTrue(((MultiSurfaceType) c.getCityObject("house1").getGeometry().get(0)).isSetTexture());
        // the folder's parts make one object, the roof part tagged, all moved by the point
        MultiSurfaceType parts = (MultiSurfaceType) c.getCityObject("house2").getGeometry().get(0);
        assertEquals(2, parts.getSurfaces().size());
        assertEquals("RoofSurface", parts.getSemantics().getSurfaces().get(0).getType());
        // The models fit in a unit square, so after the (100, 200) offset every x lies in 100..101
        // and every y in 200..201.
        for (List<Double> v : c.getVertices()) {
            assertTrue(v.get(0) >= 100 && v.get(0) <= 101 && v.get(1) >= 200 && v.get(1) <= 201);
        }
    }

    @Test
    public void recordsToCityjsonFileWithIdsFromFileNames() throws Exception {
        File out = new File(tmp.getRoot(), "out/out.json");
        // With no id field and the flag set to true, the ids come from the model names (house,
        // parts); the out folder does not exist yet, so the call has to create it.
        ObjShp2CityJSON.ShpObjtoCityJSONFile(SHP, GBK, "OBJ", 2, "Building", "HEIGHT", null, "TYPE", null, 4549, true, out);
        CityJSON c = readCityjson(out);
        assertTrue(c.hasCityObject("house") && c.hasCityObject("parts"));
        // Here the record's fields are nested in a map under SE_lod2, which holds the GMLID value
        // house1.
        Map<?, ?> lod2 = (Map<?, ?>) c.getCityObject("house").getAttributes().getExtensionAttributes().get("SE_lod2");
        assertEquals("house1", lod2.get("GMLID"));
        // Texture image paths are relative to the output file's folder, and the image must exist
        // there.
        assertTrue(new File(out.getParentFile(), c.getAppearance().getTextures().get(0).getImage()).isFile());
    }

    @Test
    public void childFolderRecordsTakeTheFolderKind() throws Exception {
        // the record "parts" names a folder whose BuildingPart folder has its own records
        File top = tmp.newFolder("top");
        // top holds only the shapefile trio, while top/parts/BuildingPart holds the trio plus the
        // models, so the record naming parts leads to a folder whose BuildingPart subfolder
        // carries its own records.
        File part = new File(top, "parts/BuildingPart");
        part.mkdirs();
        for (String name : new String[]{"houses.shp", "houses.dbf", "houses.shx", "house.obj", "box.mtl", "tex.png"}) {
            Files.copy(new File(SHP.getParentFile(), name).toPath(), new File(part, name).toPath());
            if (name.startsWith("houses")) {
                Files.copy(new File(SHP.getParentFile(), name).toPath(), new File(top, name).toPath());
            }
        }
        CityJSON c = ObjShp2CityJSON.ShpObjtoCityJSON(new File(top, "houses.shp"), GBK, "OBJ", 2, "Building", "HEIGHT", "GMLID", "TYPE", null, 4549, false);
        // The subfolder's name sets the child object's type, and the object of the record that
        // names the folder lists the child among its children.
        assertTrue(c.getCityObject("house1") instanceof BuildingPartType);
        assertTrue(c.getCityObject("house2").getChildren().contains("house1"));
    }

    @Test
    public void fieldTypesAndCharset() throws Exception {
        File dbf = new File(SHP.getPath().replace(".shp", ".dbf"));
        // readShp takes the table path explicitly; here it is the .shp path with its extension
        // swapped.
        List<ShpInfo> records = ShpUtils.readShp(SHP, dbf, GBK);
        assertEquals(3, records.size());
        Map<String, Object> second = records.get(1).getProperty();
        assertEquals(Double.class, second.get("HEIGHT").getClass());
        assertEquals(Integer.class, second.get("FLOORS").getClass());
        assertEquals("2021-12-31 00:00:00", second.get("BUILT"));
        assertEquals("parts", second.get("OBJ"));
        // Decoding the GBK field as ISO-8859-1 gives different text, which proves that the charset
        // argument is actually used.
        assertNotEquals("北京", ShpUtils.readShp(SHP, dbf, StandardCharsets.ISO_8859_1).get(0).getProperty().get("NOTE"));
        // without a table the records come with no fields
        assertTrue(ShpUtils.readShp(SHP, new File(tmp.getRoot(), "none.dbf"), GBK).get(0).getProperty().isEmpty());
    }
}
