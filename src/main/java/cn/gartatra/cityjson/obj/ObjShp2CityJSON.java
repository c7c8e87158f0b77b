/*
 * Turns a shapefile plus OBJ models into CityJSON: each shapefile record names, through objField,
 * an .obj file or a folder beside the shapefile, which becomes one city object carrying that
 * record's attributes. A folder is assembled by objToCityJSON: named surface folders add
 * semantically labelled faces, child-object folders holding their own shapefile are converted
 * recursively and linked as children, and loose .obj files add unlabelled faces. Within one
 * folder, vertices and texture coordinates are de-duplicated through maps shared across its files,
 * while per-file maps translate OBJ-local indices into the shared ones, so addVerticesByObj and
 * addTextureVertices must run before addSurfaceTypeFromObj for each file.
 */
package cn.gartatra.cityjson.obj;

import cn.gartatra.cityjson.utils.CityJSONUtils;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.geometry.SemanticsType;
import org.citygml4j.cityjson.geometry.SurfaceCollectionSemanticsObject;
import org.citygml4j.cityjson.geometry.TransformType;
import org.citygml4j.cityjson.metadata.MetadataType;

public class ObjShp2CityJSON {

    /**
     * Prints the time spent reading the shapefile, converting and merging, and returns a single
     * converted result as is, without merging or recomputing its bounding box.
     */
    public static CityJSON ShpObjtoCityJSON(File shpFile, Charset charset, String objField, Number lod, String type,
                                            String zField, String gmlIdField, String typeField, Point3d p, int srId,
                                            Boolean isLodAttr)
            throws IOException, SQLException {
        long time0 = System.currentTimeMillis();
        // The attribute table is expected beside the shapefile with the same base name; its path
        // is built by replacing ".shp" in the absolute path.
        File dbfFile = new File(shpFile.getAbsolutePath().replace(".shp", ".dbf"));

        List<CityJSON> cityJSONs = new ArrayList<>();

        List<ShpInfo> shpInfos = ShpUtils.readShp(shpFile, dbfFile, charset);
        long time1 = System.currentTimeMillis();
        System.out.println("readShp : " + (time1 - time0));
        for (ShpInfo shpInfo : shpInfos) {
            Map<String, Object> prop = shpInfo.getProperty();

            // objField must have a value in every record, since toString is called on it; the
            // value is resolved relative to the shapefile's folder.
            String objName = prop.get(objField).toString();
            File file = new File(shpFile.getParentFile(), objName);
            String gmlId = null;
            // When gmlIdField is given, every record needs a value for it; otherwise the id is
            // derived below from the file or folder name.
            if(gmlIdField != null) {
                gmlId = prop.get(gmlIdField).toString();
            }
            if(file.exists()) {
                CityJSON cityJSONi = null;
                if(objName.endsWith(".obj")) {
                    ObjToCityJSON otc = new ObjToCityJSON();
                    if(gmlId == null) {
                        // Example: a record value "b1.obj" gives the id "b1".
                        gmlId = objName.replace(".obj", "");
                    }
                    cityJSONi = otc.objToCityJSON(file, lod, type, p,srId, gmlId);
                } else {
                    File[] files = file.listFiles();
                    if(gmlId == null) {
                        gmlId = objName;
                    }
                    // A folder keeps its own name as id and is assembled from all its entries,
                    // recursing for child-object folders.
                    cityJSONi = objToCityJSON(files, lod, type, p, objField, charset, srId, isLodAttr, zField, gmlIdField, typeField, gmlId);
                }
                setAttrToCityJson(cityJSONi, gmlId, prop, isLodAttr, lod);
                cityJSONs.add(cityJSONi);
            } else {
                // Records whose file or folder is missing are reported and skipped, so the result
                // can hold fewer objects than the shapefile has records.
                System.out.println("找不到文件：" + file.getAbsolutePath());
            }
        }
        long time2 = System.currentTimeMillis();
        System.out.println("objToCityjsons 用时: " + (time2 - time1));
        if(cityJSONs != null && cityJSONs.size() == 1) {
            return cityJSONs.get(0);
        }
        CityJSON cityJSON = CityJSONUtils.combineCityJSONs(cityJSONs);
        long time3 = System.currentTimeMillis();
        System.out.println("combineCityjsons 用时: " + (time3 - time2));
        cityJSON.calcBoundingBox();
        return cityJSON;
    }

