/*
 * Merges a list of CityJSON models into one model. Each input's geometry indices are rewritten
 * against shared lists of vertices, materials, textures, texture vertices and geometry templates,
 * with duplicates removed, and the city objects are then collected into one result. A new instance
 * is made for each call, so the growing lists and their lookup maps last for exactly one merge.
 * For each input, templates are remapped first, then each city object's geometries, and then the
 * object is either added or, in APPEND mode, merged into an existing object with the same id. The
 * inputs' geometry objects are changed in place and become part of the result.
 */
package cn.gartatra.cityjson.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.AbstractMaterialObject;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.appearance.SolidCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SolidCollectionTextureObject;
import org.citygml4j.cityjson.appearance.SolidMaterialObject;
import org.citygml4j.cityjson.appearance.SolidTextureObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.Attributes;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.AbstractSolidCollectionType;
import org.citygml4j.cityjson.geometry.AbstractSurfaceCollectionType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.SolidType;

public class CombineCityjsonUtils {

    /**
     * Registered with the CityJSON adapters only so that materials and textures can be turned into
     * JSON text, which then serves as the key for finding duplicates.
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    /**
     * One appearance object is shared by every input; after each input it is pointed at the three
     * growing lists below.
     */
    private AppearanceType newAT = new AppearanceType();
    /**
     * Merged materials in order of first use, so an index into this list is the index written back
     * into material values.
     */
    private List<MaterialType> newMts = new ArrayList<>();
    private List<TextureType> newTts = new ArrayList<>();
    /**
     * Merged texture (UV) vertices; each distinct coordinate list is stored once.
     */
    private List<List<Double>> newTv = new ArrayList<>();

    /**
     * Lookup from a texture's JSON text to its index in newTts, so a texture repeated across
     * inputs is stored once.
     */
    private Map<String,Integer> ttsMap = new HashMap<>();
    /**
     * Lookup from a texture vertex's toString text, e.g. "[0.5, 0.25]", to its index in newTv.
     */
    private Map<String,Integer> tvMap = new HashMap<>();
    /**
     * Lookup from a material's JSON text to its index in newMts.
     */
    private Map<String,Integer> mtsMap = new HashMap<>();
    /**
     * Lookup from a vertex's coordinate text, e.g. "[101.0, 202.0, 0.05]", to its index in
     * verticesAll; it is kept across inputs, so identical points from different files merge.
     */
    private Map<String,Integer> indexMap = new HashMap<>();
    /**
     * Merged vertex list of the result. Only vertices that some geometry references are added, so
     * unreferenced input vertices are dropped.
     */
    private List<List<Double>> verticesAll = new ArrayList<>();

    /**
     * Works like indexMap, but for template vertices, which are kept in their own pool separate
     * from the city object vertices.
     */
    private Map<String,Integer> templateMap = new HashMap<>();
    /**
     * Merged template vertices, filled only while remapping the geometry templates.
     */
    private List<List<Double>> verticesTemplateAll = new ArrayList<>();

    /**
     * Uses REPLACE mode, in which an object whose id is already present is handed straight to
     * addCityObject again instead of being merged field by field.
     */
    public static CityJSON combineCityJSONs(List<CityJSON> cityJSONs){
        CombineCityjsonUtils ccu = new CombineCityjsonUtils();
        return ccu.combineAllCityjson(cityJSONs,CombineModel.REPLACE);
    }

    /**
     * Each call builds its own instance, so the lists and maps held in fields never leak from one
     * merge into another.
     */
    public static CityJSON combineCityJSONs(List<CityJSON> cityJSONs,CombineModel combineModel){
        CombineCityjsonUtils ccu = new CombineCityjsonUtils();
        return ccu.combineAllCityjson(cityJSONs,combineModel);
    }

