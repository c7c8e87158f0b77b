/*
 * Reads entities stored in a SEM database and turns each one into a standalone CityJSON document.
 * The constructor loads the shared materials, textures, texture vertices and metadata once.
 * Callers then loop: hasNext advances the entity cursor, and next parses the row it stands on. For
 * each entity, next renumbers material, texture and texture-vertex references from the
 * database-wide lists into a fresh appearance holding only what that entity uses. It also copies
 * referenced geometry templates into one combined template list, with their vertex indices
 * shifted. writeAllImagesToFile exports the stored images under a directory.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.io.SEMDB;
import cn.gartatra.sem.params.DatasetPointOfContact;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.MaterialData;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.params.TextureData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.citygml4j.cityjson.appearance.TextureTypeName;
import org.citygml4j.cityjson.appearance.TextureTypeType;
import org.citygml4j.cityjson.appearance.WrapModeType;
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
import org.citygml4j.cityjson.metadata.ContactType;
import org.citygml4j.cityjson.metadata.MetadataType;

public class ReaderUtils {

    /**
     * One shared Gson with the CityJSON adapter factory registered, used by next to deserialize
     * stored template JSON into citygml4j geometry classes.
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    /**
     * Database-wide lists indexed by the numbers stored in appearance values: material n is
     * mats.get(n), texture n is texes.get(n), texture vertex n is tvList.get(n). They are loaded
     * once and read by every call to next.
     */
    private List<Material> mats;
    private List<List<Double>> tvList;
    private List<Texture> texes;
    private Metadata metadata;
    /**
     * Cursor over the entity rows; hasNext moves it and next reads the DATA column of the row it
     * stands on.
     */
    private ResultSet rs;
    private SEMDB semdb;
    /**
     * Fetches everything next needs except rows and templates, which are read per call and per
     * instance during next.
     */
    public ReaderUtils(String semFilePath){
        semdb = new SEMDB(semFilePath);
        rs = semdb.getEntities();
        mats = semdb.getMaterial();
        metadata = semdb.getMetadata();
        texes = semdb.getTextures();
        tvList = semdb.getTextureVertices();
    }

    /**
     * Advances the cursor one row, so it must be called once before each next, including the
     * first. When rows run out, or the cursor is null, the database is closed and false returned.
     * An SQLException is printed and also yields false, without closing.
     */
    public Boolean hasNext(){
        try {
            if(rs!=null && rs.next()){
                return true;
            }
            semdb.close();
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes each stored image under filePath at its relative url, creating directories as needed.
     * It reads through the same SEMDB that hasNext closes after the last row.
     */
    public void writeAllImagesToFile(String filePath){
        List<String> urls = semdb.getAllImageUrl();
        File parentFile = new File(filePath);
        if(!parentFile.exists()){
            parentFile.mkdirs();
        }
        // Normalized absolute base against which every target path is compared.
        Path basePath = parentFile.toPath().toAbsolutePath().normalize();
        for (String url : urls) {
            File file = new File(parentFile, url);
            Path targetPath = file.toPath().toAbsolutePath().normalize();
            // A url that normalizes outside the base, such as ../x.png giving a path beside
            // filePath, or onto the base itself, such as a single dot, is skipped, so writes stay
            // strictly below filePath.
            if(!targetPath.startsWith(basePath) || targetPath.equals(basePath)){
                continue;
            }
            writeImageToFile(semdb.getImageByUrl(url), targetPath.toFile());
        }
    }

    /**
     * Existing files are kept rather than overwritten, and a null image writes nothing. A failed
     * write is printed and the caller goes on with the next url.
     */
    private void writeImageToFile(byte[] image, File file){
        File parent = file.getParentFile();
        if(!parent.exists()){
            parent.mkdirs();
        }
        if(!file.exists() && image!=null){
            try {
                Files.write(file.toPath(), image, StandardOpenOption.CREATE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the document for the row hasNext moved to, or returns null after printing an
     * SQLException. The three index maps and the appearance are fresh per call and shared by all
     * geometries and loaded templates of the entity. So a material used twice gets one entry, and
     * each document's appearance numbers start at 0.
     */
    public CityJSON next() {
        try {
            CityjsonSEMData csd = CityjsonSEMData.formEntity(rs.getString("DATA"));
            CityJSON cityJSON = csd.getCityJSON();
            cityJSON.setMetadata(changeToCityjsonMetadata(metadata));
            // Only the first city object of the entity has its geometries rewritten; the DATA JSON
            // must hold at least one.
            AbstractCityObjectType acot = cityJSON.getCityObjects(AbstractCityObjectType.class).get(0);
            List<AbstractGeometryType> agts = acot.getGeometry();
            Map<Integer, Integer> matIndexMap = new HashMap<>();
            Map<Integer, Integer> texIndexMap = new HashMap<>();
            Map<Integer, Integer> uvIndexMap = new HashMap<>();
            List<AbstractGeometryObjectType> loadedTemplates = new ArrayList<>();
            List<List<Double>> templateVerticesAll = new ArrayList<>();
            // Next compact template number to hand out. templateMap maps a database template id to
            // it, so instances of the same template share one number. Example: instances referring
            // to 7, 3, 7 get 0, 1, 0, and only templates 7 and 3 are loaded.
            int templateId = 0;
            Map<Integer, Integer> templateMap = new HashMap<>();
            AppearanceType at = new AppearanceType();
            for(AbstractGeometryType agt : agts){
                if(agt instanceof GeometryInstanceType){
                    GeometryInstanceType git = (GeometryInstanceType) agt;
                    Integer i = git.getTemplate();
                    // a template already loaded for an earlier instance is only pointed at
                    if(templateMap.containsKey(i)){
                        git.setTemplate(templateMap.get(i));
                        continue;
                    }
                    // Only reached for an id not yet in templateMap, so a new compact number is
                    // allocated here.
                    Integer newTemplateId = templateMap.get(i);
                    if(newTemplateId==null){
                        newTemplateId = templateId;
                        templateMap.put(i, newTemplateId);
                        templateId += 1;
                    }
                    git.setTemplate(newTemplateId);
                    Templates templates = semdb.getTemplates(i);

                    String data = templates.getData();
                    // The stored template record is a CityJSON geometry-templates object: its
                    // template geometries together with their own vertex list.
                    GeometryTemplatesType gtt = gson.fromJson(data, GeometryTemplatesType.class);
                    List<AbstractGeometryObjectType> tts = gtt.getTemplates();
                    List<List<Double>> templatesVertices = gtt.getTemplatesVertices();
                    for(AbstractGeometryObjectType tt:tts){
                        // Each template geometry first gets indices into the combined vertex list,
                        // then has its appearance references renumbered like ordinary geometry.
                        changeAbstractGeometryObjectTypeVerticesIndex(tt, templateVerticesAll, templatesVertices, templateId);
                        changeAbstractGeometryObjectType(tt, at, matIndexMap, texIndexMap, uvIndexMap);
                        loadedTemplates.add(tt);
                    }
                }
                else {
                    // Any geometry that is not an instance is cast to a geometry object; another
                    // type would throw ClassCastException here.
                    changeAbstractGeometryObjectType((AbstractGeometryObjectType) agt, at, matIndexMap, texIndexMap, uvIndexMap);
                }
            }
            // The appearance is attached only if at least one material or texture was added.
            if(at.isSetMaterials() || at.isSetTextures()){
                cityJSON.setAppearance(at);
            }
            // Templates are written only when some instance was met, with templateVerticesAll
            // holding every vertex list appended while shifting their indices.
            if(loadedTemplates.size()>0){
                GeometryTemplatesType gtt = new GeometryTemplatesType();
                gtt.setTemplates(loadedTemplates);
                gtt.setTemplatesVertices(templateVerticesAll);
                cityJSON.setGeometryTemplates(gtt);
            }

            return cityJSON;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends templateVertices to the combined list. Unless templateId is 0, it then adds the
     * combined list's length before that append to every vertex index of the geometry, in place.
     * Example: with 12 vertices already combined, a ring [0, 1, 2] becomes [12, 13, 14]. Geometry
     * types not listed keep their indices.
     */
    private void changeAbstractGeometryObjectTypeVerticesIndex(AbstractGeometryObjectType agot, List<List<Double>> templateVerticesAll, List<List<Double>> templateVertices, int templateId) {
        Integer size = templateVerticesAll.size();
        templateVerticesAll.addAll(templateVertices);
        if(templateId!=0){
            if(agot instanceof SolidType){
                SolidType st = (SolidType) agot;
                List<List<List<List<Integer>>>> shells = st.getShells();
                changeSolidIndex(shells, size);
            }else if (agot instanceof AbstractSolidCollectionType){
                AbstractSolidCollectionType asct= (AbstractSolidCollectionType) agot;
                List<List<List<List<List<Integer>>>>> solids = asct.getSolids();
                changeSolidsIndex(solids, size);

            }else if(agot instanceof AbstractSurfaceCollectionType){
                AbstractSurfaceCollectionType asct= (AbstractSurfaceCollectionType) agot;
                List<List<List<Integer>>> surfaces = asct.getSurfaces();
                changeSurfacesIndex(surfaces, size);
                asct.setSurfaces(surfaces);
            }else if(agot instanceof MultiLineStringType){
                MultiLineStringType mlst = (MultiLineStringType)agot;
                List<List<Integer>> lineStrings = mlst.getLineStrings();
                changeLineStringIndex(lineStrings, size);
            }else if (agot instanceof MultiPointType){
                MultiPointType mpt = (MultiPointType)agot;
                List<Integer> points = mpt.getPoints();
                changePointsIndex(points, size);
            }
        }

    }

    /**
     * The index shifters run from solid collection down to single points. Each level walks its
     * lists, and the innermost adds size to each index in place, so the geometry's own lists
     * change.
     */
    private void changeSolidsIndex(List<List<List<List<List<Integer>>>>> solids, int size) {
        for(int i=0; i<solids.size(); i++){
            List<List<List<List<Integer>>>> shells = solids.get(i);
            changeSolidIndex(shells, size);
        }
    }

    private void changeSolidIndex(List<List<List<List<Integer>>>> shells, int size) {
        for(int i=0; i<shells.size(); i++){
            List<List<List<Integer>>> surfaces = shells.get(i);
            changeSurfacesIndex(surfaces, size);
        }
    }

    private void changeSurfacesIndex(List<List<List<Integer>>> surfaces, int size) {
        for(int i=0; i<surfaces.size(); i++){
            List<List<Integer>> lineStrings = surfaces.get(i);
            changeLineStringIndex(lineStrings, size);
        }
    }

    private void changeLineStringIndex(List<List<Integer>> lineStrings, int size) {
        for(int i=0; i<lineStrings.size(); i++){
            List<Integer> points = lineStrings.get(i);
            changePointsIndex(points, size);
        }
    }

    /**
     * A null entry throws a NullPointerException when unboxed for the addition.
     */
    private void changePointsIndex(List<Integer> points, int size) {
        for(int i=0; i<points.size(); i++){
            Integer index =points.get(i);
            index += size;
            points.set(i, index);
        }
    }



    /**
     * Renumbers the material and texture references of solid collections, solids and surface
     * collections into the per-document appearance at; other geometry types pass unchanged. Value
     * lists are replaced by newly built lists rather than edited in place.
     */
    private void changeAbstractGeometryObjectType(AbstractGeometryObjectType agot, AppearanceType at, Map<Integer, Integer> matIndexMap, Map<Integer, Integer> texIndexMap, Map<Integer, Integer> uvIndexMap) {
        if(agot instanceof AbstractSolidCollectionType){
            AbstractSolidCollectionType asct = (AbstractSolidCollectionType)agot;
            if(asct.isSetMaterial()) {
                Collection<SolidCollectionMaterialObject> acmos = asct.getMaterial();
                for (Iterator<SolidCollectionMaterialObject> iterator = acmos.iterator(); iterator.hasNext(); ) {
                    SolidCollectionMaterialObject scmo = iterator.next();
                    if(scmo.isSetValues()){
                        List<List<List<Integer>>> values = scmo.getValues();
                        scmo.setValues(changeSolidsMat(at, values, matIndexMap));
                    }
                    // Called whether or not values was set, since a material may instead carry one
                    // value for the whole geometry.
                    changeMaterialValue(at, scmo, matIndexMap);
                }
            }

            if(asct.isSetTexture()) {
                Collection<SolidCollectionTextureObject> sctos = asct.getTexture();
                for (Iterator<SolidCollectionTextureObject> iterator = sctos.iterator(); iterator.hasNext(); ) {
                    SolidCollectionTextureObject scto = iterator.next();
                    if(scto.isSetValues()){
                        List<List<List<List<List<Integer>>>>> values = scto.getValues();
                        scto.setValues(changeSolidsTex(at, values, texIndexMap, uvIndexMap));
                    }
                }
            }
        }else if(agot instanceof SolidType){
            SolidType st = (SolidType)agot;
            if(st.isSetMaterial()){
                Collection<SolidMaterialObject> smos = st.getMaterial();
                for (Iterator<SolidMaterialObject> iterator = smos.iterator(); iterator.hasNext(); ) {
                    SolidMaterialObject smo = iterator.next();
                    if(smo.isSetValues()){
                        List<List<Integer>> values = smo.getValues();
                        smo.setValues(changeSolidMat(at, values, matIndexMap));
                    }
                    changeMaterialValue(at, smo, matIndexMap);
                }
            }
            if(st.isSetTexture()){
                Collection<SolidTextureObject> stos = st.getTexture();
                for (Iterator<SolidTextureObject> iterator = stos.iterator(); iterator.hasNext(); ) {
                    SolidTextureObject sto = iterator.next();
                    if(sto.isSetValues()){
                        List<List<List<List<Integer>>>> values = sto.getValues();
                        sto.setValues(changeSolidTex(at, values, texIndexMap, uvIndexMap));
                    }
                }
            }
        }else if (agot instanceof AbstractSurfaceCollectionType){
            AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
            if(asct.isSetMaterial()){
                Collection<SurfaceCollectionMaterialObject> scmos = asct.getMaterial();
                for (Iterator<SurfaceCollectionMaterialObject> iterator = scmos.iterator(); iterator.hasNext();) {
                    SurfaceCollectionMaterialObject scmo  = iterator.next();
                    if(scmo.isSetValues()){
                        List<Integer> values = scmo.getValues();
                        scmo.setValues(changeToSurfaceCollMat(at, values, matIndexMap));
                    }
                    changeMaterialValue(at, scmo, matIndexMap);
                }
            }
            if(asct.isSetTexture()){
                Collection<SurfaceCollectionTextureObject> sctos = asct.getTexture();
                for (Iterator<SurfaceCollectionTextureObject> iterator = sctos.iterator(); iterator.hasNext();) {
                    SurfaceCollectionTextureObject scto = iterator.next();
                    // changeSurfaceTex passes a null values list back as null.
                    List<List<List<Integer>>> values = scto.getValues();
                    scto.setValues(changeSurfaceTex(at, values, texIndexMap, uvIndexMap));
                }
            }
        }
    }

    /**
     * Remaps the texture and texture vertex indices of every solid in a solid collection.
     */
    private List<List<List<List<List<Integer>>>>> changeSolidsTex(AppearanceType at, List<List<List<List<List<Integer>>>>> values, Map<Integer, Integer> texIndexMap, Map<Integer, Integer> uvIndexMap) {
        List<List<List<List<List<Integer>>>>> res = new ArrayList<>();
        for (List<List<List<List<Integer>>>> value : values) {
            res.add(changeSolidTex(at, value, texIndexMap, uvIndexMap));
        }
        return res;
    }

    private List<List<List<List<Integer>>>> changeSolidTex(AppearanceType at, List<List<List<List<Integer>>>> values, Map<Integer, Integer> texIndexMap, Map<Integer, Integer> uvIndexMap) {
        List<List<List<List<Integer>>>> res = new ArrayList<>();
        for (List<List<List<Integer>>> value : values) {
            res.add(changeSurfaceTex(at, value, texIndexMap, uvIndexMap));
        }
        return res;
    }

    /**
     * Renumbers one surface collection's texture values. Each innermost list is a texture number
     * followed by texture vertex numbers. The texture number goes through texIndexMap and the rest
     * through uvIndexMap; on first sight each gets the map's current size as its new number and
     * its data is appended to at. Example with empty maps: [3, 10, 11, 10] becomes [0, 0, 1, 0],
     * adding texture 3 and vertices 10 and 11. A null innermost list becomes [null], and null
     * numbers stay null.
     */
    private List<List<List<Integer>>> changeSurfaceTex(AppearanceType at, List<List<List<Integer>>> values, Map<Integer, Integer> texIndexMap, Map<Integer, Integer> uvIndexMap) {
        List<List<List<Integer>>> res = new ArrayList<>();
        if(values==null){
            return null;
        }
        for (List<List<Integer>> value0 : values) {
            List<List<Integer>> res1 = new ArrayList<>();
            for (List<Integer> value1 : value0) {
                List<Integer> res2 = new ArrayList<>();
                if(value1!=null){
                    for(int i=0; i<value1.size(); i++){
                        if(i==0){
                            Integer value2 = value1.get(0);
                            Integer integer = texIndexMap.get(value2);
                            if(integer==null && value2!=null){
                                integer = texIndexMap.size();
                                texIndexMap.put(value2, integer);
                                // Assigning the map size and appending in the same step keeps each
                                // new number equal to the texture's position in at.
                                at.addTexture(changeToTextureType(texes.get(value2), value2));
                            }
                            res2.add(integer);
                        }else{
                            Integer temp = value1.get(i);
                            Integer integer2 = uvIndexMap.get(temp);
                            if(integer2==null && temp!=null){
                                integer2 = uvIndexMap.size();
                                uvIndexMap.put(temp, integer2);
                                at.addTextureVertex(tvList.get(temp));
                            }
                            res2.add(integer2);
                        }
                    }
                }else{
                    res2.add(null);
                }
                res1.add(res2);
            }
            res.add(res1);
        }

        return res;
    }

    /**
     * Copies one stored texture's settings into CityJSON form, naming the image by its stored name
     * under appearances/. Returns null for a null texture.
     */
    private TextureType changeToTextureType(Texture tex, Integer id) {
        if(tex!=null){

            TextureData texData = tex.getParam();
            TextureType textureType = new TextureType();
            textureType.setBorderColor(texData.getBorderColor());
            textureType.setTextureType(TextureTypeType.fromValue(texData.getTextureType()));
            textureType.setImage("appearances/"+ texData.getName());
            textureType.setType(TextureTypeName.fromValue(texData.getType()));
            textureType.setWrapMode(WrapModeType.fromValue(texData.getWrapMode()));

            return textureType;
        }
        return null;
    }


    /**
     * Material renumbering for solid collections and solids. Each level builds new lists and
     * delegates down to changeToSurfaceCollMat, which maps a flat list, so a null list at any
     * level comes back as null.
     */
    private List<List<List<Integer>>> changeSolidsMat(AppearanceType at, List<List<List<Integer>>> values, Map<Integer, Integer> matIndexMap) {
        if(values==null){
            return null;
        }
        List<List<List<Integer>>> res = new ArrayList<>();
        for (List<List<Integer>> value : values) {
            res.add(changeSolidMat(at, value, matIndexMap));
        }
        return res;
    }


    private List<List<Integer>> changeSolidMat(AppearanceType at, List<List<Integer>> values, Map<Integer, Integer> matIndexMap) {
        if(values==null){
            return null;
        }
        List<List<Integer>> res = new ArrayList<>();
        for (List<Integer> value : values) {
            res.add(changeToSurfaceCollMat(at, value, matIndexMap));
        }
        return res;
    }

    /**
     * A material given as one value for the whole geometry is remapped as an entry of values is.
     */
    private void changeMaterialValue(AppearanceType at, AbstractMaterialObject mo, Map<Integer, Integer> matIndexMap) {
        if(mo.isSetValue()){
            // singletonList wraps the single value so the same mapping and map entries are used as
            // for value lists, and get(0) unwraps the result.
            mo.setValue(changeToSurfaceCollMat(at, Collections.singletonList(mo.getValue()), matIndexMap).get(0));
        }
    }

    /**
     * Maps each database material number to its number in at, adding the material on first sight
     * with the map's current size as its number. Example with an empty map: [5, 2, 5, null]
     * becomes [0, 1, 0, null], and at gains material 5 then material 2.
     */
    private List<Integer> changeToSurfaceCollMat(AppearanceType at, List<Integer> values, Map<Integer, Integer> matIndexMap) {
        if(values==null){
            return null;
        }
        List<Integer> res = new ArrayList<>();
        for (Integer integer : values) {
            Integer index = matIndexMap.get(integer);
            if(index==null && integer!=null){
                index = matIndexMap.size();
                at.addMaterial(changeToMaterialType(mats.get(integer), index));
                matIndexMap.put(integer, index);
            }
            res.add(index);
        }
        return res;
    }

    /**
     * Copies the stored material fields one for one; returns null for a null material.
     */
    private MaterialType changeToMaterialType(Material mat, Integer id) {
        if(mat!=null){
            MaterialData md = mat.getData();
            MaterialType mt = new MaterialType();
            mt.setAmbientIntensity(md.getAmbientIntensity());
            mt.setDiffuseColor(md.getDiffuseColor());
            mt.setEmissiveColor(md.getEmissiveColor());
            mt.setIsSmooth(md.getIsSmooth());
            mt.setName(md.getName());
            mt.setShininess(md.getShiness());
            mt.setSpecularColor(md.getSpecularColor());
            mt.setTransparency(md.getTransparency());
            return mt;
        }
        return null;
    }

    /**
     * Builds CityJSON metadata from the stored metadata, or returns null when none is stored,
     * which next then sets on the document as is.
     */
    private MetadataType changeToCityjsonMetadata(Metadata metadataSEM) {
        MetadataData md = metadataSEM.getMetadata();
        if(md==null){
            return null;
        }
        MetadataType mt= new MetadataType();
        String datasetTitle = md.getDatasetTitle();
        if(datasetTitle!=null){
            mt.setDatasetTitle(datasetTitle);
        }
        // The stored reference date must be in yyyy-MM-dd form; anything else throws a
        // DateTimeParseException that next does not catch.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String datasetReferenceDateStr = md.getDatasetReferenceDate();
        if(datasetReferenceDateStr!=null) {
            mt.setDatasetReferenceDate(LocalDate.parse(datasetReferenceDateStr, df));
        }
        mt.setGeographicLocation(md.getGeographicLocation());
        String referenceSystem = md.getReferenceSystem();
        if(referenceSystem !=null) {
            // Only the text after the last colon is kept as the EPSG code, so EPSG:4326 gives
            // 4326. A non-numeric tail throws NumberFormatException.
            String[] strs = md.getReferenceSystem().split(":");
            int epsg = Integer.valueOf(strs[strs.length - 1]);
            mt.setReferenceSystem(epsg);
        }
        mt.setGeographicalExtent(md.getGeographicalExtent());
        DatasetPointOfContact dpc = md.getDatasetPointOfContact();

        // A contact object is always set, left empty when no point of contact is stored.
        ContactDetailsType cdp = new ContactDetailsType();
        if(dpc!=null) {
            cdp.setContactName(dpc.getContactName());
            cdp.setPhone(dpc.getPhone());
            cdp.setAddress(dpc.getAddress());
            cdp.setEmailAddress(dpc.getEmailAddress());
            if(dpc.getContactType()!=null) {
                // The stored text is the enum's value, as CityjsonToSEM writes it.
                cdp.setContactType(ContactType.fromValue(dpc.getContactType()));
            }
        }
        mt.setDatasetPointOfContact(cdp);

        mt.setMetadataStandard(mt.getMetadataStandard());
        mt.setMetadataStandardVersion(mt.getMetadataStandardVersion());
        return mt;
    }
}
