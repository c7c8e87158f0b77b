/*
 * Converts CityJSON city objects into TriangleMesh objects keyed by city object id. A CityJSON
 * model is either parsed from disk with the shared Gson instance or passed in. Vertices are
 * decoded with the file's scale and translate, and geometry-template instances are placed with
 * their 4x4 matrix and reference point. Geometries are then filtered by LoD, and every surface
 * polygon is triangulated through Java3D, which yields mesh vertices, triangles, per-corner UVs
 * and a map from surface index to triangle indices. triangleMeshAppearance uses that map to give
 * each triangle a material id and texture image. Images are read either from files under the
 * CityJSON file's directory or from a name-to-bytes map.
 */
package cn.gartatra.cityjson.trianglemesh;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.MaterialParameter;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra.cityjson.utils.CityJSONModel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.vecmath.Point3f;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.AbstractMaterialObject;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.appearance.SolidMaterialObject;
import org.citygml4j.cityjson.appearance.SolidTextureObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.AbstractSurfaceCollectionType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.SolidType;
import org.citygml4j.cityjson.geometry.TransformType;
import org.joml.Matrix4d;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.joml.Vector4d;

public class CityJsonToTriangleMesh {

    /**
     * Shared by every reader in this class; registering CityJSONTypeAdapterFactory lets Gson build
     * the citygml4j CityJSON object model straight from the JSON stream.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CityJSONTypeAdapterFactory())
            .create();

    /**
     * 指定cityJson文件的路径 和 指定lod,gmlId{如果gmlId为null时,默认将文件路径中的所有建筑物样式转换}
     */
    public static Map<String, TriangleMesh> cityJsonFileToTriangleMesh(File file, String gmlId, Number lod) throws IOException {

        Map<String, TriangleMesh> tmMap = new HashMap<>();
        // Texture images are later looked up relative to file.getParent() and no texture map is
        // passed. When the file has no parent, that path is null and the images end up with a name
        // but no bytes.
        CityJSON cityJson = readCityjson(file);

        if (gmlId != null) {
            // A given id converts just that object, so the result holds at most one entry, keyed
            // by that id.
            tmMap = runToTriangleMesh(cityJson, null, file.getParent(), gmlId, lod);
        } else {
            Collection<AbstractCityObjectType> cityObjects = cityJson.getCityObjects();
            // Entries from all objects are merged into one map; keys are object ids, so each
            // object adds at most one entry.
            for (AbstractCityObjectType cityObject : cityObjects) {
                String cityObjectId = cityObject.getGmlId();
                Map<String, TriangleMesh> map = runToTriangleMesh(cityJson, null, file.getParent(), cityObjectId, lod);
                for (Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
                    String key = entry.getKey();
                    TriangleMesh mesh = entry.getValue();
                    tmMap.put(key, mesh);
                }
            }
        }
        return tmMap;
    }

    /**
     * 指定cityJson对象和纹理map 和 指定lod,gmlId{如果gmlId为null时,默认将所有建筑物样式转换}
     */
    public static Map<String, TriangleMesh> cityJsonToTriangleMesh(CityJSON cityJson,
                                                                            Map<String, byte[]> textureMap,
                                                                            String gmlId,
                                                                            Number lod) {
        Map<String, TriangleMesh> tmMap = new HashMap<>();
        // A null id means every city object in the model is converted and merged, as in the
        // file-based entry point.
        if (Objects.isNull(gmlId)) {
            Collection<AbstractCityObjectType> cityObjects = cityJson.getCityObjects();
            for (AbstractCityObjectType cityObject : cityObjects) {
                String cityObjectId = cityObject.getGmlId();
                // filePath is null here, so triangleMeshAppearance takes image bytes from
                // textureMap by image name instead of reading files.
                Map<String, TriangleMesh> map = runToTriangleMesh(cityJson, textureMap, null, cityObjectId, lod);
                for (Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
                    String key = entry.getKey();
                    TriangleMesh mesh = entry.getValue();
                    tmMap.put(key, mesh);
                }
            }
            return tmMap;
        }
        tmMap = runToTriangleMesh(cityJson, textureMap, null, gmlId, lod);
        return tmMap;
    }