    /**
     * Runs the whole merge for one instance. For every input it converts vertices to real
     * coordinates, remaps the template geometries and then each city object's geometries into the
     * shared lists, and then adds or merges the objects. An empty input list gives a bare CityJSON
     * with no metadata, vertices or appearance set.
     */
    private CityJSON combineAllCityjson(List<CityJSON> cityJSONs,CombineModel combineModel){
        //结果CityJSON
        CityJSON res = new CityJSON();
        //设置metadata
        if(cityJSONs.size() > 0 && cityJSONs.get(0).isSetMetadata()){
            res.setMetadata(cityJSONs.get(0).getMetadata());
        }

        // Templates from all inputs are appended into one list; each input's local template
        // numbers are translated through templateIdMap.
        GeometryTemplatesType newGtt = new GeometryTemplatesType();
        List<AbstractGeometryObjectType> newTemplate = new ArrayList<>();
        //遍历所有的cityjson
        for(int i = 0; i < cityJSONs.size(); i ++){
            // Made fresh for each input because template numbers in a geometry instance refer only
            // to its own file's template list.
            Map<Integer,Integer> templateIdMap= new HashMap<>();
            CityJSON cityJSONi = cityJSONs.get(i);
            //CityObjects
            Collection<AbstractCityObjectType> acts = cityJSONi.getCityObjects();
            Iterator<AbstractCityObjectType> iterator = acts.iterator();

            // vertices, as real coordinates when the input has a transform
            List<List<Double>> verticesI = realVertices(cityJSONi);
            // appearance
            List<MaterialType> mts = null;
            List<TextureType> tts = null;
            List<List<Double>> tv = null;

            // Missing appearance parts become empty lists, so the remapping code below always
            // receives non-null lists even when an input has no materials or textures.
            if(cityJSONi.isSetAppearance()){
                AppearanceType at = cityJSONi.getAppearance();
                if(at.isSetMaterials()) {
                    mts = at.getMaterials();
                }else{
                    mts = new ArrayList<>();
                }
                if(at.isSetTextures()) {
                    tts = at.getTextures();
                    tv = at.getTextureVertices();
                }else{
                    tts = new ArrayList<>();
                    tv = new ArrayList<>();
                }
            }else{
                mts = new ArrayList<>();
                tts = new ArrayList<>();
                tv = new ArrayList<>();
            }

            // Templates are remapped before city objects so templateIdMap is complete when
            // geometry instances are rewritten. Their boundaries index the input's raw template
            // vertices and go into verticesTemplateAll/templateMap, while their materials and
            // textures share the global lists. For example, if the first input brought two
            // templates, this input's template 0 becomes global template 2.
            if(cityJSONi.isSetGeometryTemplates()){
                GeometryTemplatesType gtt = cityJSONi.getGeometryTemplates();
                List<List<Double>> templatesVertices = gtt.getTemplatesVertices();
                List<AbstractGeometryObjectType> agots = gtt.getTemplates();
                for(int j = 0; j < agots.size(); j ++){
                    AbstractGeometryObjectType agot = agots.get(j);
                    changeAbstractGeometryObjectType(agot, templatesVertices, mts, tts, tv, verticesTemplateAll, templateMap);
                    templateIdMap.put(j,newTemplate.size());
                    newTemplate.add(agot);
                }
            }

            // Every geometry is remapped before the add/merge decision, so geometries copied into
            // an existing object already refer to the shared vertex list.
            while(iterator.hasNext()){
                AbstractCityObjectType act = iterator.next();
                String gmlId = act.getGmlId();

                changeAbstractGeometries(act.getGeometry(), verticesI, mts, tts, tv,templateIdMap);

                // Merging happens only when the id is already in the result and the mode is
                // APPEND; otherwise the object goes to addCityObject, where it takes the place of
                // an object with the same id in REPLACE mode.
                if(res.hasCityObject(gmlId) && combineModel.equals(CombineModel.APPEND)){
                    AbstractCityObjectType acot = res.getCityObject(gmlId);

                    /*合并children*/
                    if(act.isSetChildren()){
                        // Children and parents are added one by one, so ids already on the
                        // existing object are kept alongside the new ones.
                        Set<String> children = act.getChildren();
                        Iterator<String> childrenIterator = children.iterator();
                        while (childrenIterator.hasNext()){
                            String child = childrenIterator.next();
                            acot.addChild(child);
                        }
                    }
                    /*合并parents*/
                    if(act.isSetParents()){
                        Set<String> parents = act.getParents();
                        Iterator<String> parentIterator = parents.iterator();
                        while (parentIterator.hasNext()){
                            String parent = parentIterator.next();
                            acot.addParent(parent);
                        }
                    }
                    /*合并属性*/
                    if(act.isSetAttributes()){
                        // The object that got there first wins: each standard attribute is copied
                        // only when the existing object has not set it yet.
                        Attributes attributes = acot.getAttributes();
                        Attributes attributes1 = act.getAttributes();
                        if(attributes1.isSetClazz() && !attributes.isSetClazz()){
                            attributes.setClazz(attributes1.getClazz());
                        }
                        if(attributes1.isSetCreationDate() && !attributes.isSetCreationDate()){
                            attributes.setCreationDate(attributes1.getCreationDate());
                        }
                        if(attributes1.isSetDescription() && !attributes.isSetDescription()){
                            attributes.setDescription(attributes1.getDescription());
                        }
                        if(attributes1.isSetFunction() && !attributes.isSetFunction()){
                            attributes.setFunction(attributes1.getFunction());
                        }
                        if(attributes1.isSetName() && !attributes.isSetName()){
                            attributes.setName(attributes1.getName());
                        }
                        if(attributes1.isSetTerminationDate() && !attributes.isSetTerminationDate()){
                            attributes.setTerminationDate(attributes1.getTerminationDate());
                        }
                        if(attributes1.isSetUsage() && !attributes.isSetUsage()){
                            attributes.setUsage(attributes1.getUsage());
                        }
                        // Extension attributes are merged key by key. A key is taken from the
                        // later object only when the existing map has no non-null value for it; if
                        // the existing object has no map at all, the incoming map is used as is.
                        if(attributes1.isSetExtensionAttributes()){
                            Map<String, Object> map = attributes1.getExtensionAttributes();
                            if(attributes.isSetExtensionAttributes()){
                                Map<String, Object> extAttr = attributes.getExtensionAttributes();
                                map.forEach((key,value) -> {
                                    if(extAttr.get(key) == null){
                                        extAttr.put(key,value);
                                    }
                                });
                            }else{
                                attributes.setExtensionAttributes(map);
                            }
                        }
                    }

                    /*合并几何*/
                    List<AbstractGeometryType> agots = act.getGeometry();
                    // The later object's already remapped geometries are appended after the
                    // existing ones, not deduplicated.
                    for (int j = 0; j < agots.size(); j++) {
                        acot.addGeometry(agots.get(j));
                    }
                }else{
                    // The input's own object instance is stored in the result, carrying the
                    // geometries that were rewritten in place above.
                    res.addCityObject(act);
                }
            }
            // These are set again after every input, but they point to the same growing lists, so
            // after the last input they hold the complete merged data.
            newAT.setMaterials(newMts);
            newAT.setTextures(newTts);
            newAT.setTextureVertices(newTv);
            res.setAppearance(newAT);;
            // The result has no transform, so verticesAll holds real coordinates gathered from all
            // inputs.
            res.setVertices(verticesAll);
        }
        // Geometry templates appear in the result only when at least one input supplied a
        // template.
        if(newTemplate != null && !newTemplate.isEmpty()){
            newGtt.setTemplates(newTemplate);
            newGtt.setTemplatesVertices(verticesTemplateAll);
            res.setGeometryTemplates(newGtt);
        }
        return res;
    }

