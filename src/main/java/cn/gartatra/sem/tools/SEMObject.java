/*
 * Declares the operations for reading and writing one SEM dataset: entities, metadata, materials,
 * textures, templates, images, link objects, attributes, texture vertices and dynamizers. Most
 * collections can be read whole, counted, fetched by a single index, or fetched by a list of
 * indices into a map, and replaced or added through setters. Entities can also be listed, looked
 * up and updated by an id string, images fetched by url, and dynamizers by gml id. writeToFile
 * copies the dataset into another file, and addData adds several collections in one call.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.Attribute;
import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.ExtensionSchema;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.LinkObject;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface SEMObject {
    List<Entity> getEntities();
     Integer getEntitiesSize();
    /**
     * Returns only the entities between the two indices, so callers can page through large stores
     * together with getEntitiesSize.
     */
    List<Entity> getEntities(Integer startIndex, Integer endIndex);
    void setEntities(List<Entity> entities);

    Metadata getMetadata();
    Map<String, Object> getMetadataMap();
    void setMetadata(Metadata metadata);

    List<Material> getMaterials();
     Integer getMaterialsSize();
     void setMaterials(List<Material> materials);

    List<Texture> getTextures();

     Integer getTexturesSize() ;

    Texture getTexture(Integer index);

    /**
     * The result map is keyed by index, so callers can match each texture to the index they asked
     * for.
     */
    Map<Integer, Texture> getTextures(List<Integer> indexList);

    Material getMaterial(Integer index);

    Map<Integer, Material> getMaterials(List<Integer> indexList);

    Templates getTemplates(Integer index);

    Integer getTemplatesSize();

    void setTextures(List<Texture> textures);

    List<ExtensionSchema> getExtensionSchema();
    void setExtensionSchema(List<ExtensionSchema> extensionSchema);

    List<Templates> getTemplates();

    void setTemplates(List<Templates> templates);

    List<Image> getImages();

     Integer getImagesSize();

    void setImages(List<Image> images);

    List<LinkObject> getLinkObjects();
    void setLinkObjects(List<LinkObject> linkObjects);

    List<Attribute> getAttribute();
    void setAttribute(List<Attribute> attribute);

    List<List<Double>> getTextureVertices();

    /**
     * Texture vertices are kept as one list of doubles per vertex; this fetches only the vertices
     * at the requested indices.
     */
    Map<Integer, List<Double>> getTextureVerticesPart(List<Integer> indexList);

    void setTextureVertices(List<List<Double>> textureVertices);

    Integer getTextureVerticesSize();

    List<Double> getTectureVertice(Integer index);

    void updateEntity(String tmpUrl,String scope,String entity);
    Entity getEntitiesById(String id);
    List<String> getAllId();
    byte[] getImage(String url);

    Dynamizer getDynamizer(String gmlId);

    /**
     * 将数据写入指定的文件
     * @param file 目标文件
     */
    void writeToFile(File file);

    /**
     * 获取动态算子数据
     */
    List<Dynamizer> getDynamizers();
    void setDynamizers(List<Dynamizer> dynamizers);

    /**
     * Adds to six collections in one call; each list goes to its own store.
     */
    void addData(List<Entity> entities,List<Material> materials,List<Texture> textures,
                 List<Templates> templates,List<Image> images,List<List<Double>> textureVertices);
}
