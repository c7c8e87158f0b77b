/*
 * Implements the dataset interface on a database handle created from a file, and nearly every
 * method hands straight off to a matching read, count or insert call on that handle. Setters
 * insert the given lists into the store instead of keeping them in fields. Two methods add logic
 * of their own: getMetadataMap flattens metadata into a map, and getImage cuts a url down to its
 * file name before the lookup. writeToFile opens a second database for the target file and passes
 * this object to it.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.io.DB;
import cn.gartatra.sem.io.DBFactory;
import cn.gartatra.sem.params.Attribute;
import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.ExtensionSchema;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.LinkObject;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SEMSQLObject implements SEMObject {
    /**
     * The one handle every method reads and writes through; it is set only in the constructor, so
     * the object works only if DBFactory returned a non-null handle.
     */
    private DB dbUtils = null;

    /**
     * The file given here stays the backing store for the whole life of the object; nothing
     * reopens or replaces the handle later.
     */
    public SEMSQLObject(File file) {
        dbUtils = DBFactory.createDB(file);
    }

    @Override
    public List<Entity> getEntities() {
        return dbUtils.gEntitiesFromDB();
    }

    @Override
    public Integer getEntitiesSize() {
        return dbUtils.gEntitiesSizeFromDB();
    }

    @Override
    public List<Entity> getEntities(Integer startIndex, Integer endIndex) {
        return dbUtils.gEntitiesFromDB(startIndex, endIndex);
    }

    /**
     * Calls the same insert as insertEntities, so entities are added to the store rather than kept
     * in a field.
     */
    @Override
    public void setEntities(List<Entity> entities) {
        dbUtils.insertEntities(entities);
    }

    public void insertEntities(List<Entity> entities) {
        dbUtils.insertEntities(entities);
    }

    @Override
    public Metadata getMetadata() {
        return dbUtils.gMetadataFromDB();
    }
    /**
     * Builds a map with a single key, referenceSystem, taken from the inner metadata object; no
     * other metadata field is copied. The stored Metadata and its inner object must both be
     * non-null, or the dereferences throw NullPointerException.
     */
    @Override
    public Map<String, Object> getMetadataMap() {
        Metadata metadata = dbUtils.gMetadataFromDB();
        Map<String, Object> map = new HashMap<>();
        MetadataData md = metadata.getMetadata();
        map.put("referenceSystem", md.getReferenceSystem());
        return map;
    }
    @Override
    public void setMetadata(Metadata metadata) {
        dbUtils.insertMetadata(metadata);
    }

    @Override
    public List<Material> getMaterials() {
        return dbUtils.gMaterialFromDB();
    }

    @Override
    public Material getMaterial(Integer index) {
        return dbUtils.gMaterialFromDB(index);
    }

    @Override
    public Map<Integer, Material> getMaterials(List<Integer> indexList) {
        return dbUtils.gMaterialsFromDB(indexList);
    }

    @Override
    public void setMaterials(List<Material> materials) {
        dbUtils.insertMaterial(materials);
    }

    @Override
    public List<Texture> getTextures() {
        return dbUtils.gTexturesFromDB();
    }

    @Override
    public Texture getTexture(Integer index) {
        return dbUtils.gTextureFromDB(index);
    }

    @Override
    public Map<Integer, Texture> getTextures(List<Integer> indexList) {
        return dbUtils.gTexturesFromDB(indexList);
    }

    @Override
    public void setTextures(List<Texture> textures) {
        dbUtils.insertTexture(textures);
    }

    @Override
    public List<ExtensionSchema> getExtensionSchema() {
        return dbUtils.gExtensionSchemasFromDB();
    }

    @Override
    public void setExtensionSchema(List<ExtensionSchema> extensionSchema) {

    }

    @Override
    public List<Templates> getTemplates() {
        return dbUtils.gTemplatesFromDB();
    }

    @Override
    public Templates getTemplates(Integer index) {
        return dbUtils.gTemplatesFromDB(index);
    }

    @Override
    public void setTemplates(List<Templates> templates) {
        dbUtils.insertTemplate(templates);
    }

    @Override
    public List<Image> getImages() {
        return dbUtils.gImagesFromDB();
    }

    @Override
    public void setImages(List<Image> images) {
        dbUtils.insertImage(images);
    }

    @Override
    public List<LinkObject> getLinkObjects() {
        return dbUtils.gLinkObject();
    }

    @Override
    public void setLinkObjects(List<LinkObject> linkObjects) {

    }

    @Override
    public List<Attribute> getAttribute() {
        return null;
    }

    @Override
    public void setAttribute(List<Attribute> attribute) {

    }

    @Override
    public List<List<Double>> getTextureVertices() {
        return dbUtils.gTextureVertices();
    }

    @Override
    public List<Double> getTectureVertice(Integer index) {
        return dbUtils.gTextureVerticesByIndex(index);
    }
    @Override
    public Map<Integer, List<Double>> getTextureVerticesPart(List<Integer> indexList) {
        return dbUtils.gTextureVerticesPart(indexList);
    }

    @Override
    public void setTextureVertices(List<List<Double>> textureVertices) {
        dbUtils.insertTextureVertices(textureVertices);
    }
    @Override
    public void updateEntity(String tmpUrl,String scope,String entity) {
        dbUtils.updateEntityByUUID(tmpUrl,scope,entity);
    }
    @Override
    public Entity getEntitiesById(String id) {
        return dbUtils.getEntityByUUID(id);
    }
    @Override
    public List<String> getAllId() {
        return dbUtils.getAllUUID();
    }
    /**
     * The lookup key is the bare file name, not the full url: textures/roof/a.png is looked up as
     * a.png, so images with the same name in different folders share one key.
     */
    @Override
    public byte[] getImage(String url) {
        return dbUtils.getImageByUrl(formatImageName(url));
    }

    /**
     * Keeps the text after the last separator. Forward slashes are checked first, so a path that
     * has both kinds is split only on "/": a\b/c.png yields c.png, but a/b\c.png yields b\c.png.
     * C:\tex\b.jpg yields b.jpg. Null returns null, and a name with no separator is returned
     * unchanged.
     */
    private String formatImageName(String imgUrl){
        if(imgUrl ==null){
            return null;
        }
        if(imgUrl.contains("/")){
            String[] splits = imgUrl.split("/");
            return splits[splits.length-1];
        }else if(imgUrl.contains("\\")){
            // In Java source the regex needs four backslashes to match one literal backslash.
            String[] splits = imgUrl.split("\\\\");
            return splits[splits.length-1];
        }else{
            return imgUrl;
        }
    }

    /**
     * Creates a separate database for the target file and passes this whole object to its
     * insertSEMData. If the factory returns null, nothing is written and no message is printed.
     */
    @Override
    public void writeToFile(File file) {
        // 创建目标DB
        DB db = DBFactory.createDB(file);

        if (db != null) {
           db.insertSEMData(this);
            System.out.println("success!");
        }
    }
    /**
     * Inserts through the shared handle in the order entities, materials, textures, templates,
     * texture vertices, images, which is not the parameter order.
     */
    @Override
    public void addData(List<Entity> entities,List<Material> materials,List<Texture> textures,
                        List<Templates> templates,List<Image> images,List<List<Double> > textureVertices){
        dbUtils.insertEntities(entities);
        dbUtils.insertMaterial(materials);
        dbUtils.insertTexture(textures);
        dbUtils.insertTemplate(templates);
        dbUtils.insertTextureVertices(textureVertices);
        dbUtils.insertImage(images);
    }

    /**
     * The count methods ask the store for a size directly rather than calling size() on a loaded
     * list.
     */
    @Override
    public Integer getMaterialsSize() {
        return dbUtils.getMaterialSize();
    }

    @Override
    public Integer getTexturesSize() {
        return dbUtils.getTexturesSizeFromDB();
    }

    @Override
    public Integer getTemplatesSize() {
        return dbUtils.getTemplateSizeFromDB();
    }

    @Override
    public Integer getImagesSize() {
        return dbUtils.getImagesSizeFromDB();
    }

    @Override
    public Integer getTextureVerticesSize() {
        return dbUtils.getTextureVerticesSizeFromDB();
    }
    @Override
    public List<Dynamizer> getDynamizers() {
        return dbUtils.getDynamizers();
    }

    @Override
    public void setDynamizers(List<Dynamizer> dynamizers) {
        dbUtils.setDynamizers(dynamizers);
    }

    /**
     * Looks up one dynamizer by gml id through the same handle that getDynamizers and
     * setDynamizers use.
     */
    @Override
    public Dynamizer getDynamizer(String gmlId){
        return dbUtils.getDynamizer(gmlId);
    }

}