    /**
     * The input's vertices with its transform applied, v * scale + translate, so that inputs with
     * and without a transform share one list of real coordinates.
     */
    public static List<List<Double>> realVertices(CityJSON cityJSON){
        // With no transform the input's own list is returned unchanged, not a copy.
        List<List<Double>> vertices = cityJSON.getVertices();
        // A missing scale counts as 1 and a missing translate as 0. For example, vertex [1000,
        // 2000, 50] with scale [0.001, 0.001, 0.001] and translate [100, 200, 0] becomes [101.0,
        // 202.0, 0.05].
        if(!cityJSON.isSetTransform()){
            return vertices;
        }
        List<Double> scale = cityJSON.getTransform().getScale();
        List<Double> translate = cityJSON.getTransform().getTranslate();
        List<List<Double>> res = new ArrayList<>();
        for(List<Double> v : vertices){
            List<Double> real = new ArrayList<>();
            // Exactly three components are transformed and kept; any further components of a
            // vertex are dropped.
            for(int k = 0; k < 3; k ++){
                real.add(v.get(k) * (scale == null ? 1.0 : scale.get(k)) + (translate == null ? 0.0 : translate.get(k)));
            }
            res.add(real);
        }
        return res;
    }

    /**
     * Rewrites one city object's geometry list in place, against the main vertex pool
     * (verticesAll/indexMap). Geometry kinds other than geometry objects and instances are left
     * untouched.
     */
    private void changeAbstractGeometries(List<AbstractGeometryType> agts,
                                          List<List<Double>> verticesI,
                                          List<MaterialType> mts,
                                          List<TextureType> tts,
                                          List<List<Double>> tv,
                                          Map<Integer,Integer> templateIdMap
                                          ){
        for (int j = 0; j < agts.size(); j ++){
            AbstractGeometryType agt = agts.get(j);
            // This call passes the main vertex fields; the template path passes the template pool
            // through the same parameters instead.
            if(agt instanceof AbstractGeometryObjectType){
                changeAbstractGeometryObjectType((AbstractGeometryObjectType) agt, verticesI, mts, tts, tv, verticesAll, indexMap);
            }else if(agt instanceof GeometryInstanceType){
                GeometryInstanceType mpt = (GeometryInstanceType) agt;
                // A geometry instance has a single reference point, which is deduplicated into the
                // main vertex list just like any boundary vertex.
                Integer point = mpt.getReferencePoint();
                Integer newPoint = changePoint(point, verticesI, verticesAll, indexMap);
                mpt.setReferencePoint(newPoint);
                // The template number is translated from this input's local numbering to its
                // position in the merged template list.
                mpt.setTemplate(templateIdMap.get(mpt.getTemplate()));
            }
        }
    }

