/*
 * Builds one KMZ archive in a single pass. The meshes for the chosen object and LOD are produced
 * first. Each mesh with vertices then becomes its own COLLADA entry under models/, its textures go
 * under images/ once per archive, and a Placemark linking to the entry is appended to a KML
 * buffer. That buffer becomes doc.kml only after the loop. The written set is the only state
 * shared across meshes; the private helpers keep no state and are called from that loop.
 */
package cn.gartatra.cityjson.dae;

import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh;
import cn.gartatra.cityjson.utils.CityJSONModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.citygml4j.cityjson.CityJSON;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * CityJSON 转 KMZ：每个城市对象一个三角网（由CityJsonToTriangleMesh按gmlId和lod筛选），写成一个COLLADA模型，
 * doc.kml 中每个模型一个Placemark。模型顶点相对于三角网包围盒最小角点（原点）写出，原点由元数据的EPSG坐标系
 * 转为WGS84经纬度；没有坐标系时原点坐标原样写出。
 */
public class CityjsonToKMZ {

    public static void cityjsonFileToKMZ(String cityjsonPath, String kmzPath, String gmlId, Number lod) throws IOException {
        CityJSONModel model = CityJsonToTriangleMesh.readCityjsonAndImage(new File(cityjsonPath));
        cityjsonToKMZ(model.getCityJSON(), model.getImageMap(), kmzPath, gmlId, lod);
    }