    public static void ShpObjtoCityJSONFile(File shpFile, Charset charset, String objField, Number lod, String type,
                                            String zField, String gmlIdField, String typeField, Point3d p,
                                            int srId, Boolean isLodAttr, File out)
            throws IOException, SQLException {
        CityJSON cityJSON = ShpObjtoCityJSON(shpFile, charset, objField, lod, type,
                zField, gmlIdField, typeField, p, srId, isLodAttr);
        if (cityJSON.isSetAppearance()) {
            // Texture images are copied for the output file's folder, using the shapefile's folder
            // as source, before the JSON is written.
            ObjToCityJSON.writeImageToFile(cityJSON.getAppearance(), out.getParentFile(), shpFile.getParentFile());
        }
        ObjToCityJSON.writeToFile(cityJSON, out);
    }

    /**
     * With isLodAttr false the record's attributes go directly under the object id; with true they
     * are nested under a key built from the LOD, e.g. lod 2.2 gives "SE_lod2-2" and Integer 2
     * gives "SE_lod2". isLodAttr is unboxed, so it must not be null.
     */
    private static void setAttrToCityJson(CityJSON cityJSON, String gmlId, Map<String, Object> prop,
                                          Boolean isLodAttr, Number lod) {
        Map<String, Map<String, Object>> attr = new HashMap<>();
        if(!isLodAttr) {
            attr.put(gmlId, prop);
        } else {
            Map<String, Object> tempMap = new HashMap<>();
            String tempKey = "SE_lod" + lod;
            tempKey = tempKey.replace(".", "-");
            tempMap.put(tempKey, prop);
            attr.put(gmlId, tempMap);
        }
        CityJSONUtils.insertAttr(cityJSON, attr);
    }