    /**
     * Dispatches on the boundary shape and replaces the boundaries and the material and texture
     * indices of one geometry. The verticesAll and indexMap parameters hide the fields of the same
     * name, which lets templates use their own vertex pool. Materials and textures always go into
     * the shared newMts/newTts/newTv fields.
     */
    private void changeAbstractGeometryObjectType(AbstractGeometryObjectType agt,
                                                  List<List<Double>> verticesI,
                                                  List<MaterialType> mts,
                                                  List<TextureType> tts,
                                                  List<List<Double>> tv,
                                                  List<List<Double>> verticesAll,
                                                  Map<String,Integer> indexMap){
        // In a solid, the boundary is shells, then surfaces, then rings, then vertex indices.
        // Material values have one entry per surface for each shell; texture values have one list
        // per ring for each surface of each shell.
        if(agt instanceof SolidType){
            SolidType sType = (SolidType) agt;
            List<List<List<List<Integer>>>> shells = sType.getShells();
            sType.setShells(changeShells(shells,
                    verticesI, verticesAll, indexMap));
            if(sType.isSetMaterial()){
                Collection<SolidMaterialObject> mtos = sType.getMaterial();
                for (SolidMaterialObject smo : mtos){
                    // A material given as a single value for the whole geometry has already been
                    // remapped, so its per-surface values are skipped.
                    if(changeMaterialValue(smo, mts)) continue;
                    List<List<Integer>> values = smo.getValues();
                    List<List<Integer>> newValues = changeSolidMaterialValue(
                            values,mts,newMts,mtsMap);
                    // An empty or null remap result unsets the values entirely instead of leaving
                    // an empty array behind.
                    if(newValues == null || newValues.isEmpty()){
                        smo.unsetValues();
                    }else{
                        smo.setValues(newValues);
                    }
                }
            }
            if(sType.isSetTexture()){
                Collection<SolidTextureObject> stos = sType.getTexture();
                for (SolidTextureObject sto : stos){
                    List<List<List<List<Integer>>>> values = sto.getValues();
                    List<List<List<List<Integer>>>> newValues = changeSolidTextureValue(
                            values,tts,newTts,ttsMap,tv,newTv,tvMap);
                    if(newValues == null || newValues.isEmpty()){
                        sto.unsetValues();
                    }else{
                        sto.setValues(newValues);
                    }
                }
            }
        }else if(agt instanceof AbstractSurfaceCollectionType){
            // A surface collection is a list of surfaces, each a list of rings; its material
            // values have one index per surface.
            AbstractSurfaceCollectionType ast = (AbstractSurfaceCollectionType) agt;
            List<List<List<Integer>>> surface = ast.getSurfaces();
            List<List<List<Integer>>> newSurface = changeSurface(
                    surface, verticesI, verticesAll, indexMap);
            ast.setSurfaces(newSurface);
            if(ast.isSetMaterial()){
                Collection<SurfaceCollectionMaterialObject> scmos = ast.getMaterial();
                for (SurfaceCollectionMaterialObject scmo : scmos){
                    if(changeMaterialValue(scmo, mts)) continue;
                    List<Integer> values = scmo.getValues();
                    List<Integer> newValues = changeSurfaceMaterialValue(
                            values,mts,newMts,mtsMap);
                    if(newValues == null || newValues.isEmpty()){
                        scmo.unsetValues();
                    }else{
                        scmo.setValues(newValues);
                    }
                }
            }
            if(ast.isSetTexture()){
                Collection<SurfaceCollectionTextureObject> sctos = ast.getTexture();
                for (SurfaceCollectionTextureObject scto : sctos){
                    List<List<List<Integer>>> values = scto.getValues();
                    List<List<List<Integer>>> newValues = changeSurfaceTextureValue(
                            values,tts,newTts,ttsMap,tv,newTv,tvMap);
                    if(newValues == null || newValues.isEmpty()){
                        scto.unsetValues();
                    }else{
                        scto.setValues(newValues);
                    }
                }
            }
        }else if(agt instanceof AbstractSolidCollectionType){
            // A solid collection adds one more level above the shells, and its material and
            // texture values are nested one level deeper to match.
            AbstractSolidCollectionType ast = (AbstractSolidCollectionType) agt;
            List<List<List<List<List<Integer>>>>> solids = ast.getSolids();
            List<List<List<List<List<Integer>>>>> newSolids = changeSolid(
                    solids, verticesI, verticesAll, indexMap);
            ast.setSolids(newSolids);
            if(ast.isSetMaterial()){
                Collection<SolidCollectionMaterialObject> scmos = ast.getMaterial();
                for (SolidCollectionMaterialObject scmo : scmos){
                    if(changeMaterialValue(scmo, mts)) continue;
                    List<List<List<Integer>>> values = scmo.getValues();
                    List<List<List<Integer>>> newValues = changeMultiSolidsMaterialValue(
                            values,mts,newMts,mtsMap);
                    if(newValues == null || newValues.isEmpty()){
                        scmo.unsetValues();
                    }else{
                        scmo.setValues(newValues);
                    }
                }
            }
            if(ast.isSetTexture()){
                Collection<SolidCollectionTextureObject> sctos = ast.getTexture();
                for (SolidCollectionTextureObject scto : sctos){
                    List<List<List<List<List<Integer>>>>> values = scto.getValues();
                    List<List<List<List<List<Integer>>>>> newValues =
                            changeMultiSolidsTextureValue(
                            values,tts,newTts,ttsMap,tv,newTv,tvMap);
                    if(newValues == null || newValues.isEmpty()){
                        scto.unsetValues();
                    }else{
                        scto.setValues(newValues);
                    }
                }
            }
        }else if(agt instanceof MultiLineStringType){
            // Each line string is a flat list of vertex indices, so it is remapped with the same
            // ring code.
            MultiLineStringType mlt = (MultiLineStringType) agt;
            List<List<Integer>> lineString = mlt.getLineStrings();
            List<List<Integer>> newLineString  = changeMultiLineString(
                    lineString, verticesI, verticesAll, indexMap);
            mlt.setLineStrings(newLineString);
        }else if(agt instanceof MultiPointType){
            // Points are remapped directly. Material and texture data on these simpler shapes is
            // not touched.
            MultiPointType mpt = (MultiPointType) agt;
            List<Integer> points = mpt.getPoints();
            List<Integer> newPoints  = changePoints(
                    points, verticesI, verticesAll, indexMap);
            mpt.setPoints(newPoints);
        }

    }

