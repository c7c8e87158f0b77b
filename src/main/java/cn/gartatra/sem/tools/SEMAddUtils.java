/*
 * Merges two or more semantic city-model objects into one new SEMObject by folding them in pairs.
 * For each pair, the images, materials, textures, texture vertices and templates are joined and
 * deduplicated. Each item of the second object gets a mapping from its old index to its place in
 * the merged list, kept in instance maps. Those maps then rewrite the material, texture,
 * texture-vertex, template and vertex indices inside the second object's CityJSON geometries
 * before its city objects are added. City objects are merged by gmlId: one whose id already exists
 * is folded into that entity, and any other becomes a new entity.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.SolidCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SolidCollectionTextureObject;
import org.citygml4j.cityjson.appearance.SolidMaterialObject;
import org.citygml4j.cityjson.appearance.SolidTextureObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.AbstractSolidCollectionType;
import org.citygml4j.cityjson.geometry.AbstractSurfaceCollectionType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.SolidType;

public class SEMAddUtils {

    /**
     * Maps an index in the second object's texture list to its index in the merged list, for
     * example 0 to 2. It is filled by addTexture and read when texture values in geometries are
     * rewritten.
     */
    private Map<Integer, Integer> texMap = new HashMap<Integer, Integer>(); //need to change geometry information
    /**
     * Maps an index in the second object's material list to its index in the merged list. It is
     * filled by addMaterials and read by the material-rewriting methods.
     */
    private Map<Integer, Integer> matMap = new HashMap<Integer, Integer>(); //need to change geometry information
    /**
     * Maps an index in the second object's texture-vertex list to its index in the merged list. It
     * is filled by addTextureVertices and applied to every texture value entry after the first.
     */
    private Map<Integer, Integer> tvMap = new HashMap<Integer, Integer>(); //need to change geometry information
    /**
     * Maps the second object's template index to the merged template index. It is filled by
     * addTemplates and read by changeGeometryInstanceType.
     */
    private Map<Integer, Integer> templateMap = new HashMap<Integer, Integer>(); //need to change geometry template information
    /**
     * Shared Gson instance with the citygml4j CityJSON adapter factory registered, so entity and
     * template JSON strings can be parsed into CityJSON model types and written back.
     */
    public static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    /**
     * Folds the list from left to right: the result is ((s0 + s1) + s2) and so on. An empty list
     * returns a fresh empty SEMMemoryObject, and a single-element list returns that element
     * itself.
     */
    public SEMObject addSEMObject(List<SEMObject> sems) {
        SEMObject res = new SEMMemoryObject();
        for (int i = 0; i < sems.size(); i++) {
            SEMObject semObject = sems.get(i);
            // The first object is used as the accumulator directly rather than merged into an
            // empty object.
            if (i == 0) {
                res = semObject;
            } else
                res = addSEMObject(res, semObject);
        }
        return res;
    }

    /**
     * Builds a new SEMMemoryObject from the two inputs. The order of the steps matters because
     * later steps read the index maps that earlier steps fill.
     */
    public SEMObject addSEMObject(SEMObject sem, SEMObject other){
        //parameter
        List<Entity> entities = sem.getEntities();
        List<Image> images = sem.getImages();
        List<Material> materials = sem.getMaterials();
        List<Texture> textures = sem.getTextures();
        List<Templates> templates = sem.getTemplates();
        List<List<Double>> tv = sem.getTextureVertices();
        List<Dynamizer> dynamizers = sem.getDynamizers();
        Metadata metadata = sem.getMetadata();

        List<Entity> otherEntities = other.getEntities();
        List<Image> otherImages = other.getImages();
        List<Material> otherMaterials = other.getMaterials();
        List<Texture> otherTextures = other.getTextures();
        List<Templates> otherTemplates = other.getTemplates();
        List<List<Double>> otherTv = other.getTextureVertices();
        List<Dynamizer> otherDynamizers = other.getDynamizers();
        Metadata otherMetadata = other.getMetadata();

        SEMObject res = new SEMMemoryObject();

        // Images carry no index maps, so they can be joined at any point.
        res.setImages(addImage(images, otherImages));

        res.setMaterials(addMaterials(materials, otherMaterials));
        res.setTextures(addTexture(textures, otherTextures));
        res.setTextureVertices(addTextureVertices(tv, otherTv));
        res.setMetadata(addMetadata(metadata, otherMetadata));

        // The texture, material and texture-vertex maps must already be filled here, because each
        // template geometry of the second object is rewritten through them before deduplication.
        res.setTemplates(addTemplates(templates, otherTemplates)); //need change after add tex and mat;

        // Entities come after templates because geometry instances are renumbered through
        // templateMap, and their geometries also read the texture, material and texture-vertex
        // maps.
        res.setEntities(addEntity(entities, otherEntities)); //when add entity, need to judge template;
        res.setDynamizers(addDynamizer(dynamizers, otherDynamizers));
       return  res;
    }

    /**
     * Concatenates both lists, treating either side being null as empty, then removes duplicates
     * using Dynamizer equals and hashCode.
     */
    private List<Dynamizer> addDynamizer(List<Dynamizer> dynamizers, List<Dynamizer> otherDynamizers) {
        List<Dynamizer> res = new ArrayList<Dynamizer>();
        if(dynamizers != null) res.addAll(dynamizers);
        if(otherDynamizers != null){
            res.addAll(otherDynamizers);
        }
        // Passing the list through a HashSet drops duplicates, but the result order follows the
        // set's iteration order rather than the input order.
        res = new ArrayList<Dynamizer>(new HashSet<Dynamizer>(res));
        return res;
    }


    /**
     * Builds new metadata from both inputs. The version, standard, standard version and reference
     * system come from the first object only. The geographical extent is combined, and the names
     * are concatenated.
     */
    private Metadata addMetadata(Metadata metadata, Metadata otherMetadata) {
        Metadata res = new Metadata();
        // The version is copied only when the first object has one; the second object's version is
        // not consulted.
        if(metadata.getVersion() != null)res.setVersion(metadata.getVersion());
        MetadataData md = metadata.getMetadata();
        MetadataData otherMd = otherMetadata.getMetadata();
        MetadataData resMd = new MetadataData();
        md.getDatasetPointOfContact();
        List<Double> ge = md.getGeographicalExtent();
        List<Double> otherGe = otherMd.getGeographicalExtent();
        List<Double> newGe = new ArrayList<Double>();
        // If both extents are null, the merged extent stays null. If only one is present, it is
        // copied. Only when both exist are they combined by getNewGeographicalExtent.
        if(ge == null && otherGe == null){
            newGe = null;
        }else if(ge == null && otherGe != null){
            newGe.addAll(otherGe);
        }else if(otherGe == null){
            newGe.addAll(ge);
        }else {
            newGe.addAll(getNewGeographicalExtent(ge, otherGe));
        }
        resMd.setGeographicalExtent(newGe);
        // The names are joined with no separator, for example "A" and "B" give "AB". A null name
        // becomes the text "null" through string concatenation.
        resMd.setName(md.getName() + otherMd.getName());
        // The standard, standard version and reference system are taken from the first object, so
        // the second object's values are assumed to match.
        resMd.setMetadataStandardVersion(md.getMetadataStandardVersion());
        resMd.setMetadataStandard(md.getMetadataStandard());
        resMd.setReferenceSystem(md.getReferenceSystem());
        res.setMetadata(resMd);
        return res;
    }

    /**
     * Combines two extents of the form [minX, minY, minZ, maxX, maxY, maxZ] into their union box,
     * working element by element. Lists of differing length give null.
     */
    private List<Double> getNewGeographicalExtent(List<Double> ge, List<Double> otherGe) {
        Integer size = ge.size();
        Integer otherSize = otherGe.size();
        if(size != otherSize) return null;
        List<Double> res = new ArrayList<Double>();
        for(int i = 0; i < size; i ++){
            Double d = ge.get(i);
            Double d1 = otherGe.get(i);
            // The first half of the list takes the smaller value and the second half the larger.
            // For example, [0,0,0,10,10,5] and [-2,1,0,8,12,7] give [-2,0,0,10,12,7].
            if(i < size/2){
                if(d > d1){
                    res.add(d1);
                }else res.add(d);
            }else {
                if(d < d1) res.add(d1);
                else res.add(d);
            }
        }
        return res;
    }

    /**
     * Same joining as addDynamizer: a null list on either side counts as empty, and duplicates are
     * removed by Image equality, so the output order is not the input order.
     */
    private List<Image> addImage(List<Image> images, List<Image> otherImages) {
        List<Image> res = new ArrayList<Image>();
        if(images != null) res.addAll(images);
        if(otherImages != null) res.addAll(otherImages);
        // Deduplicating through a HashSet means the image order can change between merges.
        res = new ArrayList<Image>(new HashSet<Image>(res));
        return res;
    }

    /**
     * Returns the first object's entities followed by the second's. A city object whose gmlId
     * already exists is merged into the existing entity, and every other city object becomes its
     * own new entity.
     */
    private List<Entity> addEntity(List<Entity> entities, List<Entity> otherEntities) {
        List<Entity> res = new ArrayList<Entity>();
        // If one side is empty, the other side's entities are copied as they are, with no index
        // rewriting at all.
        if(entities == null || entities.size() == 0) {
            res.addAll(otherEntities);
            return res;
        }
        if(otherEntities == null || otherEntities.size() == 0){
            res.addAll(entities);
            return  res;
        }
        // The gmlId-to-position map refers to positions in entities, which are also the first
        // positions of res, because res starts as a copy of that list.
        Map<String, Integer> map = getMapFromEntity(entities);
        // Only the references are copied, so merging into an existing entity below rewrites the
        // data of the first input's Entity object itself.
        res.addAll(entities);
        for(int i = 0; i < otherEntities.size(); i ++){
            Entity entity = otherEntities.get(i);
            // Each entity of the second object is parsed on its own, so its vertex list and
            // transform stay local to that entity.
            SEMDataObject sdo = SEMDataObjectFactory.createSEMDataObject(entity);
            CityJSON cityJSON = sdo.getCityJSON();
            Collection<AbstractCityObjectType> acots = cityJSON.getCityObjects();
            for(Iterator<AbstractCityObjectType> iterator = acots.iterator(); iterator.hasNext();){
                AbstractCityObjectType acot = iterator.next();
                String gmlId = acot.getGmlId();
                // If the id exists, the existing entity is updated. Otherwise a new entity is
                // appended.
                Integer index = map.get(gmlId);
                if(index != null){ //id相同
                    Entity entity2 = res.get(index);
                    Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
                    // indexMap is filled from this source entity's vertex positions to positions
                    // in the merged vertex list. It is then used to renumber the incoming city
                    // object.
                    List<List<Double>> newVertices = getNewVertices(SEMDataObjectFactory.createSEMDataObject(entity2).getCityJSON(), cityJSON.getVertices(), indexMap);
                    insertAcotToEntity(entity2, gmlId, acot, indexMap, newVertices);
                }else{ //id不同，新增
                    // A null indexMap leaves the vertex indices as they are, because the new
                    // entity keeps this source entity's full vertex list. Material, texture and
                    // template indices are still remapped.
                    changeAcot(acot, null);
                    Entity newEntity = new Entity();
                    // The new entity holds one city object with the source entity's entire vertex
                    // list and transform, serialized back to JSON.
                    newEntity.setSchema(1);
                    CityJSON temp = new CityJSON();
                    temp.addCityObject(acot);
                    temp.setVertices(cityJSON.getVertices());
                    temp.setTransform(cityJSON.getTransform());
                    newEntity.setData(gson.toJson(temp));
                    // The id is the entity's position in the merged list, so it increases as new
                    // entities are appended.
                    newEntity.setId(res.size());
                    newEntity.setUuid(temp.getCityObjects(AbstractCityObjectType.class).get(0).getGmlId());
                    res.add(newEntity);
                }
            }
        }

        return res;
    }

    /**
     * Rewrites the geometries of a city object in place. Geometry instances get new template
     * numbers and, when indexMap is given, a new reference point. All other geometries go through
     * changeAbstractGeometryObjectType.
     */
    private void changeAcot(AbstractCityObjectType acot, Map<Integer, Integer> indexMap) {
        List<AbstractGeometryType> agts =  acot.getGeometry();
        for(int i = 0; i < agts.size(); i ++){
            AbstractGeometryType agt = agts.get(i);
            if(agt instanceof GeometryInstanceType){
                GeometryInstanceType git = (GeometryInstanceType)agt;
                // templateMap is empty when the second object contributed no templates, and then
                // the template number is kept.
                if(templateMap == null || templateMap.isEmpty()){

                }else{
                    changeGeometryInstanceType(git);
                }
                // A null indexMap means the vertices were kept whole, so the reference point stays
                // valid and is not renumbered.
                if(indexMap == null) continue;
                changeGeometryInstanceTypePointIndex(git, indexMap);
            }
            else{
                AbstractGeometryObjectType agot = (AbstractGeometryObjectType)agt;
                changeAbstractGeometryObjectType(agot, indexMap);
            }
        }
    }

    /**
     * Replaces the template number with the merged number recorded by addTemplates for the second
     * object.
     */
    private void changeGeometryInstanceType(GeometryInstanceType git) {
        git.setTemplate(templateMap.get(git.getTemplate()));
    }
    /**
     * The reference point is a vertex index, so it is renumbered through the same map as the
     * geometry vertices.
     */
    private void changeGeometryInstanceTypePointIndex(GeometryInstanceType git, Map<Integer, Integer> map) {
        git.setReferencePoint(map.get(git.getReferencePoint()));
    }

    /**
     * Replaces the existing city object with the incoming one. The incoming object is renumbered
     * into the merged vertex list, takes on the merged attributes, and gains all the old object's
     * geometries. The entity's JSON is then rewritten.
     */
    private void insertAcotToEntity(Entity entity, String gmlId, AbstractCityObjectType newAcot, Map<Integer, Integer> indexMap, List<List<Double>> newVertices) {
        SEMDataObject sdo = SEMDataObjectFactory.createSEMDataObject(entity);
        CityJSON cityJSON = sdo.getCityJSON();
        AbstractCityObjectType acot = cityJSON.getCityObject(gmlId);
        //可混合扩展属性
        changeAcot(newAcot, indexMap);
        Map<String, Object> extProp = newAcot.getAttributes().getExtensionAttributes();
        Map<String, Object> prop = acot.getAttributes().getExtensionAttributes();
        // Incoming extension attributes override existing keys only when their value is non-null.
        // If the existing object has none, the incoming map is used. If the incoming map is empty,
        // the existing attributes are kept.
        if(extProp == null || extProp.isEmpty()){

        }else{
            if(prop == null){
                prop = extProp;
            }else {
                for(String key: extProp.keySet()){
                    Object value = extProp.get(key);
                    if(value != null)
                        prop.put(key, value);
                }
            }
        }
        // Whatever the case, the merged attribute map ends up on the incoming object, which is the
        // one that stays in the entity.
        newAcot.getAttributes().setExtensionAttributes(prop);

        // The old object's geometries are appended after the incoming ones unchanged, so the city
        // object keeps both sets.
        List<AbstractGeometryType> agts = acot.getGeometry();
        Integer size = agts.size();
        for(int i = 0; i < size; i ++){
            newAcot.addGeometry(agts.get(i));
        }

        //新的  remove + add city object;
        cityJSON.removeCityObject(gmlId);
        cityJSON.addCityObject(newAcot);
        cityJSON.setVertices(newVertices);
        // The uuid is only filled in when missing; an existing uuid is kept.
        if(entity.getUuid() == null)
        entity.setUuid(gmlId);
        entity.setData(gson.toJson(cityJSON));
    }

    /**
     * Indexes the target entity's vertices by their coordinate lists and hands off to addVertices
     * to append the other entity's vertices.
     */
    private List<List<Double>> getNewVertices(CityJSON cityJSON, List<List<Double>> otherVertices, Map<Integer, Integer> indexMap) {
        List<List<Double>> vertices = cityJSON.getVertices();
        Map<List<Double>, Integer> verticesMap = new HashMap<List<Double>, Integer>();
        for(int i = 0; i < vertices.size(); i ++){
            // When a coordinate appears twice in the target, the later index overwrites the
            // earlier one in the map, so that index is the one reused.
            verticesMap.put(vertices.get(i), i);
        }
        return addVertices(vertices, verticesMap, otherVertices, indexMap);

    }

    /**
     * Appends each vertex of the other list that is not already present, matching coordinate lists
     * exactly with List equality. For every position in the other list, indexMap records where
     * that vertex now sits.
     */
    private List<List<Double>> addVertices(List<List<Double>> vertices, Map<List<Double>, Integer> verticesMap, List<List<Double>> otherVertices, Map<Integer, Integer> indexMap) {
        // Either list being empty returns the other list unchanged and leaves indexMap empty.
        // changeAbstractGeometryObjectType then skips vertex renumbering.
        if(vertices == null || vertices.isEmpty()){
            return otherVertices;
        }
        if(otherVertices == null || otherVertices.isEmpty()){
            return vertices;
        }
        // For example, the existing list [[0,0,0],[1,0,0]] and the other list [[1,0,0],[2,0,0]]
        // give indexMap {0→1, 1→2}, and [2,0,0] is appended at position 2.
        for(int i = 0; i < otherVertices.size(); i ++){
            List<Double> list = otherVertices.get(i);
            Integer index = verticesMap.get(list);
            if(index != null){
                indexMap.put(i, index);
            }else {
                Integer tempSize = vertices.size();
                indexMap.put(i,tempSize);
                verticesMap.put(list, tempSize);
                // The vertex is appended to the list passed in and also registered in verticesMap,
                // so a later repeat within the other list reuses the new position.
                vertices.add(list);
            }
        }
        return vertices;
    }

    /**
     * Parses each entity's JSON and maps every city object's gmlId to that entity's position in
     * the list.
     */
    private Map<String, Integer> getMapFromEntity(List<Entity> entities) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for(int i = 0; i < entities.size(); i ++){
            Entity entity = entities.get(i);
            String data = entity.getData();
            CityJSON cityJSON = gson.fromJson(data, CityJSON.class);
            Collection<AbstractCityObjectType> acots = cityJSON.getCityObjects();
            for(Iterator<AbstractCityObjectType> iterator = acots.iterator(); iterator.hasNext();){
                AbstractCityObjectType acot = iterator.next();
                String gmlId = acot.getGmlId();
                // If the same gmlId appears in several entities, the last one wins.
                map.put(gmlId, i);
            }
        }
        return  map;
    }

    /**
     * Merges textures, treating two textures as the same when getString() is equal. The first list
     * keeps its order and positions, and new textures from the second list are appended.
     */
    private List<Texture> addTexture(List<Texture> textures, List<Texture> otherTextures) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<Texture> res = new ArrayList<Texture>();
        //check
        if(textures == null || textures.isEmpty()){
            return otherTextures;
        }
        if(otherTextures == null || otherTextures.isEmpty()){
            return textures;
        }
        // The first object's textures keep their indices, so its geometries need no rewriting.
        for(int i = 0; i < textures.size(); i ++){
            Texture texture = textures.get(i);
            map.put(texture.getString(), i);
            res.add(texture);
        }
        for(int i = 0; i < otherTextures.size(); i ++){
            Texture tex = otherTextures.get(i);
            String string = tex.getString();
            Integer temp = map.get(string);
            // For example, with the first list [A, B] and the second list [B, C], texMap becomes
            // {0→1, 1→2} and the merged list becomes [A, B, C].
            if(temp == null){
                Integer tempSize = res.size();
                map.put(string, tempSize);
                texMap.put(i, tempSize);
                res.add(tex);
            }else {
                texMap.put(i, temp);
            }
        }
        return res;
    }

    /**
     * Merges materials exactly as addTexture does, matching on getString(). The second object's
     * old-to-new positions are recorded in matMap, and the result is returned early when either
     * side is empty.
     */
    private List<Material> addMaterials(List<Material> materials, List<Material> otherMaterials) {
        //check
        if(materials == null || materials.isEmpty()){
            return otherMaterials;
        }
        if(otherMaterials == null || otherMaterials.isEmpty()){
            return materials;
        }
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<Material> res = new ArrayList<Material>();
        for(int i = 0; i < materials.size(); i ++){
            Material material = materials.get(i);
            map.put(material.getString(), i);
            res.add(material);
        }
        for(int i = 0; i < otherMaterials.size(); i ++){
            Material mat = otherMaterials.get(i);
            String string = mat.getString();
            Integer temp = map.get(string);
            if(temp == null){
                Integer tempSize = res.size();
                map.put(string, tempSize);
                matMap.put(i, tempSize);
                res.add(mat);
            }else {
                matMap.put(i, temp);
            }
        }
        return res;
    }

    private List<Templates> addTemplatesWithoutTexMat(List<Templates> templates, List<Templates> otherTemplates) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<Templates> res = new ArrayList<Templates>();
        for(int i = 0; i < templates.size(); i ++){
            Templates template = templates.get(i);
            String data = template.getData();
            map.put(data, i);
            res.add(template);
        }
        for(int i = 0; i < otherTemplates.size(); i ++){
            Templates template = otherTemplates.get(i);
            String data = template.getData();
            Integer index = map.get(data);
            if(index == null){
                Integer tempSize = res.size();
                map.put(data, tempSize);
                templateMap.put(i, tempSize);
                res.add(template);
            }else {
                templateMap.put(i, index);
            }
        }
        return res;
    }

    /**
     * Merges templates after rewriting each template of the second object through the material and
     * texture maps. Two templates are treated as the same only when their resulting JSON text is
     * equal. templateMap receives the merged position of each template from the second object.
     */
    private List<Templates> addTemplates(List<Templates> templates, List<Templates> otherTemplates) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        List<Templates> res = new ArrayList<Templates>();
        // The first object's templates are keyed by their stored JSON text without being parsed or
        // reserialized.
        if(templates != null){
            for(int i = 0; i < templates.size(); i ++){
                Templates template = templates.get(i);
                String data = template.getData();
                map.put(data, i);
                res.add(template);
            }
        }
        if(otherTemplates != null){
            for(int i = 0; i < otherTemplates.size(); i ++){
                Templates template = otherTemplates.get(i);
                String data = template.getData();
                // Parsing the template into geometry objects lets the material and texture indices
                // be rewritten before comparison, so templates that differ only in numbering can
                // match.
                GeometryTemplatesType gtt = gson.fromJson(data, GeometryTemplatesType.class);
                List<AbstractGeometryObjectType> agots = gtt.getTemplates();
                for(int j = 0; j < agots.size(); j ++){
                    // Each template keeps its own vertices, so only the material and texture
                    // maps apply.
                    changeAbstractGeometryObjectType(agots.get(j), null);
                }
                //去重
                String newData = gson.toJson(gtt);
                // A match needs the reserialized text to equal a first-object template's stored
                // text character for character.
                if(map.containsKey(newData)){
                    Integer index = map.get(newData);
                    templateMap.put(i, index);
                }else{
                    // The Templates record of the second object is changed in place and now
                    // holds the rewritten geometries with their vertices.
                    template.setData(newData);
                    map.put(newData, res.size());
                    templateMap.put(i, res.size());
                    res.add(template);
                }
            }
        }
        return res;

    }

    /**
     * Applies whichever of the three remappings has data: material indices, texture plus
     * texture-vertex indices, and vertex indices. An empty or null map leaves that kind of index
     * as it is.
     */
    private void changeAbstractGeometryObjectType(AbstractGeometryObjectType agot, Map<Integer, Integer> indexMap) {
        if(matMap == null || matMap.isEmpty()){

        }else{
            changeGeometryMat(agot);
        }
        if(texMap == null || texMap.isEmpty()){

        }else {
            changeGeometryTex(agot);
        }
        if(indexMap == null || indexMap.isEmpty()){

        }else {
            changeGeometryPointIndex(agot, indexMap);
        }
    }

    /**
     * Dispatches by geometry type to the loop with the right nesting depth for its vertex indices.
     * Geometry types not listed here are left unchanged.
     */
    private void changeGeometryPointIndex(AbstractGeometryObjectType agot, Map<Integer, Integer> indexMap) {
        if(agot instanceof AbstractSurfaceCollectionType){
            AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
            changeAbstractSurface(asct, indexMap);
        }else if(agot instanceof SolidType){
            SolidType st = (SolidType)agot;
            changeSolidType(st, indexMap);
        }else if(agot instanceof AbstractSolidCollectionType){
            AbstractSolidCollectionType asct = (AbstractSolidCollectionType)agot;
            changeAbstractSolidType(asct, indexMap);
        }else if(agot instanceof MultiLineStringType){
            MultiLineStringType mlst = (MultiLineStringType)agot;
            changeMultiLineString(mlst, indexMap);
        }else if(agot instanceof MultiPointType){
            MultiPointType mpt = (MultiPointType)agot;
            changeMultiPointType(mpt, indexMap);
        }
    }

    /**
     * A MultiLineString holds a list of lines, and each line is a list of vertex indices. Every
     * index is replaced by its mapped value in place.
     */
    private void changeMultiLineString(MultiLineStringType mlst, Map<Integer, Integer> indexMap) {
        List<List<Integer>> lineString = mlst.getLineStrings();
        for(int j = 0; j < lineString.size(); j ++){
            List<Integer> line = lineString.get(j);
            for(int k = 0; k < line.size(); k ++){
                Integer index = line.get(k);
                line.set(k, indexMap.get(index));
            }
        }
    }

    /**
     * A MultiPoint holds a flat list of vertex indices, each replaced in place through indexMap.
     */
    private void changeMultiPointType(MultiPointType mpt, Map<Integer, Integer> indexMap) {
        List<Integer> points = mpt.getPoints();
        for(int k = 0; k < points.size(); k ++){
            Integer index = points.get(k);
            points.set(k, indexMap.get(index));
        }
    }

    /**
     * A surface collection nests indices as surfaces, then rings, then vertex indices. Every
     * vertex index in every ring is remapped.
     */
    private void changeAbstractSurface(AbstractSurfaceCollectionType asct, Map<Integer, Integer> indexMap) {
        List<List<List<Integer>>> multiSurfaces = asct.getSurfaces();
        for(int i = 0; i < multiSurfaces.size(); i ++){
            List<List<Integer>> surface = multiSurfaces.get(i);
            for(int j = 0; j < surface.size(); j ++){
                List<Integer> line = surface.get(j);
                for(int k = 0; k < line.size(); k ++){
                    Integer index = line.get(k);
                    line.set(k, indexMap.get(index));
                }
            }
        }
    }

    /**
     * A solid adds one more level: shells, then surfaces, then rings, then vertex indices.
     */
    private void changeSolidType(SolidType st, Map<Integer, Integer> indexMap) {
        List<List<List<List<Integer>>>> shells = st.getShells();
        for(int i = 0; i < shells.size(); i ++){
            List<List<List<Integer>>> multiSurfaces = shells.get(i);
            for(int j = 0; j < multiSurfaces.size(); j ++){
                List<List<Integer>> surface = multiSurfaces.get(j);
                for(int k = 0; k < surface.size(); k ++){
                    List<Integer> line = surface.get(k);
                    for(int l = 0; l < line.size(); l ++){
                        Integer index = line.get(l);
                        line.set(l, indexMap.get(index));
                    }
                }
            }
        }
    }

    /**
     * A solid collection nests solids, shells, surfaces, rings and vertex indices, which makes
     * five levels of lists before the vertex indices are renumbered.
     */
    private void changeAbstractSolidType(AbstractSolidCollectionType asct, Map<Integer, Integer> indexMap) {
        List<List<List<List<List<Integer>>>>> solids = asct.getSolids();
        for(int i = 0; i < solids.size(); i ++){
            List<List<List<List<Integer>>>> shells = solids.get(i);
            for(int j = 0; j < shells.size(); j ++){
                List<List<List<Integer>>> multiSurfaces = shells.get(j);
                for(int k = 0; k < multiSurfaces.size(); k ++){
                    List<List<Integer>> surface = multiSurfaces.get(k);
                    for(int l = 0; l < surface.size(); l ++){
                        List<Integer> line = surface.get(l);
                        for(int m = 0; m < line.size(); m++){
                            Integer index = line.get(m);
                            line.set(m, indexMap.get(index));
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches material rewriting by geometry type, and only when the geometry has material
     * values set. Other types such as points and lines carry no material here.
     */
    private void changeGeometryMat(AbstractGeometryObjectType agot) {
        if(agot instanceof AbstractSurfaceCollectionType){
            AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
            if(asct.isSetMaterial()){
                changeMultiSurfaceTypeMat(asct);
            }
        }else if(agot instanceof SolidType){
            SolidType st = (SolidType)agot;
            if(st.isSetMaterial()){
                changeSolidTypeMat(st);

            }
        }else if (agot instanceof AbstractSolidCollectionType){
            AbstractSolidCollectionType asct = (AbstractSolidCollectionType)agot;
            if(asct.isSetMaterial()){
                changeAbstractSolidTypeMat(asct);

            }
        }
    }

    /**
     * For surface collections, each material theme holds one material index per surface. Every
     * index is renumbered through matMap.
     */
    private void changeMultiSurfaceTypeMat(AbstractSurfaceCollectionType asct) {
        Collection<SurfaceCollectionMaterialObject> scmos = asct.getMaterial();
        for(Iterator<SurfaceCollectionMaterialObject> iterator = scmos.iterator();iterator.hasNext();){
            SurfaceCollectionMaterialObject scmo = iterator.next();
            List<Integer> values = scmo.getValues();
            for(int i = 0; i < values.size(); i ++){
                Integer value = values.get(i);
                // A null entry means the surface has no material, so it is left null.
                if(value != null){
                    values.set(i, matMap.get(value));
                }
            }
        }
    }

    /**
     * For solids, each theme's values are grouped per shell, with one material index per surface.
     * Null shells and null entries are skipped.
     */
    private void changeSolidTypeMat(SolidType st){
        Collection<SolidMaterialObject> smos = st.getMaterial();
        for (Iterator<SolidMaterialObject >iterator = smos.iterator(); iterator.hasNext();){
            SolidMaterialObject smo = iterator.next();
            List<List<Integer>> values = smo.getValues();
            for(int i = 0; i < values.size(); i ++){
                List<Integer> list = values.get(i);
                if(list != null) {
                    for (int j = 0; j < list.size(); j ++){
                        Integer value = list.get(j);
                        if(value != null) {
                            list.set(j, matMap.get(value));
                        }
                    }
                }
            }
        }
    }

    /**
     * For solid collections, material values are grouped by solid, then shell, then surface.
     */
    private void changeAbstractSolidTypeMat(AbstractSolidCollectionType asct){
        Collection<SolidCollectionMaterialObject> scmos = asct.getMaterial();
        for(Iterator<SolidCollectionMaterialObject> iterator = scmos.iterator(); iterator.hasNext();){
            SolidCollectionMaterialObject scmo = iterator.next();
            List<List<List<Integer>>> values = scmo.getValues();
            for(int i = 0; i < values.size(); i ++){
                List<List<Integer>> list = values.get(i);
                if(list != null) {
                    for (int j = 0; j < list.size(); j ++){
                        List<Integer> list2 = list.get(j);
                        if(list2 != null) {
                            for (int k = 0; k < list2.size(); k ++) {
                                Integer value = list2.get(k);
                                // No null check is made at this level, but HashMap.get(null)
                                // returns null when no null key was stored, so a null entry stays
                                // null.
                                list2.set(k, matMap.get(value));
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Dispatches texture rewriting by geometry type, and only when texture values are set on the
     * geometry.
     */
    private void changeGeometryTex(AbstractGeometryObjectType agot) {
        if(agot instanceof AbstractSurfaceCollectionType){
            AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
            if(asct.isSetTexture()){
                changeMultiSurfaceTypeTex(asct);
            }
        }else if(agot instanceof SolidType){
            SolidType st = (SolidType)agot;
            if(st.isSetTexture()){
                changeSolidTypeTex(st);
            }
        }else if (agot instanceof AbstractSolidCollectionType){
            AbstractSolidCollectionType asct = (AbstractSolidCollectionType)agot;
            if(asct.isSetTexture()){
                changeAbstractSolidTypeTex(asct);
            }
        }
    }

    /**
     * For surface collections, each texture theme holds values per surface, then per ring. Each
     * ring entry is a list whose first item is remapped through texMap and whose remaining items
     * are remapped through tvMap.
     */
    private void changeMultiSurfaceTypeTex(AbstractSurfaceCollectionType asct) {
        Collection<SurfaceCollectionTextureObject> scmos = asct.getTexture();
        for(Iterator<SurfaceCollectionTextureObject> iterator = scmos.iterator(); iterator.hasNext();){
            SurfaceCollectionTextureObject scmo = iterator.next();
            List<List<List<Integer>>> values = scmo.getValues();
            if(values == null) continue;
            for(int i = 0; i < values.size(); i ++){
                List<List<Integer>> list = values.get(i);
                if(list != null) {
                    for (int j = 0; j < list.size(); j ++){
                        List<Integer> list2 = list.get(j);
                        if(list2 != null) {
                            // first entry is the texture index, the rest are texture vertex indices
                            for (int k = 0; k < list2.size(); k ++) {
                                Integer value = list2.get(k);
                                if(k == 0){
                                    list2.set(0, texMap.get(value));
                                }else {
                                    list2.set(k, tvMap.get(value));
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Same as the surface case with a shell level added. For example, the ring entry [3, 10, 11,
     * 12] with texMap {3→1} and tvMap {10→40, 11→41, 12→42} becomes [1, 40, 41, 42].
     */
    private void changeSolidTypeTex(SolidType st) {
        Collection<SolidTextureObject> stos = st.getTexture();
        for(Iterator<SolidTextureObject> iterator = stos.iterator(); iterator.hasNext();){
            SolidTextureObject sto = iterator.next();
            List<List<List<List<Integer>>>> values = sto.getValues();
            if(values == null) continue;
            for(int i = 0; i < values.size(); i ++){
                List<List<List<Integer>>> list = values.get(i);
                if(list != null) {
                    for (int j = 0; j < list.size(); j ++){
                        List<List<Integer>> list2 = list.get(j);
                        if(list2 != null) {
                            for (int k = 0; k < list2.size(); k ++) {
                                List<Integer> list3 = list2.get(k);
                                if(list3 != null) {
                                    for (int l = 0; l < list3.size(); l++) {
                                        Integer value = list3.get(l);
                                        if(l == 0){
                                            list3.set(0, texMap.get(value));
                                        }else {
                                            list3.set(l, tvMap.get(value));
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * For solid collections, texture values are nested by solid, shell, surface and ring. The ring
     * lists are rewritten with the same texture-first, vertices-after rule.
     */
    private void changeAbstractSolidTypeTex(AbstractSolidCollectionType asct) {
        Collection<SolidCollectionTextureObject> sctos = asct.getTexture();
        for(Iterator<SolidCollectionTextureObject> iterator = sctos.iterator(); iterator.hasNext();){
            SolidCollectionTextureObject scto = iterator.next();
            List<List<List<List<List<Integer>>>>> values = scto.getValues();
            if(values == null) continue;
            for(int i = 0; i < values.size(); i ++){
                List<List<List<List<Integer>>>> list = values.get(i);
                if(list != null) {
                    for (int j = 0; j < list.size(); j ++){
                        List<List<List<Integer>>> list2 = list.get(j);
                        if(list2 != null) {
                            for (int k = 0; k < list2.size(); k ++) {
                                List<List<Integer>> list3 = list2.get(k);
                                if(list3 != null) {
                                    for(int l = 0; l < list3.size(); l ++){
                                        List<Integer> list4 = list3.get(l);
                                        for (int m = 0; m < list4.size(); m ++) {
                                            Integer value = list4.get(m);
                                            if(m == 0){
                                                list4.set(0, texMap.get(value));
                                            }else {
                                                list4.set(m, tvMap.get(value));
                                            }
                                        }
                                    }

                                }
                            }
                        }

                    }
                }
            }
        }
    }


    /**
     * Merges the texture-vertex coordinate lists, matching them exactly by List equality. The
     * first list keeps its positions, and tvMap records where each of the second object's texture
     * vertices ends up.
     */
    private List<List<Double>> addTextureVertices(List<List<Double>> tv, List<List<Double>> otherTv) {
        if(tv == null || tv.isEmpty()){
            return otherTv;
        }
        if(otherTv == null || otherTv.isEmpty()){
            return tv;
        }
        // The map is keyed by coordinate lists such as [0.5, 0.25], so identical UV pairs from the
        // two objects share one merged entry.
        Map<List<Double>, Integer> map = new HashMap<List<Double>, Integer>();
        List<List<Double>> res = new ArrayList<List<Double>>();
        for(int i = 0; i < tv.size(); i ++){
            List<Double> list = tv.get(i);
            map.put(list, i);
            res.add(list);
        }
        for(int i = 0; i < otherTv.size(); i ++){
            List<Double> list = otherTv.get(i);
            Integer index = map.get(list);
            // A new coordinate is appended and registered in the map, so a later repeat within the
            // second list reuses that entry. A coordinate already present only records the
            // existing position in tvMap.
            if(index == null){
                Integer tempSize = res.size();
                map.put(list, tempSize);
                tvMap.put(i, tempSize);
                res.add(list);
            }else
            tvMap.put(i, index);
        }
        return res;
    }
}