    private static Map<String, TriangleMesh> runToTriangleMesh(CityJSON cityJson,
                                                                        Map<String, byte[]> textureMap,
                                                                        String filePath,
                                                                        String gmlId,
                                                                        Number lod) {
        Map<String, TriangleMesh> meshMap = new HashMap<>();
        AbstractCityObjectType cityObject = cityJson.getCityObject(gmlId);
        if (cityObject.isSetGeometry()) {
            List<AbstractGeometryType> geometries = cityObject.getGeometry();
            if (!geometries.isEmpty()) {
                // Without an appearance, an empty AppearanceType is still passed on so later calls
                // get a non-null object; the false flag makes them skip all material and texture
                // work.
                boolean isSetAppearance = false;
                AppearanceType appearance = new AppearanceType();
                if (cityJson.isSetAppearance()) {
                    isSetAppearance = true;
                    appearance = cityJson.getAppearance();
                }
                List<List<Double>> geometryVertices = cityJson.getVertices();
                // CityJSON can store vertices as integers that need scaling. Template instances
                // below also read their reference point from this list, so it must be decoded
                // first.
                if (cityJson.isSetTransform()) {
                    TransformType transformType = cityJson.getTransform();
                    List<Double> translate = new ArrayList<>();
                    List<Double> scale = new ArrayList<>();
                    if (transformType.isSetTranslate()) {
                        translate = transformType.getTranslate();
                    }
                    if (transformType.isSetScale()) {
                        scale = transformType.getScale();
                    }
                    // Each component becomes v * scale + translate; for example 1200 with scale
                    // 0.001 and translate 84000 gives 84001.2. Both lists need at least as many
                    // entries as a vertex has components, or the lookup in resolveVerticeTransform
                    // fails.
                    geometryVertices = resolveVerticeTransform(geometryVertices, translate, scale);
                }

                for (AbstractGeometryType abstractGeometryType : geometries) {
                    // 转换模板
                    if (abstractGeometryType instanceof GeometryInstanceType) {
                        GeometryInstanceType geometryInstance = (GeometryInstanceType) abstractGeometryType;
                        if (cityJson.isSetGeometryTemplates()) {
                            GeometryTemplatesType geometryTemplate = cityJson.getGeometryTemplates();
                            List<List<Double>> templateVertices = geometryTemplate.getTemplatesVertices();
                            List<AbstractGeometryObjectType> templates = geometryTemplate.getTemplates();
                            int templateId = geometryInstance.getTemplate();
                            List<Double> transformationMatrix = geometryInstance.getTransformationMatrix();
                            // The reference point is an index into the object's decoded vertex
                            // list, and the transformed template is shifted onto it.
                            List<Double> point = geometryVertices.get(geometryInstance.getReferencePoint());
                            // A fresh transformed copy of the template vertices is built for every
                            // instance, so the shared template list is not changed.
                            templateVertices = resolveTemplateTransformationMatrix(templateVertices, transformationMatrix, point);
                            AbstractGeometryObjectType geometryTemplateObject = templates.get(templateId);
                            // The template's boundaries index into templatesVertices, not the main
                            // vertex list, so the transformed template list is passed as the
                            // vertex source.
                            Map<String, TriangleMesh> map = resolveGeometryObjectByLod(geometryTemplateObject, textureMap, filePath, lod,
                                    templateVertices, isSetAppearance, appearance);
                            if (map != null && !map.isEmpty()) {
                                for (Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
                                    String key = entry.getKey();
                                    TriangleMesh mesh = entry.getValue();
                                    // The LoD key from the inner map is not used; the mesh is
                                    // stored under the city object id, so a later matching
                                    // geometry of the same object replaces an earlier one.
                                    meshMap.put(gmlId, mesh);
                                }
                            }
                        }
                    } else {
                        Map<String, TriangleMesh> map = resolveGeometryObjectByLod(abstractGeometryType, textureMap, filePath, lod,
                                geometryVertices, isSetAppearance, appearance);
                        if (map != null && !map.isEmpty()) {
                            for (Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
                                String key = entry.getKey();
                                TriangleMesh mesh = entry.getValue();
                                // Same keying as the template branch: the last geometry that
                                // passes the LoD filter decides the object's mesh.
                                meshMap.put(gmlId, mesh);
                            }
                        }
                    }
                }
                return meshMap;
            }
        }
        return meshMap;
    }