    //Solid
    private List<List<List<List<List<Integer>>>>> changeSolid(
            List<List<List<List<List<Integer>>>>> solid,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap) {
        // Each solid is remapped shell by shell, which keeps its structure and order while
        // replacing every vertex index.
        List<List<List<List<List<Integer>>>>> newSolid = new ArrayList<>();
        for (int i = 0; i < solid.size(); i ++){
            List<List<List<List<Integer>>>> shells = changeShells(solid.get(i),verticesI,verticesAll,verticesMap);
            newSolid.add(shells);
        }
        return newSolid;
    }

    //MultiSolidsMaterial 和 MultiSurfaceMaterial一样 转换索引
    private List<List<List<Integer>>> changeMultiSolidsMaterialValue(
            List<List<List<Integer>>> value,
            List<MaterialType> mts,
            List<MaterialType> newMts,
            Map<String,Integer> materialMap) {
        // Each inner list is one solid's per-shell material index lists; each is remapped as a
        // solid's values are.
        List<List<List<Integer>>> newValue = new ArrayList<>();
        for (int i = 0; i < value.size(); i++) {
            List<List<Integer>> list = value.get(i);
            List<List<Integer>> newList = changeSolidMaterialValue(list,mts, newMts, materialMap);
            newValue.add(newList);
        }
        return newValue;
    }