    /**
     * Builds one city object of the given type and id from a folder's entries, and merges it with
     * any child objects converted from subfolders.
     */
    private static CityJSON objToCityJSON(File[] files, Number lod, String type, Point3d p, String objField, Charset charset, int srId, Boolean isLodAttr,
                                          String zField, String gmlIdField, String typeField, String gmlId) throws IOException, SQLException {
        ObjToCityJSON otc = new ObjToCityJSON();
        CityJSON cityJSON = new CityJSON();
        // The transform is created from the offset and read back so that addVerticesByObj can
        // apply its scale and translate to every vertex.
        otc.setTransformToCityJson(cityJSON, p);
        TransformType transform = cityJSON.getTransform();
        List<CityJSON> cityJSONs = new ArrayList<>();
        AppearanceType at = new AppearanceType();
        // Maps each (u, v) pair to its index in tv across all files of this folder, so equal
        // texture coordinates are stored once.
        Map<List<Double>, Integer> tvMapAll = new HashMap<>();

        Set<String> children = new HashSet<>();

        List<List<Double>> tv = new ArrayList<>();
        MultiSurfaceType mst = null;
        SurfaceCollectionSemanticsObject scso = new SurfaceCollectionSemanticsObject();
        // Maps a semantic type name to its index in the semantics surfaces; it is shared across
        // files so faces with the same label reuse one semantic entry.
        Map<String, Integer> semanticMap = new HashMap<>();

        AbstractCityObjectType acot = otc.createAbstractCityObjectType(type, gmlId);
        List<List<Double>> vertices = new ArrayList<>();
        // Maps each transformed vertex to its index in vertices; together with that list it must
        // start empty so map size and list position agree.
        Map<List<Double>, Integer> vertexMap = new HashMap<>();
        for (int i = 0; i < files.length; i++) {
            File filei = files[i];
            if (judgeIsChildCityObjects(filei)) {
                File[] childFiles = filei.listFiles();
                File shpFile = null;
                // If a child folder holds several .shp files, the last one listed is used.
                for (int j = 0; j < childFiles.length; j++) {
                    File filej = childFiles[j];
                    if (filej.getName().endsWith(".shp")) {
                        shpFile = filej;
                    }
                }
                if (shpFile != null) {
                    // the child objects take their folder's kind, such as BuildingPart, as type
                    CityJSON tempCityJSON = ShpObjtoCityJSON(shpFile, charset, objField, lod, filei.getName(),
                            zField, gmlIdField, typeField, p, srId, isLodAttr);
                    Collection<AbstractCityObjectType> acots = tempCityJSON.getCityObjects();
                    Iterator<AbstractCityObjectType> iterator = acots.iterator();
                    while (iterator.hasNext()) {
                        AbstractCityObjectType acotTemp = iterator.next();
                        String temp = acotTemp.getGmlId();
                        children.add(temp);
                        // The link goes both ways: each child records this object as parent, and
                        // its id is collected so this object can list its children.
                        acotTemp.addParent(gmlId);
                    }
                    cityJSONs.add(tempCityJSON);
                }
            } else if (judgeIsSurface(filei)) {
                File[] filesSurfaceObj = filei.listFiles();
                for (int j = 0; j < filesSurfaceObj.length; j++) {
                    File filej = filesSurfaceObj[j];
                    if (filej.getName().endsWith(".obj")) {
                        // The folder of the obj being read is kept on the converter; after the
                        // loop it is also the base for resolving relative image paths, so it ends
                        // up holding the folder of the last obj processed.
                        otc.objParentPath = filej.getParent();
                        Obj obj = ObjToCityJSON.readObj(filej);
                        otc.setAppearanceFromObj(obj, at);
                        Map<Integer, Integer> tvMapTemp = new HashMap<>();
                        // Both index maps are filled before faces are added, since
                        // addSurfaceTypeFromObj translates face indices through them.
                        addTextureVertices(obj, tv, tvMapAll, tvMapTemp);

                        Map<Integer, Integer> tempMap = new HashMap<>();
                        addVerticesByObj(vertices, obj, transform, vertexMap, tempMap);
                        // The surface folder's name, not the obj file's, decides the label, e.g. a
                        // folder "Roof" labels every face in it RoofSurface.
                        String semanticType = getSemanticFromFileName(filei.getName());
                        mst = addSurfaceTypeFromObj(mst, obj, lod, tvMapTemp, semanticType, semanticMap, scso, tempMap, otc);
                    }
                }
            } else if (filei.getName().endsWith(".obj")) {
                Obj obj = ObjToCityJSON.readObj(filei);
                otc.objParentPath = filei.getParent();
                otc.setAppearanceFromObj(obj, at);
                Map<Integer, Integer> tvMapTemp = new HashMap<>();
                addTextureVertices(obj, tv, tvMapAll, tvMapTemp);

                Map<Integer, Integer> tempMap = new HashMap<>();
                addVerticesByObj(vertices, obj, transform, vertexMap, tempMap);
                // Loose obj files pass no semantic type, so their faces get a null semantic value.
                mst = addSurfaceTypeFromObj(mst, obj, lod, tvMapTemp, null, semanticMap, scso, tempMap, otc);
            }
            if(tv!=null) {
                // The same growing list is set on each pass, so the appearance ends with all
                // texture vertices from every file.
                at.setTextureVertices(tv);
            }
        }
        cityJSON.setVertices(vertices);
        // Vertices were already moved by the translate, as in ObjToCityJSON, so the transform is
        // dropped; keeping it would apply the offset a second time when reading.
        cityJSON.unsetTransform();
        if (mst != null) {
            acot.addGeometry(mst);
        }
        if(children != null && !children.isEmpty()) {
            acot.setChildren(children);
        }

        cityJSON.addCityObject(acot);
        MetadataType metadata = new MetadataType();
        // The reference system id is stored in the metadata as given.
        metadata.setReferenceSystem(srId);
        cityJSON.setMetadata(metadata);
        // An image path that does not exist as given is resolved against the last obj folder
        // recorded, and every path is then stored as absolute.
        if (at.isSetTextures()) {
            List<TextureType> tts = at.getTextures();
            for (int i = 0; i < tts.size(); i++) {
                TextureType tt = tts.get(i);
                String path = tt.getImage();
                File file = new File(path);
                if (!file.exists()) {
                    file = new File(otc.objParentPath, path);
                }
                tt.setImage(file.getAbsolutePath());
            }
        }
        cityJSON.setAppearance(at);

        // The parent object is added after its children's models and everything is merged into one
        // model; without children it is returned alone.
        if(cityJSONs != null && !cityJSONs.isEmpty()) {
            cityJSONs.add(cityJSON);
            return CityJSONUtils.combineCityJSONs(cityJSONs);
        } else {
            return cityJSON;
        }
    }

