/*
 * Converts CityJSON models into SEM objects and can also merge a further CityJSON model into an
 * existing SEM object. Metadata, dynamizers, geometry templates, materials, textures, texture
 * vertices and images are copied into the SEM object's lists. The model is split with
 * SEMCityjsonUtils, and each piece is stored as one JSON entity. When merging, every material,
 * texture, texture-vertex and template index in the incoming geometry is first moved past the
 * entries the SEM object already holds, so that the appended lists stay aligned with the indices.
 * The geometry objects are edited in place before they are serialized.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.DatasetPointOfContact;
import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.MaterialData;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.params.TextureData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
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
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.AbstractSolidCollectionType;
import org.citygml4j.cityjson.geometry.AbstractSurfaceCollectionType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.SolidType;
import org.citygml4j.cityjson.metadata.ContactDetailsType;
import org.citygml4j.cityjson.metadata.MetadataType;

public class CityjsonToSEM {
    /**
     * Shared serializer for every entity and template. The CityJSON adapter factory makes the
     * stored strings use CityJSON's own JSON layout.
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    /**
     * Builds a new SEM object from a model loaded from disk. Relative dynamizer and image paths
     * are resolved against parentFile, and name becomes the metadata name.
     */
    public SEMObject transformToSEM(CityJSON cityJSON,File parentFile, String name) throws IOException {
        SEMObject sem = new SEMMemoryObject();
        // The split is done up front but is only used at the end to build the entities, after the
        // appearance lists have been set.
        List<CityJSON> cityJSONs = SEMCityjsonUtils.splitCityjson(cityJSON);
        Metadata metadata = new Metadata();
        metadata.setVersion("1.0");
        metadata.setMetadata(changeToSEMMetadata(cityJSON.getMetadata(), name));
        sem.setMetadata(metadata);

        Map<String, Object> ext = cityJSON.getExtensionProperties();
        // The Dynamizers extension is read as a list of string maps with url and gmlId keys.
        // Entries without a url are skipped.
        if (ext != null&& ext.containsKey("Dynamizers")){
            List<Dynamizer> dynamizerList = new ArrayList<>();
            List<Map<String, String>> dynamizers = (List<Map<String, String>>)ext.get("Dynamizers");
            for (Map<String, String> temp: dynamizers){
                String url = temp.get("url");
                if (url != null){
                    // Any url that does not begin with "http" counts as a local path, and its
                    // content is embedded as bytes. Remote urls keep only the url and gmlId.
                    if (!url.startsWith("http")){
                        // Throws IOException when the canonical path leaves parentFile, so a value
                        // such as "../x" stops the whole conversion.
                        File dynamizerFile = resolveInside(parentFile, url);
                        byte[] bytes = null;
                        File tempFile = dynamizerFile;
                        // A directory is passed by absolute path to SEMZipUtils to obtain one byte
                        // array. A plain file is read whole.
                        if(dynamizerFile.isDirectory()) {
                            bytes = SEMZipUtils.compressFileToBytes(tempFile.getAbsolutePath());
                        }else{
                            bytes = Files.readAllBytes(tempFile.toPath());
                        }
                        Dynamizer dynamizer = new Dynamizer(temp.get("url"), temp.get("gmlId"), bytes);
                        dynamizerList.add(dynamizer);
                    }
                    else{
                        Dynamizer dynamizer = new Dynamizer();
                        dynamizer.setUrl(url);
                        dynamizer.setGmlId(temp.get("gmlId"));
                        dynamizerList.add(dynamizer);
                    }
                }
            }
            sem.setDynamizers(dynamizerList);
        }

        if (cityJSON.isSetGeometryTemplates()) {
            GeometryTemplatesType gtt = cityJSON.getGeometryTemplates();
            List<Templates> templates = changeToNewGeometryTemplate(gtt);
            sem.setTemplates(templates);

        }
        if (cityJSON.isSetAppearance()) {
            AppearanceType at = cityJSON.getAppearance();
            if (at.isSetMaterials()) {
                sem.setMaterials(changeToSEMMaterial(at.getMaterials()));
            }
            if (at.isSetTextures()) {
                List<TextureType> texs = at.getTextures();
                List<Texture> texSem = new ArrayList<>();
                List<Image> images = new ArrayList<>();
                // map links each raw image path to the name its image was stored under.
                // imageNameMap holds the names already taken in images, so that two different
                // paths ending in the same file name do not collide.
                Map<String, String> map = new HashMap<>();
                Map<String, String> imageNameMap = new HashMap<>();
                for (int i = 0; i < texs.size(); i++) {
                    TextureType tt = texs.get(i);
                    TextureData td = new TextureData();
                    td.setBorderColor(tt.getBorderColor());
                    // imageId is the texture's position in the source list, not the position of an
                    // image in images.
                    td.setImageId(i);
                    String imageName = formatImageName(tt.getImage());
                    td.setName(imageName);
                    if (tt.getTextureType() != null) {
                        td.setTextureType(tt.getTextureType().getValue());
                    }
                    if (tt.getType() != null) {
                        td.setType(tt.getType().getValue());
                    }
                    if (tt.getWrapMode() != null) {
                        td.setWrapMode(tt.getWrapMode().getValue());
                    }
                    // Each distinct raw path is loaded only once. Later textures that use the same
                    // path reuse the stored name and add no image.
                    String tempStr = map.get(tt.getImage());

                    if (tempStr == null) {
                        // The path is recorded before loading. If the image cannot be read, the
                        // path still counts as seen, and later textures with that path get the
                        // unrenamed file name with no image behind it.
                        map.put(tt.getImage(), imageName);
                        byte[] bs = imgToIO(parentFile.getAbsolutePath(), tt.getImage());
                        if (bs != null) {
                            Image image = new Image();
                            image.setData(bs);
                            if (imageNameMap.get(imageName) != null) {
                                // Every dot is replaced, so "a/tex.png" clashing with "b/tex.png"
                                // becomes "tex(1).png", while "x.y.png" would become
                                // "x(1).y(1).png".
                                imageName = imageName.replace(".", "(1).");
                                td.setName(imageName);
                                map.put(tt.getImage(), imageName);
                            }
                            image.setName(imageName);
                            imageNameMap.put(imageName, imageName);
                            images.add(image);
                        }
                    } else {
                        // a path seen before keeps the name its image got, renamed or not
                        td.setName(tempStr);
                    }

                    Texture temp = new Texture();
                    temp.setParam(td);
                    texSem.add(temp);
                }
                sem.setTextures(texSem);
                sem.setImages(images);
            }
            // Texture vertices are copied unchanged, because the texture order, and so every
            // texture index, is the same as in the source.
            if (at.isSetTextureVertices()) {
                sem.setTextureVertices(at.getTextureVertices());
            }
        }
        // Each piece returned by the split becomes one entity.
        sem.setEntities(getEntitiesFromCityJSON(cityJSONs));
        return sem;
    }

    /**
     * Canonicalizes both paths, so ".." segments and symbolic links are resolved before the prefix
     * check. With a null base, child is resolved against the working directory, which is also used
     * as the bound.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File baseDir = (base == null ? new File("") : base).getCanonicalFile();
        File target = new File(base, child).getCanonicalFile();
        // Path.startsWith compares whole name elements, so "/data/a2" is not counted as inside
        // "/data/a".
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Dynamizer path is outside of " + baseDir + ": " + child);
        }
        return target;
    }

    /**
     * Appends a model to an existing SEM object. Images come only from imageMap, stored under its
     * keys. The model's own geometry index lists are rewritten in place.
     */
    public void addCityjsonToSEMObject(SEMObject semObject, CityJSON cityJSON, Map<String, byte[]> imageMap) {
        Metadata metadata = semObject.getMetadata();
        // Metadata is filled only when the SEM object has none yet, using an empty name. Metadata
        // that already exists is left as it is.
        if (metadata == null || metadata.getMetadata() == null) {
            if (metadata == null) {
                metadata = new Metadata();
            }
            MetadataType metadataType = cityJSON.getMetadata();
            MetadataData md = changeToSEMMetadata(metadataType, "");
            metadata.setMetadata(md);
            metadata.setVersion("1.0");
            semObject.setMetadata(metadata);
        }

        List<Image> images = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : imageMap.entrySet()) {
            Image image = new Image();
            image.setName(entry.getKey());
            image.setData(entry.getValue());
            images.add(image);
        }

        // The material and texture flags stay false when there is no appearance, and then the
        // offsets below keep their -1 value.
        Boolean isSetApp = cityJSON.isSetAppearance();
        Boolean isSetMat = false;
        Boolean isSetTex = false;
        AppearanceType at = null;
        if (isSetApp) {
            at = cityJSON.getAppearance();
            isSetMat = at.isSetMaterials();
            isSetTex = at.isSetTextures();
        }

        // The offsets are read from semObject before addData runs, so they equal the counts
        // already stored. For example, with 3 materials stored, incoming material index 0 becomes
        // 3.
        int materialSize = -1;
        List<Material> mats = new ArrayList<>();
        if (isSetMat) {

            materialSize = semObject.getMaterialsSize();
            List<org.citygml4j.cityjson.appearance.MaterialType> mts = at.getMaterials();
            mats = changeToSEMMaterial(mts);
        }
        int texSize = -1;
        int textureVerticesSize = -1;
        List<Texture> textures = new ArrayList<>();
        List<List<Double>> textureVertices = new ArrayList<>();
        if (isSetTex) {
            texSize = semObject.getTexturesSize();

            textures = changeToSEMTexture(at.getTextures());
            // Texture vertices get their own offset, because texture index lists mix texture
            // indices with texture-vertex indices.
            textureVerticesSize = semObject.getTextureVerticesSize();

            // The vertices are appended as they are; the references to them are shifted instead.
            textureVertices = at.getTextureVertices();
        }
        List<Templates> templates = new ArrayList<>();
        int templateSize = -1;
        if (cityJSON.isSetGeometryTemplates()) {

            templateSize = semObject.getTemplatesSize();

            GeometryTemplatesType gtt = cityJSON.getGeometryTemplates();

            // Template geometry is shifted only when materials or textures are present, and it
            // must be shifted before changeToNewGeometryTemplate serializes the templates.
            if (materialSize != -1 || texSize != -1) {
                List<AbstractGeometryObjectType> agts = gtt.getTemplates();
                for (int i = 0; i < agts.size(); i++) {
                    AbstractGeometryObjectType agot = agts.get(i);
                    //改变材质和纹理index
                    changeAbstractGeometryObjectTypeMatTexIndex(agot, materialSize, texSize, textureVerticesSize);
                }
            }
            templates = changeToNewGeometryTemplate(gtt);
        }

        Collection<AbstractCityObjectType> acots = cityJSON.getCityObjects();
        for (AbstractCityObjectType acot : acots) {
            List<AbstractGeometryType> agts = acot.getGeometry();
            for (AbstractGeometryType agt : agts) {
                if (agt instanceof GeometryInstanceType) {
                    GeometryInstanceType git = (GeometryInstanceType) agt;
                    // A geometry instance points into the template list, so its template number
                    // moves by the count of templates already stored, just as material indices
                    // move.
                    Integer templateId = git.getTemplate();
                    git.setTemplate(templateId + templateSize);
                } else {
                    // Any geometry that is not an instance is cast to a geometry object and
                    // shifted in place.
                    AbstractGeometryObjectType agot = (AbstractGeometryObjectType) agt;
                    changeAbstractGeometryObjectTypeMatTexIndex(agot, materialSize, texSize, textureVerticesSize);
                }
            }
        }
        // The split comes after all index shifts, so the serialized entities carry the shifted
        // indices.
        List<CityJSON> cityJSONs = SEMCityjsonUtils.splitCityjson(cityJSON);
        List<Entity> entities = getEntitiesFromCityJSON(cityJSONs);

        // All six lists are handed over together. Because they are appended, the offsets taken
        // above stay valid.
        semObject.addData(entities, mats, textures, templates, images, textureVertices);
    }

    /**
     * 改变材质和纹理index
     *
     * @param agot 几何对象
     */
    private void changeAbstractGeometryObjectTypeMatTexIndex(AbstractGeometryObjectType agot, int matSize, int texSize, int textureVerticesSize) {
        // Each geometry kind nests its index arrays to a different depth, so each branch calls the
        // helper that matches its depth. Single material values are shifted directly, and the
        // values lists go through listAddNum, listAddNum1 or listAddNum2.
        if (agot instanceof AbstractSurfaceCollectionType) {
            AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType) agot;
            if (asct.isSetMaterial()) {
                Collection<SurfaceCollectionMaterialObject> scmos = asct.getMaterial();
                for (SurfaceCollectionMaterialObject scmo : scmos) {
                    if (scmo.isSetValue()) {
                        Integer value = scmo.getValue();
                        if (value != null) {
                            scmo.setValue(value + matSize);
                        }
                    }
                    if (scmo.isSetValues()) {
                        List<Integer> values = scmo.getValues();
                        if (values != null) {
                            listAddNum(values, matSize);
                        }
                    }
                }
            }
            if (asct.isSetTexture()) {
                Collection<SurfaceCollectionTextureObject> sctos = asct.getTexture();
                for (SurfaceCollectionTextureObject scto : sctos) {
                    if (scto.isSetValues()) {
                        List<List<List<Integer>>> values = scto.getValues();
                        if (values != null) {
                            texListAddNum(values, texSize, textureVerticesSize);
                        }
                    }
                }
                // The return exits after the texture step, and since the branches are exclusive,
                // the result is the same as falling through.
                return;
            }
        } else if (agot instanceof SolidType) {
            SolidType st = (SolidType) agot;
            if (st.isSetMaterial()) {
                Collection<SolidMaterialObject> smos = st.getMaterial();
                for (SolidMaterialObject smo : smos) {
                    if (smo.isSetValue()) {
                        Integer value = smo.getValue();
                        if (value != null) {
                            smo.setValue(value + matSize);
                        }
                    }
                    if (smo.isSetValues()) {
                        List<List<Integer>> values = smo.getValues();
                        // A solid has one material index list per shell, hence the two-level
                        // helper.
                        listAddNum1(values, matSize);
                    }
                }
            }
            if (st.isSetTexture()) {
                Collection<SolidTextureObject> sctos = st.getTexture();
                for (SolidTextureObject sto : sctos) {
                    // A solid's texture values have one level more than a surface collection's,
                    // one per shell, so texListAddNum1 is used.
                    List<List<List<List<Integer>>>> values = sto.getValues();
                    texListAddNum1(values, texSize, textureVerticesSize);
                }
                return;
            }
        } else if (agot instanceof AbstractSolidCollectionType) {
            AbstractSolidCollectionType asct = (AbstractSolidCollectionType) agot;
            if (asct.isSetMaterial()) {
                Collection<SolidCollectionMaterialObject> scmos = asct.getMaterial();
                for (SolidCollectionMaterialObject scmo : scmos) {
                    if (scmo.isSetValue()) {
                        Integer value = scmo.getValue();
                        if (value != null) {
                            scmo.setValue(value + matSize);
                        }
                    }
                    if (scmo.isSetValues()) {
                        List<List<List<Integer>>> values = scmo.getValues();
                        listAddNum2(values, matSize);
                    }
                }
            }
            if (asct.isSetTexture()) {
                Collection<SolidCollectionTextureObject> sctos = asct.getTexture();
                for (SolidCollectionTextureObject scto : sctos) {
                    if (scto.isSetValues()) {
                        // A solid collection adds a solids level on top of a solid's texture
                        // values, hence texListAddNum2.
                        List<List<List<List<List<Integer>>>>> values = scto.getValues();
                        texListAddNum2(values, texSize, textureVerticesSize);
                    }
                }
                return;
            }
        }
    }

    /**
     * Walks the outermost solids level and passes each solid's shells to texListAddNum1. A null
     * list is left alone.
     */
    private void texListAddNum2(List<List<List<List<List<Integer>>>>> list, Integer texSize, Integer textureVerticesSize) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                texListAddNum1(list.get(i), texSize, textureVerticesSize);
            }
        } else {
            return;
        }
    }

    /**
     * Walks the shells level and passes each shell's surfaces to texListAddNum. A null list is
     * left alone.
     */
    private void texListAddNum1(List<List<List<List<Integer>>>> list, Integer texSize, Integer textureVerticesSize) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                List<List<List<Integer>>> listI = list.get(i);
                texListAddNum(listI, texSize, textureVerticesSize);
            }
        } else {
            return;
        }
    }

    /**
     * Each innermost list holds a texture index followed by texture-vertex indices. The first is
     * shifted by texSize and the rest by textureVerticesSize, so [0, 5, 6] with offsets 2 and 10
     * becomes [2, 15, 16].
     */
    private void texListAddNum(List<List<List<Integer>>> list, Integer texSize, Integer textureVerticesSize) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                List<List<Integer>> valueI = list.get(i);
                if (valueI != null) {
                    for (int j = 0; j < valueI.size(); j++) {
                        List<Integer> valueJ = valueI.get(j);
                        if (valueJ != null) {
                            // A new list replaces the old one instead of being edited in place.
                            // Null inner entries are kept as they are.
                            List<Integer> newValueJ = new ArrayList<>();
                            Integer value0 = valueJ.get(0);
                            // When the texture index is null, the entry is replaced by an empty
                            // list and its vertex indices are dropped.
                            if (value0 != null) {
                                value0 = value0 + texSize;
                                newValueJ.add(value0);
                                for (int k = 1; k < valueJ.size(); k++) {
                                    Integer valueK = valueJ.get(k);
                                    valueK = valueK + textureVerticesSize;
                                    newValueJ.add(valueK);
                                }
                            }
                            valueI.set(j, newValueJ);
                        }
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * Passes each element of the outer level to listAddNum1, which adds num to every non-null leaf
     * value.
     */
    private void listAddNum2(List<List<List<Integer>>> list, Integer num) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                List<List<Integer>> value = list.get(i);
                listAddNum1(value, num);
            }
        } else {
            return;
        }
    }

    /**
     * Passes each inner list to listAddNum, so every non-null value two levels down gets num
     * added.
     */
    private void listAddNum1(List<List<Integer>> list, Integer num) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                List<Integer> value = list.get(i);
                listAddNum(value, num);
            }
        } else {
            return;
        }
    }

    /**
     * Adds num to each non-null element in place, writing the new value back through set. Null
     * elements stay null.
     */
    private void listAddNum(List<Integer> list, Integer num) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Integer value = list.get(i);
                if (value != null) {
                    value = value + num;
                    list.set(i, value);
                }
            }
        } else {
            return;
        }
    }

    /**
     * 获取entities
     *
     * @param cityJSONs cityjson编码数据
     * @return entities
     */
    private List<Entity> getEntitiesFromCityJSON(List<CityJSON> cityJSONs) {
        // The pieces are expected to hold city objects, since the first one in each piece supplies
        // the entity uuid.
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < cityJSONs.size(); i++) {
            CityJSON cityJSONi = cityJSONs.get(i);
            List<AbstractCityObjectType> acots = cityJSONi.getCityObjects(AbstractCityObjectType.class);
            String gmlid = acots.get(0).getGmlId();
            Entity entity = new Entity();
            entity.setSchema(1);
            // The whole piece, with its vertices and objects, is stored as CityJSON text through
            // the shared serializer.
            entity.setData(gson.toJson(cityJSONs.get(i)));
            entity.setUuid(gmlid);
            entities.add(entity);
        }
        return entities;
    }
    //生成新的SEM对象，纹理图片取自imageInfo
    public SEMObject transformToSEM(CityJSON cityJSON, Map<String, byte[]> imageInfo) {
        SEMObject sem = new SEMMemoryObject();
        List<CityJSON> cityJSONs = SEMCityjsonUtils.splitCityjson(cityJSON);

        Metadata metadata = new Metadata();
        metadata.setVersion("1.0");
        metadata.setMetadata(changeToSEMMetadata(cityJSON.getMetadata(), null));
        sem.setMetadata(metadata);

        if (cityJSON.isSetGeometryTemplates()) {
            GeometryTemplatesType gtt = cityJSON.getGeometryTemplates();
            List<Templates> templates = changeToNewGeometryTemplate(gtt);
            sem.setTemplates(templates);

        }
        if (cityJSON.isSetAppearance()) {
            AppearanceType at = cityJSON.getAppearance();
            if (at.isSetMaterials()) {
                sem.setMaterials(changeToSEMMaterial(at.getMaterials()));
            }
            if (at.isSetTextures()) {
                List<TextureType> texs = at.getTextures();
                List<Texture> texSem = new ArrayList<>();
                List<Image> images = new ArrayList<>();
                for (int i = 0; i < texs.size(); i++) {
                    TextureType tt = texs.get(i);
                    TextureData td = new TextureData();
                    td.setBorderColor(tt.getBorderColor());
                    // As in the file-based variant, imageId is the texture's index in the source
                    // list.
                    td.setImageId(i);
                    String imageName = formatImageName(tt.getImage());
                    td.setName(imageName);
                    if (tt.getTextureType() != null) {
                        td.setTextureType(tt.getTextureType().getValue());
                    }
                    if (tt.getType() != null) {
                        td.setType(tt.getType().getValue());
                    }
                    if (tt.getWrapMode() != null) {
                        td.setWrapMode(tt.getWrapMode().getValue());
                    }
                    Texture temp = new Texture();
                    temp.setParam(td);
                    texSem.add(temp);

                    // One image entry is added for each texture that has a match. Two textures
                    // naming the same file each add their own copy.
                    Image image = new Image();
                    if (imageInfo != null) {
                        // The first key whose file name equals the texture's file name wins, in
                        // the map's iteration order. If no key matches, the texture is kept
                        // without an image.
                        for (String key : imageInfo.keySet()) {
                            String newKey = formatImageName(key);
                            if (newKey.equals(imageName)) {
                                image.setData(imageInfo.get(key));
                                image.setName(imageName);
                                images.add(image);
                                break;
                            }
                        }
                    }
                }
                sem.setTextures(texSem);
                sem.setImages(images);
            }
            if (at.isSetTextureVertices()) {
                sem.setTextureVertices(at.getTextureVertices());
            }
        }
        sem.setEntities(getEntitiesFromCityJSON(cityJSONs));
        return sem;
    }

    /**
     * 从imgUrl中提取图像的文件名
     *
     * @param imgUrl 图像的路径
     * @return 图像的文件名
     */
    public static String formatImageName(String imgUrl) {
        if (imgUrl == null) {
            return null;
        }
        if (imgUrl.contains("/")) {
            String[] splits = imgUrl.split("/");
            return splits[splits.length - 1];
        } else if (imgUrl.contains("\\")) {
            String[] splits = imgUrl.split("\\\\");
            return splits[splits.length - 1];
        } else {
            return imgUrl;
        }
    }

    /**
     * cityjson中的GeometryTemplates转换成新的编码格式，每个模板单独编码
     *
     * @param gtt cityjson的GeometryTemplates
     */
    private List<Templates> changeToNewGeometryTemplate(GeometryTemplatesType gtt) {
        List<AbstractGeometryObjectType> agots = gtt.getTemplates();
        List<List<Double>> tv = gtt.getTemplatesVertices();
        List<Templates> res = new ArrayList<>();
        for (int i = 0; i < agots.size(); i++) {
            AbstractGeometryObjectType agot = agots.get(i);
            GeometryTemplatesType geometryTemplatesType = new GeometryTemplatesType();
            List<List<Double>> newTv = new ArrayList<>();
            Map<String, Integer> verticesMap = new HashMap<>();
            if (agot instanceof AbstractSolidCollectionType) {
                AbstractSolidCollectionType asct = (AbstractSolidCollectionType) agot;
                List<List<List<List<List<Integer>>>>> solids = asct.getSolids();
                // The shared source vertices tv are passed alongside the fresh newTv and
                // verticesMap, and the returned solids replace the template's own.
                List<List<List<List<List<Integer>>>>> newSolids = SEMCityjsonUtils.changeSolid(solids, tv, newTv, verticesMap);

                asct.setSolids(newSolids);
                List<AbstractGeometryObjectType> temp = new ArrayList<>();
                temp.add(asct);
                geometryTemplatesType.setTemplates(temp);
                geometryTemplatesType.setTemplatesVertices(newTv);
            } else if (agot instanceof SolidType) {
                SolidType st = (SolidType) agot;
                List<List<List<List<Integer>>>> shells = st.getShells();
                List<List<List<List<Integer>>>> newShells = SEMCityjsonUtils.changeShells(shells, tv, newTv, verticesMap);

                // The geometry object is edited in place, so the caller's GeometryTemplatesType
                // ends up holding the new shell lists as well.
                st.setShells(newShells);
                List<AbstractGeometryObjectType> temp = new ArrayList<>();
                temp.add(st);
                geometryTemplatesType.setTemplates(temp);
                geometryTemplatesType.setTemplatesVertices(newTv);
            } else if (agot instanceof AbstractSurfaceCollectionType) {
                AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType) agot;
                List<List<List<Integer>>> surfaces = asct.getSurfaces();
                List<List<List<Integer>>> newSurfaces = SEMCityjsonUtils.changeSurface(surfaces, tv, newTv, verticesMap);

                asct.setSurfaces(newSurfaces);
                List<AbstractGeometryObjectType> temp = new ArrayList<>();
                temp.add(asct);
                geometryTemplatesType.setTemplates(temp);
                geometryTemplatesType.setTemplatesVertices(newTv);
            } else if (agot instanceof MultiLineStringType) {
                MultiLineStringType mlst = (MultiLineStringType) agot;
                List<List<Integer>> lineString = mlst.getLineStrings();
                List<List<Integer>> newLineString = SEMCityjsonUtils.changeMultiLineString(lineString, tv, newTv, verticesMap);

                mlst.setLineStrings(newLineString);
                List<AbstractGeometryObjectType> temp = new ArrayList<>();
                temp.add(mlst);
                geometryTemplatesType.setTemplates(temp);
                geometryTemplatesType.setTemplatesVertices(newTv);
            } else if (agot instanceof MultiPointType) {
                MultiPointType mpt = (MultiPointType) agot;
                List<Integer> point = mpt.getPoints();
                List<Integer> newPoint = SEMCityjsonUtils.changePoints(point, tv, newTv, verticesMap);

                mpt.setPoints(newPoint);
                List<AbstractGeometryObjectType> temp = new ArrayList<>();
                temp.add(mpt);
                geometryTemplatesType.setTemplates(temp);
                geometryTemplatesType.setTemplatesVertices(newTv);
            }
            // A template of any other geometry kind still yields an entry, serialized from the
            // empty collection, so entry positions keep matching template indices.
            Templates template = new Templates();
            template.setData(gson.toJson(geometryTemplatesType));
            res.add(template);
        }


        return res;
    }

    /**
     * cityjson元信息转换为sem元信息
     *
     * @param mt cityjson 元信息
     * @return sem元信息
     */
    private MetadataData changeToSEMMetadata(MetadataType mt, String name) {
        MetadataData res = new MetadataData();
        if (name == null) {
            name = "sem";
        }
        res.setName(name);
        if (mt != null) {
            res.setDatasetTitle(mt.getDatasetTitle());
            // The reference date is stored as text from its toString form.
            if (mt.getDatasetReferenceDate() != null) {
                res.setDatasetReferenceDate(mt.getDatasetReferenceDate().toString());
            }

            res.setGeographicalExtent(mt.getGeographicalExtent());
            res.setGeographicLocation(mt.getGeographicLocation());
            res.setReferenceSystem(mt.getReferenceSystem());
            ContactDetailsType contactDetails = mt.getDatasetPointOfContact();
            if (contactDetails != null) {
                DatasetPointOfContact datasetPointOfContact = new DatasetPointOfContact();
                datasetPointOfContact.setAddress(contactDetails.getAddress());

                datasetPointOfContact.setContactName(contactDetails.getContactName());
                if (contactDetails.getContactType() != null) {
                    // The contact type is stored as its enum value.
                    datasetPointOfContact.setContactType(contactDetails.getContactType().getValue());
                }
                datasetPointOfContact.setEmailAddress(contactDetails.getEmailAddress());
                datasetPointOfContact.setPhone(contactDetails.getPhone());
                datasetPointOfContact.setWebsite(contactDetails.getWebsite());
                res.setDatasetPointOfContact(datasetPointOfContact);
            }
        }
        return res;
    }

    /**
     * cityjson材质信息转换成Sem材质信息
     *
     * @param mts cityjson 材质
     * @return sem材质
     */
    private List<Material> changeToSEMMaterial(List<org.citygml4j.cityjson.appearance.MaterialType> mts) {
        // Keeps the source order, so material indices in the geometry still point at the same
        // materials.
        List<Material> res = new ArrayList<>();
        for (int i = 0; i < mts.size(); i++) {
            org.citygml4j.cityjson.appearance.MaterialType mt = mts.get(i);
            MaterialData md = new MaterialData();
            md.setAmbientIntensity(mt.getAmbientIntensity());
            md.setDiffuseColor(mt.getDiffuseColor());
            md.setEmissiveColor(mt.getEmissiveColor());
            md.setName(mt.getName());
            md.setShiness(mt.getShininess());
            md.setIsSmooth(mt.isSmooth());
            md.setSpecularColor(mt.getSpecularColor());
            md.setTransparency(mt.getTransparency());
            Material temp = new Material();
            temp.setData(md);
            res.add(temp);
        }
        return res;
    }

    /**
     * cityjson纹理信息转换成sem纹理信息
     *
     * @param texs cityjson纹理信息
     * @return sem纹理信息
     */
    private List<Texture> changeToSEMTexture(List<TextureType> texs) {
        // Used when merging. The raw image path is stored as the texture name, without
        // formatImageName, and imageId is the texture's position in the list.
        List<Texture> res = new ArrayList<>();
        for (int i = 0; i < texs.size(); i++) {
            TextureType tt = texs.get(i);
            TextureData td = new TextureData();
            td.setBorderColor(tt.getBorderColor());
            td.setImageId(i);
            td.setName(tt.getImage());
            if (tt.getTextureType() != null) {
                td.setTextureType(tt.getTextureType().getValue());
            }
            if (tt.getType() != null) {
                td.setType(tt.getType().getValue());
            }
            if (tt.getWrapMode() != null) {
                td.setWrapMode(tt.getWrapMode().getValue());
            }
            Texture temp = new Texture();
            temp.setParam(td);
            res.add(temp);
        }
        return res;
    }

    /**
     * Returns the image re-encoded as bytes, or null when it cannot be read. Read errors are
     * printed instead of thrown.
     */
    public byte[] imgToIO(String parentFile, String path) {
        byte[] imageBytes = null;
        BufferedImage bi = null;
        // Only http and https paths are read from the network. Any other path is read from the
        // file system.
        if (path.startsWith("https:") || path.startsWith("http:")) {
            URL imageUrl;
            try {
                imageUrl = new URL(path);
                bi = ImageIO.read(imageUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {
            try {
                // Looks for the path under parentFile first, then tries it on its own, relative to
                // the working directory or as an absolute path.
                File file = new File(parentFile, path);
                if (file.exists()) {
                    bi = ImageIO.read(file);
                } else {
                    file = new File(path);
                    if (file.exists()) {
                        bi = ImageIO.read(file);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The output format is the text after the last dot, so "a/tex.jpg" is written as
            // "jpg". A path without a dot uses the whole path as the format name.
            String imageFormat = path.substring(path.lastIndexOf(".") + 1);
            if (bi != null) {
                // When ImageIO has no writer for that format name, write returns false, nothing
                // reaches the stream, and an empty array is returned instead of null.
                ImageIO.write(bi, imageFormat, baos);
            } else {
                return imageBytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageBytes = baos.toByteArray();
        return imageBytes;
    }

}