    //MultiSolidsTexture 一个solid有四维纹理
    private List<List<List<List<List<Integer>>>>> changeMultiSolidsTextureValue(
            List<List<List<List<List<Integer>>>>> value,
            List<TextureType> tts,
            List<TextureType> newTts,
            Map<String,Integer> textureMap,
            List<List<Double>> tv,
            List<List<Double>> newTv,
            Map<String,Integer> tvMap) {

        List<List<List<List<List<Integer>>>>> newValue = new ArrayList<>();
        //无纹理信息直接返回空集合
        if(value == null || value.isEmpty() || tts == null || tts.isEmpty()){
            return new ArrayList<>();
        }
        for (int i = 0; i < value.size(); i++) {
            List<List<List<List<Integer>>>> valueI = value.get(i);
            List<List<List<List<Integer>>>> newValueI = changeSolidTextureValue(
                    valueI,tts, newTts, textureMap, tv, newTv, tvMap);
            newValue.add(newValueI);
        }
        return newValue;
    }

    //Shells
    private List<List<List<List<Integer>>>> changeShells(
            List<List<List<List<Integer>>>> shells,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap) {
        // Keeps the order of shells and surfaces; only the vertex indices inside the rings change.
        List<List<List<List<Integer>>>> newShells = new ArrayList<>();
        for (int i = 0; i < shells.size(); i ++){
            List<List<List<Integer>>> shell = shells.get(i);
            List<List<List<Integer>>> newShell = changeSurface(shell,verticesI,verticesAll,verticesMap);
            newShells.add(newShell);
        }
        return newShells;
    }

    //Solid Material
    private List<List<Integer>> changeSolidMaterialValue(
            List<List<Integer>> value,
            List<MaterialType> mts,
            List<MaterialType> newMts,
            Map<String,Integer> materialMap) {
        // Each element is one shell's list of per-surface material indices, remapped through the
        // shared material map.
        List<List<Integer>> newValue = new ArrayList<>();
        for (int i = 0; i < value.size(); i++) {
            List<Integer> list = value.get(i);
            List<Integer> newList = changeSurfaceMaterialValue(
                    list,mts, newMts, materialMap);
            newValue.add(newList);
        }
        return newValue;
    }