    /**
     * Appends the obj's vertices to the shared list after applying scale and translate, e.g. scale
     * (1,1,1) and translate (100,200,0) turn (1.5,2,3) into (101.5,202,3). A point equal in all
     * three coordinates to one already stored reuses its index; tempVertexMap records, for each
     * obj-local index, the shared index faces must use.
     */
    private static void addVerticesByObj(List<List<Double>> vertices, Obj obj, TransformType transformType,
                                         Map<List<Double>, Integer> vertexMap, Map<Integer, Integer> tempVertexMap) {
        Integer verticeSize = obj.getNumVertices();
        if (vertices == null) {
            vertices = new ArrayList<>();
        }
        for (int i = 0; i < verticeSize; i++) {
            List<Double> point = new ArrayList<>();
            FloatTuple ft = obj.getVertex(i);
            if (transformType == null) {
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getX()));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getY()));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getZ()));
            } else {
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getX()) * transformType.getScale().get(0) + transformType.getTranslate().get(0));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getY()) * transformType.getScale().get(1) + transformType.getTranslate().get(1));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getZ()) * transformType.getScale().get(2) + transformType.getTranslate().get(2));
            }
            Integer integer = vertexMap.get(point);
            if (integer == null) {
                // A new point gets the current map size as index, which matches its position in
                // vertices because both grow together.
                Integer temp = vertexMap.keySet().size();
                vertexMap.put(point, temp);
                tempVertexMap.put(i, temp);
                vertices.add(point);
            } else {
                tempVertexMap.put(i, integer);
            }
        }
    }

    /**
     * Matches the folder name case-insensitively and exactly against the listed surface names;
     * anything else, including longer names, is not a surface folder.
     */
    private static boolean judgeIsSurface(File file) {
        //建筑模型规范中的表面要素
        String fileName = file.getName();
        if (fileName.toLowerCase().equals("roofsurface")) {
            return true;
        }

        if (fileName.toLowerCase().equals("wallsurface")) {
            return true;
        }

        if (fileName.toLowerCase().equals("closuresurface")) {
            return true;

        }

        if (fileName.toLowerCase().equals("outerceilingsurface")) {
            return true;
        }

        if (fileName.toLowerCase().equals("door")) {
            return true;

        }

        if (fileName.toLowerCase().equals("interiorwallsurface")) {
            return true;
        }

        if (fileName.toLowerCase().equals("ceilingsurface")) {
            return true;

        }

        if (fileName.toLowerCase().equals("floorsurface")) {
            return true;
        }


        if (fileName.toLowerCase().equals("roof")) {
            return true;

        }

        if (fileName.toLowerCase().equals("wall")) {
            return true;
        }

        if (fileName.toLowerCase().equals("window")) {
            return true;

        }

        if (fileName.toLowerCase().equals("floor")) {
            return true;
        }

        if (fileName.toLowerCase().equals("ground")) {
            return true;
        }

        return false;
    }

    /**
     * Works like addVerticesByObj for (u, v) texture coordinates: each obj-local index is mapped
     * in tvMapTemp to a shared index in tv, and a pair already present reuses its index instead of
     * being appended again.
     */
    private static void addTextureVertices(Obj obj, List<List<Double>> tv, Map<List<Double>, Integer> tvMapAll, Map<Integer, Integer> tvMapTemp) {
        int size = obj.getNumTexCoords();
        List<List<Double>> tv2 = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            List<Double> list = new ArrayList<>();
            FloatTuple ft = obj.getTexCoord(i);
            Double x = ObjToCityJSON.changeFloatToDouble(ft.getX());
            Double y = ObjToCityJSON.changeFloatToDouble(ft.getY());
            list.add(x);
            list.add(y);
            // map the obj-local texture index to a shared, de-duplicated index
            Integer newIndex = tvMapAll.get(list);
            if (newIndex == null) {
                newIndex = tv.size();
                tvMapAll.put(list, newIndex);
                tv.add(list);
                tvMapTemp.put(i, newIndex);
            } else {
                tvMapTemp.put(i, newIndex);
            }
        }
    }

    /**
     * Matches the folder name case-insensitively against building sub-object kinds; such folders
     * are expected to hold a shapefile of their own.
     */
    private static boolean judgeIsChildCityObjects(File file) {
        if (file.getName().toLowerCase().equals("buildingpart")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildingfurniture")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildinginstallation")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildingroom")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildingunit")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildingstorey")) {
            return true;
        }

        if (file.getName().toLowerCase().equals("buildingconstructiveelement")) {
            return true;
        }
        return false;
    }

    /**
     * Only "roof", "wall", "ground" and "floor" are mapped to full surface names; any other folder
     * name is returned unchanged, keeping its original case.
     */
    private static String getSemanticFromFileName(String fileName) {
        //建筑模型规范中的表面要素
        if (fileName.toLowerCase().equals("roof")) {
            return "RoofSurface";
        }

        if (fileName.toLowerCase().equals("wall")) {
            return "WallSurface";
        }

        if (fileName.toLowerCase().equals("ground")) {
            return "GroundSurface";
        }

        if (fileName.toLowerCase().equals("floor")) {
            return "FloorSurface";
        }

        return fileName;
    }

    /**
     * Appends every face of the obj to the MultiSurface as a surface with one ring, keeping three
     * lists aligned face by face: surfaces, semantic values and texture values. When mst comes
     * from an earlier file, its semantics and texture values are reused so new faces are appended
     * after the existing ones.
     */
    private static MultiSurfaceType addSurfaceTypeFromObj(MultiSurfaceType mst, Obj obj, Number lod,
                                                          Map<Integer, Integer> tvMapTemp,
                                                          String semanticType, Map<String, Integer> semanticMap,
                                                          SurfaceCollectionSemanticsObject scso,
                                                          Map<Integer, Integer> tempVertexMap,
                                                          ObjToCityJSON otc) {
        int numOfFaces = obj.getNumFaces();
        if (mst == null) {
            mst = new MultiSurfaceType();
        }
        SurfaceCollectionSemanticsObject semantics = null;
        List<Integer> semanticValues = new ArrayList<>();
        if (mst.isSetSemantics() && mst.getSemantics() != null) {
            semantics = mst.getSemantics();
            semanticValues = semantics.getValues();
        } else {
            semantics = new SurfaceCollectionSemanticsObject();
        }
        // A new semantic type is added as a surface and given the next index, e.g. the first label
        // gets 0 and a second, different one gets 1.
        if (semanticMap.get(semanticType) == null && semanticType != null) {
            SemanticsType semanticsType = new SemanticsType(semanticType);
            semantics.addSurface(semanticsType);
            semanticMap.put(semanticType, semanticMap.keySet().size());
        }
        // Every face of this obj gets the same semantic value; it is null when no semantic type
        // was passed.
        Integer value = semanticMap.get(semanticType);
        List<List<List<Integer>>> multiSurface = mst.getSurfaces();
        SurfaceCollectionTextureObject scto = new SurfaceCollectionTextureObject("visual");
        List<List<List<Integer>>> texValues = new ArrayList<>();
        // Existing texture values are continued so their positions keep matching the surfaces
        // already added; an empty set is removed and added again at the end.
        if (mst.isSetTexture()) {
            scto = mst.getTexture("visual");
            texValues = scto.getValues();
            if (texValues == null || texValues.isEmpty()) {
                mst.unsetTexture();
            }
        }

        // The material name carries over between faces: a face with no group name of its own uses
        // the last one seen.
        String materialGroupName = null;
        for (int i = 0; i < numOfFaces; i++) {
            ObjFace face = obj.getFace(i);
            face.containsTexCoordIndices();
            String activatedName = obj.getActivatedMaterialGroupName(face);
            if (activatedName != null) {
                materialGroupName = activatedName;
            }
            int verticesCount = face.getNumVertices();
            List<List<Integer>> surface = new ArrayList<>();    //line * point
            List<Integer> line = new ArrayList<>();                       //point
            List<List<Integer>> surfaceTex = new ArrayList<>();    //line * point
            List<Integer> lineTex = new ArrayList<>();                       //point
            // Following CityJSON texture values, each ring starts with the texture's index, looked
            // up by material name.
            if (materialGroupName != null) {
                lineTex.add(otc.mtlNameTexIndexMap.get(materialGroupName));
            }

            for (int j = 0; j < verticesCount; j++) {
                Integer vertexIndex = face.getVertexIndex(j);
                if (tempVertexMap.get(vertexIndex) == null) {
                    System.out.println(vertexIndex);
                }
                vertexIndex = tempVertexMap.get(vertexIndex);
                Integer texCoor = face.containsTexCoordIndices() ? face.getTexCoordIndex(j) : null;
                // Texture coordinates are added only when the material maps to a texture and the
                // face has them; without any texture coordinates in the obj, the raw indices are
                // used.
                if (otc.mtlNameTexIndexMap.get(materialGroupName) != null && texCoor != null) {
                    if (tvMapTemp.isEmpty()) {
                        lineTex.add(texCoor);
                    } else {
                        lineTex.add(tvMapTemp.get(texCoor));
                    }
                }
                line.add(vertexIndex);
            }
            if (materialGroupName != null && lineTex != null && !lineTex.isEmpty()) {
                surfaceTex.add(lineTex);
                texValues.add(surfaceTex);
            } else {
                // An untextured face still adds a null entry, so texture values stay in step with
                // surfaces.
                texValues.add(null);
            }
            surface.add(line);
            multiSurface.add(surface);
            semanticValues.add(value);
        }
        if (semanticValues != null && !semanticValues.isEmpty()) {
            semantics.setValues(semanticValues);
        }

        if (semantics != null) {
            mst.setSemantics(semantics);
            System.out.println(semanticValues.size());
        }
        System.out.println(multiSurface.size());
        mst.setSurfaces(multiSurface);
        mst.setLod(lod);
        // The texture object is attached whenever at least one face added an entry, even if that
        // entry is null.
        if (scto != null && texValues != null && !texValues.isEmpty()) {
            scto.setValues(texValues);
            mst.addTexture(scto);
        }
        return mst;
    }

}