    /**
     * Checks that material and texture value arrays line up with the geometry's boundaries: one
     * material value and one texture entry per surface (or per shell for solids). Only the first
     * theme of each is checked, and with no appearance the check passes.
     */
    private static boolean validGeometryBoundsMatTexCount(AbstractGeometryObjectType geometryObject, boolean isSetAppearance) {
        if (isSetAppearance == false) {
            return true;
        }
        // 几何信息贴纹理结构
        if (geometryObject instanceof AbstractSurfaceCollectionType) {
            AbstractSurfaceCollectionType geometry = (AbstractSurfaceCollectionType) geometryObject;
            List<List<List<Integer>>> surfaces = geometry.getSurfaces();
            if (geometry.isSetMaterial()) {
                Collection<SurfaceCollectionMaterialObject> materialObjects = geometry.getMaterial();
                SurfaceCollectionMaterialObject materialObject = materialObjects.stream().findFirst().orElse(null);
                if (Objects.nonNull(materialObject) && materialObject.isSetValues()) {
                    List<Integer> materialValues = materialObject.getValues();
                    // A surface collection needs exactly one material value per surface, for
                    // example three values for a three-surface roof.
                    if (surfaces.size() != materialValues.size()) {
                        return false;
                    }
                }
            }
            if (geometry.isSetTexture()) {
                Collection<SurfaceCollectionTextureObject> textureObjects = geometry.getTexture();
                SurfaceCollectionTextureObject textureObject = textureObjects.stream().findFirst().orElse(null);
                if (Objects.nonNull(textureObject) && textureObject.isSetValues()) {
                    List<List<List<Integer>>> textureValues = textureObject.getValues();
                    // Texture values mirror the boundaries surface by surface, so their outer
                    // counts must match before rings are compared.
                    if (surfaces.size() != textureValues.size()) {
                        return false;
                    }
                    validTextureAndFace(surfaces, textureValues);
                }
            }
        }
        // 实体信息贴纹理结构
        else if (geometryObject instanceof SolidType) {
            SolidType geometry = (SolidType) geometryObject;
            List<List<List<List<Integer>>>> shells = geometry.getShells();
            if (geometry.isSetMaterial()) {
                Collection<SolidMaterialObject> materialObjects = geometry.getMaterial();
                SolidMaterialObject materialObject = materialObjects.stream().findFirst().orElse(null);
                if (Objects.nonNull(materialObject) && materialObject.isSetValues()) {
                    List<List<Integer>> materialValues = materialObject.getValues();
                    // For solids the material values are grouped per shell, so the outer counts
                    // compare shells, not surfaces.
                    if (shells.size() != materialValues.size()) {
                        return false;
                    }
                }
            }
            if (geometry.isSetTexture()) {
                Collection<SolidTextureObject> textureObjects = geometry.getTexture();
                SolidTextureObject textureObject = textureObjects.stream().findFirst().orElse(null);
                if (Objects.nonNull(textureObject) && textureObject.isSetValues()) {
                    List<List<List<List<Integer>>>> textureValues = textureObject.getValues();
                    if (shells.size() != textureValues.size()) {
                        return false;
                    }
                    // Shell i's surfaces are compared with shell i's texture values; the first
                    // mismatch makes the whole geometry invalid.
                    for (int i = 0; i < textureValues.size(); i++) {
                        boolean valid = validTextureAndFace(shells.get(i), textureValues.get(i));
                        if (valid == false) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Walks surfaces and their rings in step with the texture values. Each ring's texture list
     * must hold one leading texture index plus one uv index per ring vertex.
     */
    private static boolean validTextureAndFace(List<List<List<Integer>>> surfaces, List<List<List<Integer>>> textureValues) {
        for (int i = 0; i < surfaces.size(); i++) {
            List<List<Integer>> faces = surfaces.get(i);
            List<List<Integer>> textureValue = textureValues.get(i);
            for (int j = 0; j < faces.size(); j++) {
                List<Integer> face = faces.get(j);
                List<Integer> texture = textureValue.get(j);
                // For example a 4-vertex ring needs a texture list of 5 entries: the texture index
                // followed by 4 uv indices.
                if (face.size() != (texture.size() - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Map<String, TriangleMesh> resolveGeometryObjectByLod(AbstractGeometryType abstractGeometryType,
                                                                                        Map<String, byte[]> textureMap,
                                                                                        String filePath,
                                                                                        Number lod,
                                                                                        List<List<Double>> geometryVertices,
                                                                                        boolean isSetAppearance,
                                                                                        AppearanceType appearance) {
        Map<String, TriangleMesh> meshMap = new HashMap<>();
        TriangleMesh mesh = new TriangleMesh();
        List<List<List<Integer>>> multiSurfaces = new ArrayList<>();
        List<Vector3i> trianglesList = new ArrayList<>();
        List<Vector3d> verticesList = new ArrayList<>();
        List<Vector2d> triangleUvs = new ArrayList<>();
        List<List<Double>> textureVertices = new ArrayList<>();
        List<List<List<Integer>>> textureValues = new ArrayList<>();
        if (abstractGeometryType instanceof AbstractSurfaceCollectionType) {
            AbstractSurfaceCollectionType geometry = (AbstractSurfaceCollectionType) abstractGeometryType;
            // With a requested LoD, geometries with no LoD or a different one are dropped by
            // returning null, which callers skip. Comparing doubleValue lets an Integer 2 match a
            // Double 2.0.
            if (lod != null && (!(geometry.isSetLod()) || (geometry.getLod().doubleValue() != lod.doubleValue()))) {
                return null;
            } else {
                // Boundaries are nested surface, then ring (outer first, holes after), then vertex
                // index.
                multiSurfaces = geometry.getSurfaces();
                if (isSetAppearance && geometry.isSetTexture()) {
                    Collection<SurfaceCollectionTextureObject> textureObjects = geometry.getTexture();
                    // Only the first texture theme is used. Its values mirror the boundaries, with
                    // each ring list starting with the texture index.
                    SurfaceCollectionTextureObject textureObject = textureObjects.stream().findFirst().orElse(null);
                    if (Objects.nonNull(textureObject) && textureObject.isSetValues()) {
                        textureValues = textureObject.getValues();
                        if (appearance.isSetTextureVertices()) {
                            textureVertices = appearance.getTextureVertices();
                        }
                    }
                }
                // Fills the vertex, triangle and uv lists in place and returns, for each surface
                // index, the indices of the triangles made from it. The appearance step needs that
                // map to turn per-surface values into per-triangle ones.
                Map<Integer, List<Integer>> transformMapping = transformToTriangleSurface(multiSurfaces, geometryVertices, textureValues, textureVertices,
                        verticesList, trianglesList, triangleUvs);
                if (isSetAppearance) {
                    boolean isSetMaterial = geometry.isSetMaterial();
                    boolean isSetTexture = geometry.isSetTexture();
                    AbstractMaterialObject materialObject = null;
                    if (isSetMaterial) {
                        Collection<SurfaceCollectionMaterialObject> materialObjects = geometry.getMaterial();
                        materialObject = materialObjects.stream().findFirst().orElse(null);
                    }
                    // Only the first material theme is passed. The flags are read from the
                    // geometry itself, so a geometry without material or texture gets only the
                    // parts it declares.
                    TriangleMesh appearanceMesh = triangleMeshAppearance(textureMap, filePath, appearance, materialObject, isSetMaterial,
                            textureValues, isSetTexture, transformMapping, trianglesList);
                    mesh.setMaterials(appearanceMesh.getMaterials());
                    mesh.setTriangleMaterialIds(appearanceMesh.getTriangleMaterialIds());
                }
                mesh.setVertices(verticesList);
                mesh.setTriangles(trianglesList);
                mesh.setTriangleUvs(triangleUvs);
                // The key is the geometry's LoD as text, or the string "null" when it has none;
                // runToTriangleMesh ignores this key.
                meshMap.put(String.valueOf(geometry.getLod()), mesh);
                return meshMap;
            }
        } else if (abstractGeometryType instanceof SolidType) {
            SolidType geometry = (SolidType) abstractGeometryType;
            if (lod != null && (!(geometry.isSetLod()) || (geometry.getLod().doubleValue() != lod.doubleValue()))) {
                return null;
            } else {
                // Only the first shell, the solid's outer shell, is triangulated; any inner shells
                // are not converted.
                multiSurfaces = geometry.getShells().get(0);
                if (isSetAppearance && geometry.isSetTexture()) {
                    Collection<SolidTextureObject> textureObjects = geometry.getTexture();
                    SolidTextureObject textureObject = textureObjects.stream().findFirst().orElse(null);
                    if (Objects.nonNull(textureObject) && textureObject.isSetValues()) {
                        // The texture values of the first shell are taken so they line up with the
                        // surfaces chosen just above.
                        textureValues = textureObject.getValues().get(0);
                        if (appearance.isSetTextureVertices()) {
                            textureVertices = appearance.getTextureVertices();
                        }
                    }
                }
                Map<Integer, List<Integer>> transformMapping = transformToTriangleSurface(multiSurfaces, geometryVertices, textureValues, textureVertices,
                        verticesList, trianglesList, triangleUvs);
                if (isSetAppearance) {
                    boolean isSetMaterial = geometry.isSetMaterial();
                    boolean isSetTexture = geometry.isSetTexture();
                    AbstractMaterialObject materialObject = null;
                    if (isSetMaterial) {
                        Collection<SolidMaterialObject> materialObjects = geometry.getMaterial();
                        materialObject = materialObjects.stream().findFirst().orElse(null);
                    }
                    TriangleMesh appearanceMesh = triangleMeshAppearance(textureMap, filePath, appearance, materialObject, isSetMaterial,
                            textureValues, isSetTexture, transformMapping, trianglesList);
                    mesh.setMaterials(appearanceMesh.getMaterials());
                    mesh.setTriangleMaterialIds(appearanceMesh.getTriangleMaterialIds());
                }
                mesh.setVertices(verticesList);
                mesh.setTriangles(trianglesList);
                mesh.setTriangleUvs(triangleUvs);
                meshMap.put(String.valueOf(geometry.getLod()), mesh);
                return meshMap;
            }
        } else {
            // Any other geometry type yields no mesh; callers treat null as nothing to add.
            return null;
        }
    }

    /**
     * Triangulates each surface, with its holes, through Java3D and appends the results to the
     * shared output lists. Vertices are not shared between surfaces: each surface appends its own
     * coordinates, and its triangle indices are offset by the vertex count at that point.
     */
    private static Map<Integer, List<Integer>> transformToTriangleSurface(List<List<List<Integer>>> multiSurfaces, List<List<Double>> geometryVertices,
                                                                                            List<List<List<Integer>>> texturesList, List<List<Double>> textureVertices,
                                                                                            List<Vector3d> verticesList, List<Vector3i> trianglesList, List<Vector2d> triangleUvs) {
        Map<Integer, List<Integer>> transformMapping = new HashMap<>();
        // 三角剖分
        for (int i = 0; i < multiSurfaces.size(); i++) {
            List<List<Integer>> surfaces = multiSurfaces.get(i);
            int ringSize = surfaces.size();
            int[] stripSize = new int[ringSize];
            int allFaceCount = 0;
            List<Double> coordinatesList = new ArrayList<>();
            List<Integer> textureIndice = new ArrayList<>();
            List<List<Integer>> textureIndiceList = new ArrayList<>();
            // Without texture values every surface gets an empty list, so no uvs are produced for
            // this geometry.
            if (texturesList != null && texturesList.size() > 0) {
                textureIndiceList = texturesList.get(i);
            }
            for (int k = 0; k < ringSize; k++) {
                List<Integer> face = surfaces.get(k);
                stripSize[k] = face.size();
                allFaceCount = allFaceCount + face.size();
                for (int j = 0; j < face.size(); j++) {
                    Integer tId = face.get(j);
                    coordinatesList.add(geometryVertices.get(tId).get(0));
                    coordinatesList.add(geometryVertices.get(tId).get(1));
                    coordinatesList.add(geometryVertices.get(tId).get(2));
                }
                // The outer ring's texture list, starting with its texture index, becomes the base
                // list that the hole uvs are appended to.
                if (k == 0 && textureIndiceList.size() > 0) {
                    textureIndice = textureIndiceList.get(0);
                } else if (k > 0 && textureIndice.size() > 0 && textureIndice.get(0) != null) {
                    List<Integer> ringIndex = textureIndiceList.get(k);
                    for (int t = 1; t < ringIndex.size(); t++) {
                        textureIndice.add(ringIndex.get(t));
                    }
                }
            }

            double[] coordinatesArray = new double[allFaceCount * 3];
            // Holds x, y, z for every ring vertex in ring order: outer ring first, then holes, 3 ×
            // the total vertex count.
            coordinatesArray = coordinatesList.stream().mapToDouble(Double::doubleValue).toArray();
            // Java3D holds coordinates as floats, so the polygon is triangulated relative to its
            // first vertex and that vertex is added back in double.
            double[] origin = {coordinatesArray[0], coordinatesArray[1], coordinatesArray[2]};
            // Component j belongs to axis j % 3; for example j = 4 is the y of the second vertex
            // and has origin[1] subtracted.
            for (int j = 0; j < coordinatesArray.length; j++) {
                coordinatesArray[j] -= origin[j % 3];
            }

            // 使用Java3D内置的三角化功能
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
            // One contour made of all rings gives a single polygon whose later rings are holes;
            // the strip counts give each ring's vertex count in the same order as the coordinates.
            int[] ringCounts = {ringSize};
            int[] stripCounts = stripSize;
            geometryInfo.setContourCounts(ringCounts);
            geometryInfo.setStripCounts(stripCounts);
            geometryInfo.setCoordinates(coordinatesArray);

            // 将 GeometryInfo 对象转换为三角形索引形式
            geometryInfo.convertToIndexedTriangles();
            // After indexing, coordinate indices refer into this array three per triangle. The uv
            // lookup below treats each index as the vertex's position in the flattened ring order.
            Point3f[] triangleCoord = geometryInfo.getCoordinates();
            int[] trianglesIdx = geometryInfo.getCoordinateIndices();
            // 计算偏移量
            Integer vSize = verticesList.size();
            // 顶点信息
            for (int j = 0; j < triangleCoord.length; j++) {
                Point3f point3f = triangleCoord[j];
                // The float is widened through its decimal text and the surface's first vertex is
                // added back, which restores the world position to double precision.
                double x = changeFloatToDouble(point3f.x) + origin[0];
                double y = changeFloatToDouble(point3f.y) + origin[1];
                double z = changeFloatToDouble(point3f.z) + origin[2];
                Vector3d temp = new Vector3d(x, y, z);
                verticesList.add(temp);
            }
            List<Integer> newIndex = new ArrayList<>();
            // 索引信息
            for (int k = 0; k < trianglesIdx.length / 3; k++) {
                // Local indices are shifted by the number of vertices already in the mesh; for
                // example, with 10 earlier vertices, local index 2 becomes 12.
                trianglesList.add(new Vector3i(vSize + trianglesIdx[3 * k],
                        vSize + trianglesIdx[3 * k + 1],
                        vSize + trianglesIdx[3 * k + 2]));
                // 贴纹理
                if (textureIndice != null && textureIndice.size() > 0) {
                    for (int t = 0; t < 3; t++) {
                        Vector2d uv = new Vector2d();
                        // A null texture index means the surface is untextured in this theme, yet
                        // three null uvs are still added so its corners keep their place in the uv
                        // list.
                        if (Objects.nonNull(textureIndice.get(0))) {
                            // 第一个元素是纹理编号,uv索引从1开始
                            int texId = trianglesIdx[3 * k + t] + 1;
                            // The uv list starts after the texture index, so local vertex 2 reads
                            // entry 3, which is an index into the appearance's texture vertices,
                            // giving u and v.
                            uv.x = textureVertices.get(textureIndice.get(texId)).get(0);
                            uv.y = textureVertices.get(textureIndice.get(texId)).get(1);
                            triangleUvs.add(uv);
                        } else {
                            triangleUvs.add(null);
                        }
                    }
                }
                // The triangle just added is the last one, so its global index is size - 1.
                newIndex.add(trianglesList.size() - 1);
            }
            // For example, surface 0 giving 2 triangles and surface 1 giving 3 map to {0: [0, 1],
            // 1: [2, 3, 4]}.
            transformMapping.put(i, newIndex);
        }
        return transformMapping;
    }

    /**
     * Builds a TriangleMesh that only carries materials keyed by name and one material id per
     * triangle, null where none applies. Material values are applied first, then textures, which
     * attach to each triangle's material or to a new one.
     */
    private static TriangleMesh triangleMeshAppearance(Map<String, byte[]> textureMap, String filePath, AppearanceType appearance,
                                                                 AbstractMaterialObject materialObject, boolean isSetMaterial,
                                                                 List<List<List<Integer>>> textureValues, boolean isSetTexture,
                                                                 Map<Integer, List<Integer>> transformMapping, List<Vector3i> trianglesList) {
        // 最终得到的结果
        TriangleMesh appearanceMesh = new TriangleMesh();
        // 保存每个三角形对应的materalId
        List<String> materialIds = new ArrayList<>(Collections.nCopies(trianglesList.size(), null));
        // Materials are keyed by name, so two material entries with the same name share one map
        // slot and the later one wins.
        Map<String, Material> materialsMap = new HashMap<>();
        if (isSetMaterial) {
            List<MaterialType> materialsList = new ArrayList<>();
            if (appearance.isSetMaterials()) {
                materialsList = appearance.getMaterials();
                // A single value applies one material to the whole geometry; per-surface values
                // are handled in the else branch.
                if (materialObject != null && materialObject.isSetValue()) {
                    Material material = new Material();
                    if (materialObject.getValue() != null) {
                        // The value indexes the appearance's materials list and must be within its
                        // bounds.
                        int mId = materialObject.getValue();
                        MaterialType materialType = materialsList.get(mId);
                        if (materialType.isSetDiffuseColor()) {
                            double x = materialType.getDiffuseColor().get(0);
                            double y = materialType.getDiffuseColor().get(1);
                            double z = materialType.getDiffuseColor().get(2);
                            material.setBaseColor(MaterialParameter.createRGB(x, y, z));
                        }
                        if (materialType.isSetEmissiveColor()) {
                            Map<String, MaterialParameter> floatMap = new HashMap<>();
                            double x = materialType.getEmissiveColor().get(0);
                            double y = materialType.getEmissiveColor().get(1);
                            double z = materialType.getEmissiveColor().get(2);
                            floatMap.put("emissiveColor", MaterialParameter.createRGB(x, y, z));
                            material.floatParameters = floatMap;
                        }
                        if (materialType.isSetTransparency()) {
                            material.transparency = materialType.getTransparency();
                        }
                        String mStr;
                        // Unnamed materials get a random id; named ones have spaces turned into
                        // underscores, so that string becomes the triangles' material id.
                        if (materialType.getName() == null) {
                            mStr = UUID.randomUUID().toString();
                        } else {
                            mStr = materialType.getName().replace(" ", "_");
                        }
                        materialsMap.put(mStr, material);
                        // 全部三角形的材质都是同一个
                        for (int i = 0; i < trianglesList.size(); i++) {
                            materialIds.set(i, mStr);
                        }
                    }
                } else if (materialObject != null && materialObject.isSetValues()) {
                    // The flattened values are read as one entry per surface index, matching the
                    // keys of transformMapping.
                    List<Integer> mIdValues = materialObject.flatValues();
                    // Groups surfaces by material index, with null stored as -1; for example [0,
                    // null, 0, 1] becomes {0: [0, 2], -1: [1], 1: [3]}.
                    Map<Integer, List<Integer>> matMap = matValuesToMapping(mIdValues);
                    for (Map.Entry<Integer, List<Integer>> mm : matMap.entrySet()) {
                        Integer mId = mm.getKey();
                        List<Integer> mIds = mm.getValue();
                        Material material = new Material();
                        // Surfaces with no material (-1) create no material and keep null ids.
                        if (mId != -1) {
                            MaterialType materialType = materialsList.get(mId);
                            if (materialType.isSetDiffuseColor()) {
                                double x = materialType.getDiffuseColor().get(0);
                                double y = materialType.getDiffuseColor().get(1);
                                double z = materialType.getDiffuseColor().get(2);
                                material.setBaseColor(MaterialParameter.createRGB(x, y, z));
                            }
                            if (materialType.isSetEmissiveColor()) {
                                Map<String, MaterialParameter> floatMap = new HashMap<>();
                                double x = materialType.getEmissiveColor().get(0);
                                double y = materialType.getEmissiveColor().get(1);
                                double z = materialType.getEmissiveColor().get(2);
                                floatMap.put("emissiveColor", MaterialParameter.createRGB(x, y, z));
                                material.floatParameters = floatMap;
                            }
                            if (materialType.isSetTransparency()) {
                                material.transparency = materialType.getTransparency();
                            }
                            String mStr;
                            if (materialType.getName() == null) {
                                mStr = UUID.randomUUID().toString();
                            } else {
                                mStr = materialType.getName().replace(" ", "_");
                            }
                            // 把material保存
                            materialsMap.put(mStr, material);
                            for (int m = 0; m < mIds.size(); m++) {
                                int i = mIds.get(m);
                                // Each surface index is turned into the triangles cut from it, and
                                // every one of those triangles gets this material's id.
                                List<Integer> nmIds = transformMapping.get(i);
                                for (Integer idx : nmIds) {
                                    materialIds.set(idx, mStr);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Texture work runs only for a geometry that has texture values and an appearance that
        // lists textures.
        if (isSetTexture && textureValues != null && !textureValues.isEmpty()) {
            List<TextureType> texturesList = new ArrayList<>();
            if (appearance.isSetTextures()) {
                texturesList = appearance.getTextures();
                // Surfaces are grouped by the texture index of their outer ring; for example
                // [[[0,..]], [[null]], [[0,..]]] gives {0: [0, 2], -1: [1]}.
                Map<Integer, List<Integer>> texMap = texValuesToMapping(textureValues);
                for (Map.Entry<Integer, List<Integer>> tm : texMap.entrySet()) {
                    Integer tId = tm.getKey();
                    List<Integer> tIds = tm.getValue();
                    if (tId != -1) {
                        TextureType textureType = texturesList.get(tId);
                        if (textureType.isSetImage()) {
                            String imgStr = textureType.getImage();
                            Image image = new Image();
                            // 先从文件路径获取img
                            if (filePath != null) {
                                // Only image names that resolve inside the CityJSON file's
                                // directory are read; otherwise the image keeps no bytes and no
                                // name.
                                File imageFile = resolveTextureFile(filePath, imgStr);
                                if (imageFile != null) {
                                    Path imagePath = imageFile.toPath();
                                    try {
                                        byte[] bytes = Files.readAllBytes(imagePath);
                                        image.bytes = bytes;
                                        image.map = imgStr;
                                    } catch (IOException e) {
                                        // A failed read is only printed, so the triangles still
                                        // get the texture, just without image bytes.
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // 根据image的name从map中获取信息
                            else {
                                if (textureMap != null) {
                                    // 从map中获取image信息
                                    image.bytes = textureMap.get(imgStr);
                                }
                                // The name is set even when the map has no entry for it, in which
                                // case bytes stay null.
                                image.map = imgStr;
                            }

                            // One id per texture, so all its triangles that have no material share
                            // one new Material holding this image.
                            String uuId = UUID.randomUUID().toString();
                            for (int t = 0; t < tIds.size(); t++) {
                                int i = tIds.get(t);
                                List<Integer> newTri = transformMapping.get(i);
                                for (int j = 0; j < newTri.size(); j++) {
                                    String mId = materialIds.get(newTri.get(j));
                                    // 如果设置过material就从之前设置的里面获取,否则直接新建一个material
                                    Material material = new Material();
                                    // With an existing material the texture is set on that shared
                                    // Material object, so it applies to every triangle with that
                                    // id. The albedo null check means the first texture reached
                                    // keeps the slot.
                                    if (mId != null) {
                                        if (isSetMaterial) {
                                            // 当之前有材质保存过时,那么该纹理就保存在之前的材质里面
                                            material = materialsMap.get(mId);
                                        }
                                        // 只有albedo为空时才设置纹理
                                        if (material.albedo == null) {
                                            material.albedo = image;
                                        }
                                    } else {
                                        // 粘贴纹理的三角形,都保存在同一个新建的mId中
                                        mId = uuId;
                                        material.albedo = image;
                                    }
                                    // 更新materialId,即贴了纹理的三角形也有了materialId
                                    materialIds.set(newTri.get(j), mId);
                                    // Both the triangle's id and the map entry are written, so
                                    // triangles that had no material now point at a material with
                                    // this texture.
                                    materialsMap.put(mId, material);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only materials and triangle ids are filled; the caller copies them into the real mesh.
        appearanceMesh.setMaterials(materialsMap);
        appearanceMesh.setTriangleMaterialIds(materialIds);
        return appearanceMesh;
    }

    private static List<List<Double>> resolveTemplateTransformationMatrix(List<List<Double>> vertices,
                                                                          List<Double> transformationMatrix,
                                                                          List<Double> point) {
        // CityJSON lists the 16 matrix values row by row, while JOML takes them column by column,
        // so each column is read with a stride of 4. Translation comes from indices 3, 7 and 11.
        Matrix4d matrix4d = new Matrix4d(transformationMatrix.get(0),
                transformationMatrix.get(4),
                transformationMatrix.get(8),
                transformationMatrix.get(12),
                transformationMatrix.get(1),
                transformationMatrix.get(5),
                transformationMatrix.get(9),
                transformationMatrix.get(13),
                transformationMatrix.get(2),
                transformationMatrix.get(6),
                transformationMatrix.get(10),
                transformationMatrix.get(14),
                transformationMatrix.get(3),
                transformationMatrix.get(7),
                transformationMatrix.get(11),
                transformationMatrix.get(15));
        List<List<Double>> newVertices = new ArrayList<>();
        for (List<Double> vert : vertices) {
            List<Double> newVert = new ArrayList<>();
            Vector4d vector4d = new Vector4d(vert.get(0), vert.get(1), vert.get(2), 1);
            Vector4d result = new Vector4d();
            // Computes M · (x, y, z, 1) and keeps x, y, z with w ignored. For example, a matrix
            // whose index 3 is 10 moves x by 10 before the reference point is added.
            vector4d.mul(matrix4d, result);
            newVert.add(result.x + point.get(0));
            newVert.add(result.y + point.get(1));
            newVert.add(result.z + point.get(2));
            newVertices.add(newVert);
        }
        return newVertices;
    }

    private static List<List<Double>> resolveVerticeTransform(List<List<Double>> vertices, List<Double> translate, List<Double> scale) {
        List<List<Double>> newVertices = new ArrayList<>();
        for (List<Double> vert : vertices) {
            List<Double> newVert = new ArrayList<>();
            // Works per component, so scale and translate need at least as many entries as each
            // vertex, normally three.
            for (int i = 0; i < vert.size(); i++) {
                // vert * scale + translate
                double temp = org.joml.Math.fma(vert.get(i), scale.get(i), translate.get(i));
                newVert.add(temp);
            }
            newVertices.add(newVert);
        }
        return newVertices;
    }

    // 在cityJson文件所在目录下解析纹理文件,超出该目录时返回null
    private static File resolveTextureFile(String baseDir, String imageName) {
        // A texture without an image name resolves to nothing.
        if (imageName == null) {
            return null;
        }
        try {
            // A null base directory becomes an empty path, which makes it resolve against the
            // current working directory.
            Path base = Paths.get(baseDir == null ? "" : baseDir).toAbsolutePath().normalize();
            // Normalizing removes dot segments before the check; for example "../roof.jpg" ends up
            // one level above the base.
            Path resolved = base.resolve(imageName).normalize();
            // Any result outside the base, including an absolute image path elsewhere, is
            // rejected; malformed names caught below also give null.
            if (!resolved.startsWith(base)) {
                return null;
            }
            return resolved.toFile();
        } catch (InvalidPathException e) {
            return null;
        }
    }

    // float转double
    private static double changeFloatToDouble(float f) {
        // Going through the float's shortest decimal text keeps the value it prints as; for
        // example 0.1f becomes 0.1 instead of 0.10000000149011612.
        BigDecimal bd = new BigDecimal(String.valueOf(f));
        return bd.doubleValue();
    }

    /**
     * Reduces texture values to one texture index per surface, taken from the first entry of its
     * outer ring list, then groups them with matValuesToMapping.
     */
    private static Map<Integer, List<Integer>> texValuesToMapping(List<List<List<Integer>>> values) {
        List<Integer> textureIds = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            // Every surface needs at least one ring list with at least one entry, even if that
            // entry is null.
            List<Integer> textureVal = values.get(i).get(0);
            Integer tId = textureVal.get(0);
            textureIds.add(tId);
        }
        // 得到textureId为key的Map
        return matValuesToMapping(textureIds);
    }

    /**
     * Groups list positions by value, keeping positions in ascending order within each group; the
     * map's key order is not defined.
     */
    private static Map<Integer, List<Integer>> matValuesToMapping(List<Integer> values) {
        Map<Integer, List<Integer>> map = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
            Integer mid = values.get(i);
            // Null means no material or texture, and -1 keys are skipped by the callers.
            if (mid == null) {
                mid = -1;
            }
            List<Integer> mids = map.get(mid);
            if (mids != null) {
                mids.add(i);
            } else {
                List<Integer> val = new ArrayList<>();
                val.add(i);
                map.put(mid, val);
            }
        }
        return map;
    }

    /**
     * Parses the whole file with the shared Gson instance. I/O errors reach the caller, and the
     * reader is closed by try-with-resources.
     */
    public static CityJSON readCityjson(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        CityJSON cityJSON = new CityJSON();
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            cityJSON = gson.fromJson(reader, CityJSON.class);
        }
        return cityJSON;
    }

    /**
     * Parses the file and loads every referenced texture image that exists inside the file's
     * directory. The map keys are the image names exactly as written, which is how
     * triangleMeshAppearance looks them up in textureMap.
     */
    public static CityJSONModel readCityjsonAndImage(File file) throws IOException {
        File parent = file.getParentFile();
        CityJSONModel cityJsonModel = new CityJSONModel(null, null);
        CityJSON cityJson;
        try (JsonReader reader = new JsonReader(new FileReader(file))) {
            cityJson = gson.fromJson(reader, CityJSON.class);
        }
        cityJsonModel.setCityJSON(cityJson);
        if (cityJson.isSetAppearance()) {
            AppearanceType appearance = cityJson.getAppearance();
            if (appearance.isSetTextures()) {
                Map<String, byte[]> textureMap = new HashMap<>();
                List<TextureType> textures = appearance.getTextures();
                for (TextureType textureType : textures) {
                    String imageName = textureType.getImage();
                    // A file with no parent directory resolves image names against the current
                    // working directory.
                    File imageFile = resolveTextureFile(parent == null ? null : parent.getPath(), imageName);
                    // Images that fall outside the directory or are missing are left out of the
                    // map rather than causing an error.
                    if (imageFile != null && imageFile.exists()) {
                        Path imagePath = imageFile.toPath();
                        // A failed image read throws out of this method, so no partly built model
                        // is returned.
                        byte[] bytes = Files.readAllBytes(imagePath);
                        textureMap.put(imageName, bytes);
                    }
                }
                cityJsonModel.setImageMap(textureMap);
            }
        }
        return cityJsonModel;
    }

    /**
     * Same parsing as readCityjson, but an I/O failure such as a missing file is only printed and
     * an empty CityJSON is returned. Gson's own parse errors are unchecked and still propagate.
     */
    public static CityJSON readCityjson2(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        CityJSON cityJSON = new CityJSON();
        try {
            JsonReader reader = new JsonReader(new FileReader(file));
            try {
                cityJSON = gson.fromJson(reader, CityJSON.class);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // After this, the caller gets the empty CityJSON built above, not null.
            e.printStackTrace();
        }
        return cityJSON;
    }

    /**
     * Same work as readCityjsonAndImage, but I/O failures are printed and the model is returned as
     * far as it was filled.
     */
    public static CityJSONModel readCityjsonAndImage2(File file) {
        File parent = file.getParentFile();
        CityJSONModel cityJsonModel = new CityJSONModel(null, null);
        try {
            JsonReader reader = new JsonReader(new FileReader(file));
            try {
                CityJSON cityJson = gson.fromJson(reader, CityJSON.class);
                cityJsonModel.setCityJSON(cityJson);
                if (cityJson.isSetAppearance()) {
                    AppearanceType appearance = cityJson.getAppearance();
                    if (appearance.isSetTextures()) {
                        Map<String, byte[]> textureMap = new HashMap<>();
                        List<TextureType> textures = appearance.getTextures();
                        for (TextureType textureType : textures) {
                            String imageName = textureType.getImage();
                            File imageFile = resolveTextureFile(parent == null ? null : parent.getPath(), imageName);
                            if (imageFile != null && imageFile.exists()) {
                                Path imagePath = imageFile.toPath();
                                byte[] bytes = Files.readAllBytes(imagePath);
                                textureMap.put(imageName, bytes);
                            }
                        }
                        cityJsonModel.setImageMap(textureMap);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // A failing image read lands here after the CityJSON was already set, so the model has
            // its CityJSON but no image map.
            e.printStackTrace();
        }
        return cityJsonModel;
    }

}