    //Solid Texture
    private List<List<List<List<Integer>>>> changeSolidTextureValue(
            List<List<List<List<Integer>>>> value,
            List<TextureType> tts,
            List<TextureType> newTts,
            Map<String,Integer> textureMap,
            List<List<Double>> tv,
            List<List<Double>> newTv,
            Map<String,Integer> tvMap) {
        List<List<List<List<Integer>>>> newValue = new ArrayList<>();
        //无纹理直接返回空集合
        if(tts == null || tts.isEmpty() || value == null || value.isEmpty()){
            return new ArrayList<>();
        }
        for (int i = 0; i < value.size(); i++) {
            List<List<List<Integer>>> valueI = value.get(i);
            List<List<List<Integer>>> newValueI = changeSurfaceTextureValue(valueI, tts, newTts, textureMap, tv, newTv, tvMap);
            newValue.add(newValueI);
        }
        return newValue;
    }

    //surface
    private List<List<List<Integer>>> changeSurface(
            List<List<List<Integer>>> multiSurface,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap){
        // The surface lists are rebuilt as new lists; the input lists are not changed, only
        // replaced by the caller.
        List<List<List<Integer>>> newMultiSurface = new ArrayList<>();
        for (int j = 0; j < multiSurface.size(); j ++) {
            List<List<Integer>> surface = multiSurface.get(j);
            List<List<Integer>> newSurface = changeMultiLineString(surface, verticesI, verticesAll, verticesMap);
            newMultiSurface.add(newSurface);
        }
        return newMultiSurface;
    }

    /**
     * A material given as one value for the whole geometry is remapped as an entry of values is.
     * Answers whether there was such a value.
     */
    private boolean changeMaterialValue(AbstractMaterialObject mo, List<MaterialType> mts){
        // Reports false when no whole-geometry value exists, so the caller goes on to remap the
        // per-surface values.
        if(!mo.isSetValue()){
            return false;
        }
        // The single index is wrapped in a one-element list so it goes through the same
        // deduplication as per-surface indices. For example, value 3 maps to wherever this input's
        // material 3 sits in newMts.
        mo.setValue(changeSurfaceMaterialValue(Collections.singletonList(mo.getValue()), mts, newMts, mtsMap).get(0));
        return true;
    }

    //surface Material
    private List<Integer> changeSurfaceMaterialValue(
            List<Integer> value,
            List<MaterialType> mts,
            List<MaterialType> newMts,
            Map<String,Integer> materialMap) {
        List<Integer> newList = new ArrayList<>();
        // A null list stays null, and a null entry inside the list stays null. Either one means no
        // material for that position.
        if(value == null){
            return null;
        }
        for (int j = 0; j < value.size(); j ++){
            Integer index = value.get(j);
            Integer newIndex  = null;
            if(index != null){
                // The index is local to this input's material list; the material's JSON text
                // decides whether it is new. Two inputs with equal materials therefore both point
                // to the index of the first one stored.
                MaterialType mt = mts.get(index);
                // Two materials count as equal only when every serialized field matches.
                String mtString = gson.toJson(mt);
                if(materialMap.get(mtString) != null){
                    newIndex = materialMap.get(mtString);
                }else{
                    newIndex = newMts.size();
                    materialMap.put(mtString, newIndex);
                    newMts.add(mt);
                }
            }
            newList.add(newIndex);
        }
        return newList;
    }

