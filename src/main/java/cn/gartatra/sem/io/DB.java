/*
 * Declares the storage operations for SEM data: bulk inserts, counts, single and batched lookups,
 * and full reads for entities, texture vertices, materials, textures, templates, images, metadata,
 * extension schemas and dynamizers. DBFactory returns an implementation of it, and any
 * implementing class must provide every method listed. Entities can be reached by string UUID, by
 * integer ID, by a list of IDs, or as a page given a start ID and a count.
 */
package cn.gartatra.sem.io;

import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.ExtensionSchema;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.LinkObject;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.tools.SEMObject;

import java.util.List;
import java.util.Map;

public interface DB {

    void insertSEMData(SEMObject semObject);

    List<String> getAllUUID();

    /**
     * Looks up by the string key, unlike getEntityByID, which takes an integer ID.
     */
    Entity getEntityByUUID(String UUID);

    void insertEntities(List<Entity> entities);

    Entity getEntityByID(Integer entityID);

    void deleteEntityById(Integer id);

    List<Integer> queryAllEntityIds();

    List<Entity> getEntityByIDs(List<Integer> entityIDs);

    void updateEntityByUUID(String UUID, String filename, String realName);

    SEMObject getSEMFromDB();

    byte[] getImageByUrl(String url);

    void insertTextureVertices(List<List<Double>> textureVertices);

    List<List<Double>> gTextureVertices();

    List<Double> gTextureVerticesByIndex(Integer index);

    Integer getTextureVerticesSizeFromDB();

    List<Double> gTextureVerticesById(Integer id);

    /**
     * Returns a map keyed by Integer, so a caller can test each requested id with containsKey
     * rather than relying on list positions.
     */
    Map<Integer, List<Double>> gTextureVerticesPart(List<Integer> ids);

    List<LinkObject> gLinkObject();

    void insertMaterial(List<Material> materials);

    void insertEntity(Entity entity);

    void insertMetadata(Metadata metadata);

    void insertTemplate(Templates templates);

    List<Image> gImagesFromDB();

    Integer getImagesSizeFromDB();

    List<Entity> gEntitiesFromDB();

    Integer gEntitiesSizeFromDB();

    /**
     * Overload of the no-argument gEntitiesFromDB, taking startId and count to bound the slice
     * that is read.
     */
    List<Entity> gEntitiesFromDB(Integer startId, Integer count);

    List<Entity> gEntitiesBySchema(int schemaId);

    Metadata gMetadataFromDB();

    Material gMaterialFromDB(Integer id);

    Integer getMaterialSize();

    Map<Integer, Material> gMaterialsFromDB(List<Integer> ids);

    /**
     * List overload of insertTemplate(Templates), so a call passing a bare null is ambiguous to
     * the compiler and needs a cast.
     */
    void insertTemplate(List<Templates> templates);

    Integer getTemplateSizeFromDB();

    void insertTexture(List<Texture> textures);

    Texture gTextureFromDB(Integer id);

    Integer getTexturesSizeFromDB();

    Texture gTextureById(Integer id);

    Templates gTemplatesFromDB(Integer id);

    Templates gTemplatesById(Integer id);

    List<Material> gMaterialFromDB();

    void insertImage(List<Image> images);

    List<Texture> gTexturesFromDB();

    Map<Integer, Texture> gTexturesFromDB(List<Integer> ids);

    List<Templates> gTemplatesFromDB();

    List<ExtensionSchema> gExtensionSchemasFromDB();

    List<Dynamizer> getDynamizers();

    /**
     * Single lookup by name, while getDynamizers returns the whole list.
     */
    Dynamizer getDynamizer(String name);

    void setDynamizers(List<Dynamizer> dynamizers);
}