    /**
     * The images map is used only by the mesh conversion; the texture bytes stored in the archive
     * are read back from each mesh's materials.
     */
    public static void cityjsonToKMZ(CityJSON cityJSON, Map<String, byte[]> images, String kmzPath, String gmlId, Number lod) throws IOException {
        Map<String, TriangleMesh> meshes = CityJsonToTriangleMesh.cityJsonToTriangleMesh(cityJSON, images, gmlId, lod);
        CoordinateTransform toWgs84 = null;
        if (cityJSON.getMetadata() != null && cityJSON.getMetadata().getReferenceSystem() != null) {
            String rs = cityJSON.getMetadata().getReferenceSystem();
            CRSFactory crsFactory = new CRSFactory();
            // Only the text after the last colon is kept, so "urn:ogc:def:crs:EPSG::7415",
            // "EPSG:7415" and a bare "7415" (lastIndexOf gives -1) all become "EPSG:7415". The
            // target is geographic WGS84, for which proj4j puts longitude in x and latitude in y.
            toWgs84 = new CoordinateTransformFactory().createTransform(
                    crsFactory.createFromName("EPSG:" + rs.substring(rs.lastIndexOf(':') + 1)),
                    crsFactory.createFromName("EPSG:4326"));
        }
        File kmz = new File(kmzPath);
        // getAbsoluteFile gives a bare name such as "out.kmz" a parent folder in the working
        // directory; creating missing parents keeps FileOutputStream from failing.
        if (kmz.getAbsoluteFile().getParentFile() != null) {
            kmz.getAbsoluteFile().getParentFile().mkdirs();
        }
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        // Image names already stored, shared by all meshes, so a texture used by several objects
        // is stored once; a second zip entry with the same name would make putNextEntry throw a
        // ZipException.
        Set<String> written = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            for (Map.Entry<String, TriangleMesh> entry : meshes.entrySet()) {
                TriangleMesh mesh = entry.getValue();
                if (mesh == null || mesh.getVertices().isEmpty()) {
                    continue;
                }
                // The minimum corner is both the origin subtracted in toCollada and the KML
                // location, so every vertex sits at a non-negative offset from the placed point.
                Vector3d origin = mesh.getMinBound();
                ProjCoordinate place = new ProjCoordinate(origin.x, origin.y);
                if (toWgs84 != null) {
                    toWgs84.transform(new ProjCoordinate(origin.x, origin.y), place);
                }
                String modelPath = "models/" + fileName(entry.getKey()) + ".dae";
                // One map decides both which textures the model references and which bytes are
                // stored, so no effect points at an image this loop never writes.
                Map<String, byte[]> meshImages = images(mesh);
                put(zip, modelPath, toCollada(mesh, origin, meshImages).getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String, byte[]> image : meshImages.entrySet()) {
                    // The null check comes before add, so a name without bytes here is not
                    // recorded and a later mesh carrying bytes for it can still store them.
                    if (image.getValue() != null && written.add(image.getKey())) {
                        put(zip, "images/" + image.getKey(), image.getValue());
                    }
                }
                // Only x and y pass through the transform; the altitude is origin.z unchanged, in
                // absolute mode.
                kml.append("<Placemark><name>").append(xml(entry.getKey())).append("</name><Model>")
                        .append("<altitudeMode>absolute</altitudeMode><Location>")
                        .append("<longitude>").append(place.x).append("</longitude>")
                        .append("<latitude>").append(place.y).append("</latitude>")
                        .append("<altitude>").append(origin.z).append("</altitude></Location>")
                        .append("<Link><href>").append(xml(modelPath)).append("</href></Link></Model></Placemark>\n");
            }
            kml.append("</Document>\n</kml>\n");
            // doc.kml is complete only once every Placemark is appended, so it is the last entry,
            // put before try-with-resources closes the zip.
            put(zip, "doc.kml", kml.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Image file name (as written under images/) to its bytes, for each textured material of the mesh. */
    private static Map<String, byte[]> images(TriangleMesh mesh) {
        // Keys are file names without folders, e.g. "tex/roof.png" gives "roof.png"; two materials
        // whose maps share a file name keep the bytes of the one met last.
        Map<String, byte[]> res = new LinkedHashMap<>();
        if (mesh.getMaterials() != null) {
            for (Material material : mesh.getMaterials().values()) {
                if (material != null && material.albedo != null && material.albedo.map != null) {
                    res.put(new File(material.albedo.map).getName(), material.albedo.bytes);
                }
            }
        }
        return res;
    }

    /**
     * Triangles are grouped by material id, and the group number m names every per-group element:
     * group 0 gives fx0, mat0, img0, surf0, samp0 and binding symbol m0. All references between
     * effects, materials and triangle lists therefore agree by construction.
     */
    private static String toCollada(TriangleMesh mesh, Vector3d origin, Map<String, byte[]> images) {
        List<Vector3d> vertices = mesh.getVertices();
        List<Vector3i> triangles = mesh.getTriangles();
        List<Vector2d> uvs = mesh.hasTriangleUvs() ? mesh.getTriangleUvs() : null;
        List<String> materialIds = mesh.hasTriangleMaterialIds() ? mesh.getTriangleMaterialIds() : null;
        // triangles grouped by material id, in order of first use
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int t = 0; t < triangles.size(); t++) {
            // A missing id list or a null id puts the triangle under the empty-string key, looked
            // up in the materials like any other id; ids [a, null, b, a] give groups a:[0,3],
            // "":[1], b:[2].
            String id = materialIds == null || materialIds.get(t) == null ? "" : materialIds.get(t);
            groups.computeIfAbsent(id, k -> new ArrayList<>()).add(t);
        }
        StringBuilder imagesXml = new StringBuilder();
        StringBuilder effects = new StringBuilder();
        StringBuilder materials = new StringBuilder();
        StringBuilder triangleXml = new StringBuilder();
        StringBuilder bind = new StringBuilder();
        int m = 0;
        for (Map.Entry<String, List<Integer>> group : groups.entrySet()) {
            Material material = mesh.getMaterials() == null ? null : mesh.getMaterials().get(group.getKey());
            // Textured needs uvs, a material map and bytes under the map's file name in the images
            // map; if any is missing the group gets a plain colour.
            boolean textured = uvs != null && material != null && material.albedo != null && material.albedo.map != null
                    && images.get(new File(material.albedo.map).getName()) != null;
            effects.append("<effect id=\"fx").append(m).append("\"><profile_COMMON>");
            if (textured) {
                // The path is relative to models/, where the .dae lives.
                imagesXml.append("<image id=\"img").append(m).append("\"><init_from>../images/")
                        .append(xml(new File(material.albedo.map).getName())).append("</init_from></image>");
                effects.append("<newparam sid=\"surf").append(m).append("\"><surface type=\"2D\"><init_from>img").append(m)
                        .append("</init_from></surface></newparam><newparam sid=\"samp").append(m)
                        .append("\"><sampler2D><source>surf").append(m).append("</source></sampler2D></newparam>")
                        .append("<technique sid=\"common\"><lambert><diffuse><texture texture=\"samp").append(m)
                        .append("\" texcoord=\"UV\"/></diffuse></lambert></technique>");
            } else {
                double r = 0.8, g = 0.8, b = 0.8;
                if (material != null && material.baseColor != null) {
                    r = material.baseColor.r();
                    g = material.baseColor.g();
                    b = material.baseColor.b();
                }
                effects.append("<technique sid=\"common\"><lambert><diffuse><color>")
                        .append(String.format(Locale.ROOT, "%s %s %s 1", r, g, b))
                        .append("</color></diffuse></lambert></technique>");
            }
            effects.append("</profile_COMMON></effect>");
            materials.append("<material id=\"mat").append(m).append("\"><instance_effect url=\"#fx").append(m).append("\"/></material>");
            triangleXml.append("<triangles material=\"m").append(m).append("\" count=\"").append(group.getValue().size())
                    .append("\"><input semantic=\"VERTEX\" source=\"#vtx\" offset=\"0\"/>");
            // Whenever the mesh has uvs, every group gets this input, coloured ones too, so each
            // index list keeps the same two-index stride.
            if (uvs != null) {
                triangleXml.append("<input semantic=\"TEXCOORD\" source=\"#uv\" offset=\"1\" set=\"0\"/>");
            }
            triangleXml.append("<p>");
            for (Integer t : group.getValue()) {
                Vector3i tri = triangles.get(t);
                for (int k = 0; k < 3; k++) {
                    triangleXml.append(tri.get(k)).append(' ');
                    if (uvs != null) {
                        // uvs are stored per corner in triangle order, so corner k of triangle t
                        // is uv 3t+k; corner 1 of triangle 2 is uv 7. At least three uvs per
                        // triangle are needed.
                        triangleXml.append(3 * t + k).append(' ');
                    }
                }
            }
            triangleXml.append("</p></triangles>");
            bind.append("<instance_material symbol=\"m").append(m).append("\" target=\"#mat").append(m)
                    .append("\"><bind_vertex_input semantic=\"UV\" input_semantic=\"TEXCOORD\" input_set=\"0\"/></instance_material>");
            m++;
        }
        StringBuilder positions = new StringBuilder();
        // Vertex (500010, 4200005, 12) with origin (500000, 4200000, 10) is written as 10 5 2.
        for (Vector3d v : vertices) {
            positions.append(v.x - origin.x).append(' ').append(v.y - origin.y).append(' ').append(v.z - origin.z).append(' ');
        }
        StringBuilder dae = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<COLLADA xmlns=\"http://www.collada.org/2005/11/COLLADASchema\" version=\"1.4.1\">")
                .append("<asset><unit name=\"meter\" meter=\"1\"/><up_axis>Z_UP</up_axis></asset>")
                .append("<library_images>").append(imagesXml).append("</library_images>")
                .append("<library_effects>").append(effects).append("</library_effects>")
                .append("<library_materials>").append(materials).append("</library_materials>")
                .append("<library_geometries><geometry id=\"geom\"><mesh>")
                .append("<source id=\"pos\"><float_array id=\"pos-array\" count=\"").append(3 * vertices.size()).append("\">")
                .append(positions).append("</float_array><technique_common><accessor source=\"#pos-array\" count=\"")
                .append(vertices.size()).append("\" stride=\"3\"><param name=\"X\" type=\"float\"/><param name=\"Y\" type=\"float\"/>")
                .append("<param name=\"Z\" type=\"float\"/></accessor></technique_common></source>");
        if (uvs != null) {
            StringBuilder st = new StringBuilder();
            for (Vector2d uv : uvs) {
                // untextured triangles of a partly textured mesh have no uv; their group is coloured
                st.append(uv == null ? 0.0 : uv.x).append(' ').append(uv == null ? 0.0 : uv.y).append(' ');
            }
            dae.append("<source id=\"uv\"><float_array id=\"uv-array\" count=\"").append(2 * uvs.size()).append("\">").append(st)
                    .append("</float_array><technique_common><accessor source=\"#uv-array\" count=\"").append(uvs.size())
                    .append("\" stride=\"2\"><param name=\"S\" type=\"float\"/><param name=\"T\" type=\"float\"/></accessor>")
                    .append("</technique_common></source>");
        }
        dae.append("<vertices id=\"vtx\"><input semantic=\"POSITION\" source=\"#pos\"/></vertices>")
                .append(triangleXml).append("</mesh></geometry></library_geometries>")
                .append("<library_visual_scenes><visual_scene id=\"scene\"><node id=\"node\"><instance_geometry url=\"#geom\">")
                .append("<bind_material><technique_common>").append(bind).append("</technique_common></bind_material>")
                .append("</instance_geometry></node></visual_scene></library_visual_scenes>")
                .append("<scene><instance_visual_scene url=\"#scene\"/></scene></COLLADA>\n");
        return dae.toString();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become '_': "bldg:1/a"
     * gives "bldg_1_a". Ids differing only in such characters map to one entry name, and its
     * second put throws.
     */
    private static String fileName(String id) {
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * & is replaced first so the entities added later are not escaped twice: "a<b&c" gives
     * "a&lt;b&amp;c".
     */
    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