    //surface Texture
    private List<List<List<Integer>>> changeSurfaceTextureValue(
            List<List<List<Integer>>> value,
            List<TextureType> tts,
            List<TextureType> newTts,
            Map<String,Integer> textureMap,
            List<List<Double>> tv,
            List<List<Double>> newTv,
            Map<String,Integer> tvMap) {
        // Each innermost list is one ring: position 0 is a texture index and each later position
        // is a texture vertex index. For example, [2, 10, 11, 12] becomes [index of texture 2 in
        // newTts, then the indexes of texture vertices 10, 11 and 12 in newTv].
        if(tts != null && !tts.isEmpty() && value != null && !value.isEmpty()){
            List<List<List<Integer>>> newValueI = new ArrayList<>();
            for (int j = 0; j < value.size(); j ++){
                List<List<Integer>> valueJ  = value.get(j);
                List<List<Integer>> newValueJ = new ArrayList<>();
                if(valueJ != null){
                    for (int k = 0; k < valueJ.size(); k ++){
                        List<Integer> valueK = valueJ.get(k);
                        List<Integer> newValueK = new ArrayList<>();
                        // A null or empty ring entry is written as null, so positions stay aligned
                        // with the boundary rings.
                        if(valueK != null && valueK.size() > 0){
                            for (int l = 0; l < valueK.size(); l ++){
                                Integer index  = valueK.get(l);
                                Integer newIndex = null;
                                if(index != null){
                                    // Only the first position of a ring is a texture reference;
                                    // all later positions go through the texture vertex branch.
                                    if(l == 0){
                                        if(tts.size() == index){
                                            System.out.println("?");
                                        }
                                        TextureType tt = tts.get(index);
                                        String ttString = gson.toJson(tt);
                                        if(textureMap.get(ttString) != null){
                                            newIndex = textureMap.get(ttString);
                                        }else{
                                            newIndex = newTts.size();
                                            newTts.add(tt);
                                            textureMap.put(ttString,newIndex);
                                        }
                                    }else{
                                        // Texture vertices are matched by their coordinate text,
                                        // so identical UV pairs from different inputs or textures
                                        // share one entry.
                                        List<Double> t = tv.get(index);
                                        if(tvMap.get(t.toString()) != null){
                                            newIndex = tvMap.get(t.toString());
                                        }else{
                                            newIndex = newTv.size();
                                            newTv.add(t);
                                            tvMap.put(t.toString(),newIndex);
                                        }
                                    }
                                }
                                newValueK.add(newIndex);
                            }
                            newValueJ.add(newValueK);
                        }else{
                            newValueJ.add(null);
                        }
                    }
                }else{
                    // A null surface entry is passed through unchanged, keeping its place among
                    // the surfaces.
                    newValueJ = valueJ;
                }
                newValueI.add(newValueJ);
            }
            return newValueI;
        }
        // Reached when this input has no textures or there are no values; the callers treat the
        // empty result as "unset the values".
        return new ArrayList<>();
    }


    /*多线集合*/
    private List<List<Integer>> changeMultiLineString(
            List<List<Integer>> multiMultiLineString,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap){
        // Used both for line strings and for surface rings, since both are flat lists of vertex
        // indices.
        List<List<Integer>> newMultiMultiLineString = new ArrayList<>();
        for (int k = 0; k < multiMultiLineString.size(); k ++){
            List<Integer> points = multiMultiLineString.get(k);
            List<Integer> newPoints = changePoints(points, verticesI, verticesAll, verticesMap);
            newMultiMultiLineString.add(newPoints);
        }
        return newMultiMultiLineString;
    }

    /*点集合*/
    private List<Integer> changePoints(
            List<Integer> points,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap) {
        // Every index must be valid in verticesI. A null index or an index past the end of the
        // list fails with an exception instead of being skipped.
        List<Integer> newPoints = new ArrayList<>();
        for (int l = 0; l < points.size(); l ++){
            Integer index = points.get(l);
            List<Double> point = verticesI.get(index);
            newPoints.add(changePoint(index, verticesI, verticesAll, verticesMap));
        }
        return newPoints;
    }

    /*按坐标去重，返回合并后的顶点索引*/
    private Integer changePoint(
            Integer index,
            List<List<Double>> verticesI,
            List<List<Double>> verticesAll,
            Map<String,Integer> verticesMap) {
        // Deduplicates by the exact text of the coordinate list. Points that differ in any digit
        // stay separate, and an index seen earlier reuses its earlier slot. For example, with
        // verticesAll already holding 7 points, an unseen point gets index 7.
        List<Double> point = verticesI.get(index);
        if(verticesMap.get(point.toString()) != null){
            return verticesMap.get(point.toString());
        }else{
            // The new index is always the current list size, so indexes stay dense and follow the
            // order of first use.
            Integer newIndex = verticesAll.size();
            verticesMap.put(point.toString(),newIndex);
            verticesAll.add(point);
            return newIndex;
        }
    }
}
