/*
 * Holds a whole SEM dataset in memory: entities, plus the materials, textures, templates, images,
 * texture vertices, metadata, extension schemas, link objects, attributes and dynamizers they draw
 * on. Entities are found by uuid through linear scans. Materials, textures, templates and texture
 * vertices are fetched by their position in their lists. Persistence goes through whichever DB
 * DBFactory picks for a file, and that DB receives this whole object. No constructor is declared,
 * so every list starts null and must be set before the add, size or lookup methods run.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SEMMemoryObject implements SEMObject {
    private List<Entity> entities;
    private Metadata metadata;
    private List<Material> materials;
    private List<Texture> textures;
    private List<ExtensionSchema> extensionSchema;
    private List<Templates> templates;
    private List<Image> images;
    private List<LinkObject> linkObjects;
    private List<Attribute> attribute;
    private List<List<Double>> textureVertices;
    private List<Dynamizer> dynamizers;

    @Override
    public List<Dynamizer> getDynamizers() {
        return dynamizers;
    }

    @Override
    public void setDynamizers(List<Dynamizer> dynamizers) {
        this.dynamizers = dynamizers;
    }

    @Override
    public List<Entity> getEntities() {
        return this.entities;
    }

    @Override
    public Integer getEntitiesSize() {
        return this.entities.size();
    }


    @Override
    public List<Entity> getEntities(Integer start, Integer end) {
        // start counts from 1 and end is exclusive in that count. For example, start 2 and end 5
        // give size 3 and read indices 1, 2 and 3, which are the second to fourth entities. An end
        // not above start yields an empty list, and start 0 reads index -1 and throws.
        List<Entity> res = new ArrayList<>();
        Integer size = end - start;
        for (int i = 0; i < size; i++) {
            res.add(entities.get(start - 1 + i));
        }
        return res;
    }

    @Override
    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    /**
     * This appends to the list given to setEntities, so the caller's list changes too.
     */
    public void addEntity(Entity entity) {
        this.entities.add(entity);
    }

    public void addEntities(List<Entity> entities) {
        this.entities.addAll(entities);
    }

    @Override
    public Metadata getMetadata() {
        return this.metadata;
    }

    @Override
    public Map<String, Object> getMetadataMap() {
        // Only referenceSystem is copied into the map; both metadata and its inner MetadataData
        // must be non-null.
        Map<String, Object> map = new HashMap<>();
        MetadataData md = metadata.getMetadata();
        map.put("referenceSystem", md.getReferenceSystem());
        return map;
    }

    @Override
    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public List<Material> getMaterials() {
        return this.materials;
    }

    @Override
    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }

    @Override
    public Material getMaterial(Integer index) {
        return this.materials.get(index);
    }

    @Override
    public List<Texture> getTextures() {
        return textures;
    }

    @Override
    public void setTextures(List<Texture> textures) {
        this.textures = textures;
    }

    @Override
    public Texture getTexture(Integer index) {
        return this.textures.get(index);
    }

    @Override
    public List<ExtensionSchema> getExtensionSchema() {
        return extensionSchema;
    }

    @Override
    public void setExtensionSchema(List<ExtensionSchema> extensionSchema) {
        this.extensionSchema = extensionSchema;
    }

    @Override
    public List<Templates> getTemplates() {
        return templates;
    }

    @Override
    public Templates getTemplates(Integer index) {
        return this.templates.get(index);
    }

    @Override
    public void setTemplates(List<Templates> templates) {
        this.templates = templates;
    }

    @Override
    public List<Image> getImages() {
        return images;
    }

    @Override
    public void setImages(List<Image> images) {
        this.images = images;
    }

    @Override
    public List<LinkObject> getLinkObjects() {
        return linkObjects;
    }

    @Override
    public void setLinkObjects(List<LinkObject> linkObjects) {
        this.linkObjects = linkObjects;
    }

    @Override
    public List<Attribute> getAttribute() {
        return attribute;
    }

    @Override
    public void setAttribute(List<Attribute> attribute) {
        this.attribute = attribute;
    }

    @Override
    public List<List<Double>> getTextureVertices() {
        return textureVertices;
    }

    @Override
    public List<Double> getTectureVertice(Integer index) {
        return this.textureVertices.get(index);
    }

    @Override
    public void setTextureVertices(List<List<Double>> textureVertices) {
        this.textureVertices = textureVertices;
    }

    @Override
    public Map<Integer, List<Double>> getTextureVerticesPart(List<Integer> indexList) {
        // Keys are the requested indices, so a repeated index appears once. An index out of range
        // throws IndexOutOfBoundsException.
        Map<Integer, List<Double>> map = new HashMap<>();
        for (Integer index : indexList) {
            map.put(index, this.textureVertices.get(index));
        }

        return map;
    }

    @Override
    public void updateEntity(String gmlid, String newGmlid, String entityData) {
        // Only the first entity whose uuid equals gmlid is changed, and no match leaves everything
        // as it was. A null or empty newGmlid keeps the uuid and a null entityData keeps the data,
        // so each part can be updated on its own.
        List<Entity> entities = this.getEntities();
        Entity entity;
        String uuid;
        for (int i = 0; i < entities.size(); i++) {
            entity = entities.get(i);
            uuid = entity.getUuid();
            if (uuid.equals(gmlid)) {
                if (newGmlid != null && !newGmlid.equals("")) {
                    entity.setUuid(newGmlid);
                }
                if (entityData != null) {
                    entity.setData(entityData);
                }
                break;
            }
        }
    }

    @Override
    public Entity getEntitiesById(String id) {
        // The first entity whose uuid matches wins; any entity with a null uuid that is reached
        // before a match throws NullPointerException.
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            if (entity.getUuid().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public List<String> getAllId() {
        // Ids come back in entity order, duplicates included.
        List<String> res = new ArrayList<>();
        String id;
        for (int i = 0; i < this.entities.size(); i++) {
            Entity entity = this.entities.get(i);
            id = entity.getUuid();
            res.add(id);
        }
        return res;
    }

    @Override
    public byte[] getImage(String url) {
        // Matching uses the file name only, after formatImageName strips any directory part:
        // textures/wall.jpg matches an image named wall.jpg. A null url formats to null and
        // matches nothing, so the result is null.
        for (int i = 0; i < this.images.size(); i++) {
            Image image = images.get(i);
            if (image.getName().equals(formatImageName(url))) {
                return image.getData();
            }
        }

        return null;
    }

    /**
     * The method splits on / first, so a\b/c.png yields c.png, and backslashes are used only when
     * no / is present. Input a/b/ yields b, because String.split drops trailing empty strings.
     */
    private String formatImageName(String imgUrl) {
        if (imgUrl == null) {
            return null;
        }
        if (imgUrl.contains("/")) {
            String[] splits = imgUrl.split("/");
            return splits[splits.length - 1];
        } else if (imgUrl.contains("\\")) {
            String[] splits = imgUrl.split("\\\\");
            return splits[splits.length - 1];
        }
        return imgUrl;
    }

    @Override
    public void writeToFile(File file) {
        // DBFactory decides which DB handles the file. When it returns null, nothing is written
        // and nothing is printed.
        DB db = DBFactory.createDB(file);
        if (db != null) {
            // The whole object is passed, so every field that insertSEMData reads must be set
            // beforehand.
            db.insertSEMData(this);
            System.out.println("success!");
        }

    }

    @Override
    public Map<Integer, Material> getMaterials(List<Integer> indexList) {
        // The map is keyed by requested index, like getTextures(List); duplicates in indexList
        // collapse to one entry.
        Map<Integer, Material> res = new HashMap<>();
        for (int i = 0; i < indexList.size(); i++) {
            res.put(indexList.get(i), this.materials.get(indexList.get(i)));
        }
        return res;
    }

    @Override
    public Map<Integer, Texture> getTextures(List<Integer> indexList) {
        Map<Integer, Texture> res = new HashMap<>();
        for (int i = 0; i < indexList.size(); i++) {
            res.put(indexList.get(i), this.textures.get(indexList.get(i)));
        }
        return res;
    }

    @Override
    public void addData(List<Entity> entities, List<Material> materials, List<Texture> textures, List<Templates> templates,
                        List<Image> images, List<List<Double>> textureVertices) {
        // The lists are appended in this order, so the added materials, textures, templates and
        // texture vertices take positions after the existing ones. Every field and argument here
        // must be non-null, and a failure partway leaves the earlier lists already extended.
        this.images.addAll(images);
        this.entities.addAll(entities);
        this.materials.addAll(materials);
        this.textures.addAll(textures);
        this.templates.addAll(templates);
        this.textureVertices.addAll(textureVertices);
    }

    @Override
    public Integer getMaterialsSize() {
        return this.materials.size();
    }

    @Override
    public Integer getTexturesSize() {
        return this.textures.size();
    }

    @Override
    public Integer getTemplatesSize() {
        return this.templates.size();
    }

    @Override
    public Integer getImagesSize() {
        return this.images.size();
    }

    @Override
    public Integer getTextureVerticesSize() {
        return this.textureVertices.size();
    }

    @Override
    public Dynamizer getDynamizer(String gmlId){
        // Returns the first dynamizer with that gmlId, or null when none matches, as SqliteDB does.
        if (dynamizers == null) {
            return null;
        }
        return dynamizers.stream().filter(d -> gmlId.equals(d.getGmlId())).findFirst().orElse(null);
    }
}
