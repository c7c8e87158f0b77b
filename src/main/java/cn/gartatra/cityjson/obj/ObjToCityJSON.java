/*
 * Converts Wavefront OBJ models into CityJSON, either as text written to a file or as an in-memory
 * object. The static path reads triangle meshes per OBJ group, shifts them by an optional offset
 * and hands them to the triangle-mesh converter. It then copies any referenced texture images next
 * to the output and serializes with Gson. The instance path builds a CityJSON directly from a
 * parsed Obj, with materials, textures, one city object per group and vertices. MTL entries are
 * registered into name-to-index maps before faces are turned into surfaces, because the face code
 * looks those indices up.
 */
package cn.gartatra.cityjson.obj;

import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.trianglemesh.TriangleMeshToCityJson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjGroup;
import de.javagl.obj.ObjReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.appearance.TextureTypeName;
import org.citygml4j.cityjson.appearance.TextureTypeType;
import org.citygml4j.cityjson.appearance.WrapModeType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.BridgeType;
import org.citygml4j.cityjson.feature.BuildingInstallationType;
import org.citygml4j.cityjson.feature.BuildingPartType;
import org.citygml4j.cityjson.feature.BuildingRoomType;
import org.citygml4j.cityjson.feature.BuildingType;
import org.citygml4j.cityjson.feature.CityFurnitureType;
import org.citygml4j.cityjson.feature.CityObjectGroupType;
import org.citygml4j.cityjson.feature.GenericCityObjectType;
import org.citygml4j.cityjson.feature.LandUseType;
import org.citygml4j.cityjson.feature.RailwayType;
import org.citygml4j.cityjson.feature.RoadType;
import org.citygml4j.cityjson.feature.SolitaryVegetationObjectType;
import org.citygml4j.cityjson.feature.TINReliefType;
import org.citygml4j.cityjson.feature.TransportSquareType;
import org.citygml4j.cityjson.feature.TunnelType;
import org.citygml4j.cityjson.feature.WaterBodyType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.geometry.TransformType;
import org.citygml4j.cityjson.metadata.MetadataType;
import org.joml.Vector3d;

/**
 * 输入是一个单独的Obj文件，输出是Transform+MultiSurface、Appearance、Vertices和Metadata
 */
public class ObjToCityJSON {
    /**
     * Shared serializer; the CityJSON adapter factory is registered so citygml4j's CityJSON model
     * types are written in CityJSON form rather than as plain bean fields.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CityJSONTypeAdapterFactory())
            .create();
    /**
     * Folder used to resolve relative MTL and image paths; objToCityJson sets it before anything
     * reads it.
     */
    String objParentPath;
    /**
     * Maps each MTL material name to the index of its texture in the appearance texture list; only
     * materials whose map_Kd image exists get an entry.
     */
    Map<String,Integer> mtlNameTexIndexMap=new HashMap<String,Integer>();
    /**
     * Maps each MTL material name to the index of its material in the appearance material list;
     * every material read gets an entry.
     */
    Map<String,Integer> mtlNameMatIndexMap=new HashMap<String,Integer>();
    /**
     * Most recently activated material name, kept across faces and across groups, so a face with
     * no activation of its own inherits the previous one.
     */
    String materialName;

    /**
     * Parses the OBJ text as GBK-encoded characters.
     */
    public static Obj readObj(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream ,Charset.forName("gbk"));
        return ObjReader.read(inputStreamReader);
    }
    /**
     * Delegates to the static conversion and, when it yields exactly one city object and an id is
     * given, gives that object the supplied id.
     */
    CityJSON objToCityJSON(File file,Number lod,String type, Point3d p,int srId,String gmlid) throws IOException {
        CityJSON cityJSON = objToCityJSON(file,lod,type,p,srId);
        //单体化对接
        if(cityJSON.getCityObjects().size()==1&&gmlid!=null){
            // The list holds the single object counted above.
            AbstractCityObjectType acot = cityJSON.getCityObjects(AbstractCityObjectType.class).get(0);
            acot.setGmlId(gmlid);
            // Clears the collection and adds the object back after its id has changed.
            cityJSON.unsetCityObjects();
            cityJSON.addCityObject(acot);
        }
        return cityJSON;
    }
    /**
     * 按照Obj的组来区分克隆对象
     * 里面的Lod是统一的
     */
    public static CityJSON objToCityJSON(File file, Number lod, String type, Point3d p, int srId) throws IOException {
        // Each map entry is one triangle mesh keyed by the string ObjUtils assigns, and each one
        // becomes a city object downstream.
        Map<String,TriangleMesh> map = ObjUtils.readTriFromObjFile(file);
        // A null offset leaves the coordinates as read.
        if(p!=null){
            for(TriangleMesh tm:map.values()){
                tm.translate(new Vector3d(p.x,p.y,p.z),true);
            }
        }

        // The same lod and type apply to every mesh in the map.
        return TriangleMeshToCityJson.triangleMeshToCityJson(map,type,srId,lod);
    }

    /**
     * 将Obj文件转换为CityJSON并写入out文件，
     * 纹理图片拷贝到out所在目录下
     */
    public static void objToCityJSONFile(File file, Number lod, String type, Point3d p, int srId,File out) throws IOException {

        // Conversion happens first, so the texture paths in the appearance are those produced by
        // the converter.
        CityJSON cityJSON = objToCityJSON(file,lod,type,p,srId);
        //将图片拷贝并修改路径，修改后的路径随cityjson写出
        if(cityJSON.isSetAppearance()) {
            // Images are copied relative to the output's folder and resolved against the OBJ's
            // folder; this rewrites the texture paths before serialization, so the written JSON
            // carries the new relative paths.
            writeImageToFile(cityJSON.getAppearance(),out.getParentFile(),file.getParentFile());
        }
        writeToFile(cityJSON,out);

    }
    /**
     * A relative image path is read from imageFolder, the folder of the source OBJ files.
     */
    static void writeImageToFile(AppearanceType at,File parent,File imageFolder) throws IOException {
        if(at.isSetTextures()){
            // When parent is null, File(File,String) treats the child as a plain relative path, so
            // the folder is created under the working directory.
            File imageParent = new File(parent,"appearances");
            if(!imageParent.exists()){
                imageParent.mkdirs();
            }
            List<TextureType> tts = at.getTextures();
            System.out.println("tts.size() : "+tts.size());
            for(int i=0;i<tts.size();i++){
                TextureType tt=tts.get(i);
                String imagePath=tt.getImage();
                File file= new File(imagePath);
                // Absolute paths are used as they are; relative ones are tried under imageFolder.
                if(!file.isAbsolute()){
                    file = new File(imageFolder,imagePath);
                }
                System.out.println(imagePath);
                System.out.println(file.exists());
                // Missing images are skipped and keep their original path in the texture.
                if(file.exists()){
                    // Only the file name is kept, so images with the same name from different
                    // folders land on the same target and the last copied one wins because of
                    // REPLACE_EXISTING.
                    File imageOut = new File(imageParent,file.getName());
                    Files.copy(file.toPath(),imageOut.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // A forward slash is used regardless of platform, giving a path such as
                    // appearances/roof.jpg.
                    tt.setImage("appearances"+"/"+imageOut.getName());
                }
            }
        }
    }
    /**
     * Serializes the CityJSON to out as UTF-8 JSON, creating missing parent folders first.
     */
    static void writeToFile(CityJSON cityJSON,File out) throws IOException {

        File parent = out.getParentFile();
        // A bare file name has no parent, in which case nothing is created.
        if(parent!=null&&!parent.exists()){
            parent.mkdirs();
        }
        // Any existing output is removed before writing.
        if(out.exists()){
            out.delete();
        }
        File function =out;
        // Write errors are caught and printed here, so callers do not receive them as IOException.
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(function), "utf-8")) {
            String str =gson.toJson(cityJSON);
            str = new String(str.getBytes("UTF-8"), "utf-8");
            fw.write(str);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("!");
    }


    /**
     * Builds a CityJSON straight from a parsed Obj, with the order of steps carrying meaning. The
     * transform is set first because getVerticesFromObj reads it. It is unset afterwards so the
     * stored vertices are final coordinates. Appearance parsing must precede city-object creation,
     * since faces look up the material and texture index maps it fills.
     */
    CityJSON objToCityJson(Obj obj,Number lod,String type, Point3d point,int srId,String parentPath) throws IOException {
        // Must be set before setAppearanceFromObj resolves MTL and image files.
        objParentPath = parentPath;
        CityJSON cityJSON = new CityJSON();
        // The transform holds the offset as translate and 1 as scale on each axis.
        setTransformToCityJson(cityJSON,point);


        AppearanceType at = new AppearanceType();
        setAppearanceFromObj(obj,at);
//        纹理坐标
        List<List<Double>> tv = getTextureVerticesFromObj(obj);
        // With no texture coordinates in the OBJ the appearance gets no texture-vertex list at
        // all, instead of an empty one.
        if(tv!=null){
            at.setTextureVertices(tv);
        }

        // One city object per OBJ group; groups without faces are dropped.
        List<AbstractCityObjectType> acots = getAbstractCityObjectsFromMultiObj(obj,lod,type);
        cityJSON.setCityObjects(acots);
//        根据transform求顶点
        List<List<Double>> vertices = getVerticesFromObj(obj,cityJSON.getTransform());
        // Removing the transform after baking it in keeps the offset from being applied a second
        // time by readers.
        cityJSON.unsetTransform();
        cityJSON.setVertices(vertices);
//        Metadata
        setMetadataTypeToCityJSON(cityJSON,srId);
        // Also attaches the appearance to the CityJSON, so this call is needed even when no
        // textures exist.
        setAppearanceTextureToCityJSON(cityJSON,at);
        return  cityJSON;
    }

    /**
     * Stores only the reference system code in the metadata.
     */
    void setMetadataTypeToCityJSON(CityJSON cityJSON,Integer srId){
        MetadataType metadata = new MetadataType();

        metadata.setReferenceSystem(srId);
        cityJSON.setMetadata(metadata);
    }
    /**
     * Turns texture image paths into absolute ones, trying the OBJ folder for paths that do not
     * exist as given, then attaches the appearance.
     */
    void setAppearanceTextureToCityJSON(CityJSON cityJSON,AppearanceType at){
        if(at.isSetTextures()){
            List<TextureType> tts = at.getTextures();
            for(int i=0;i<tts.size();i++){
                TextureType tt = tts.get(i);
                String path = tt.getImage();
                File file = new File(path);
                // Textures added by setAppearanceFromObj already hold absolute paths of files that
                // existed, so for them this branch is skipped and the path stays the same.
                if(!file.exists()){
                    file = new File(objParentPath,path);
                }
                tt.setImage(file.getAbsolutePath());
            }
        }
        cityJSON.setAppearance(at);
    }
    /**
     * Builds a transform whose translate is the offset (origin when null) and whose scale is 1 on
     * every axis.
     */
    void setTransformToCityJson(CityJSON cityJSON,Point3d p){

        TransformType transform = new TransformType();
        List<Double> translate = new ArrayList<>();
        if(p==null){
            p=new Point3d(0,0,0);
        }
        translate.add(p.getX());
        translate.add(p.getY());
        translate.add(p.getZ());
        List<Double> scale = new ArrayList<>();

        scale.add(1d);
        scale.add(1d);
        scale.add(1d);
        transform.setTranslate(translate);
        transform.setScale(scale);
        cityJSON.setTransform(transform);
    }
    /**
     * Creates the city object class matching type, compared case-insensitively.
     */
    AbstractCityObjectType createAbstractCityObjectType(String type,String gmlId){



        // Groups without a name still get a unique id.
        if(gmlId==null){
            gmlId= UUID.randomUUID().toString();
        }
        // A null type throws NullPointerException here.
        switch (type.toLowerCase()){
            case "cityobjectgroup":
                return new CityObjectGroupType(gmlId) ;
            case "building":
                return new BuildingType(gmlId) ;
            case "buildingpart":
                return new BuildingPartType(gmlId) ;
            case "buildinginstallation":
                return new BuildingInstallationType(gmlId) ;
            case "buildingroom":
                return new BuildingRoomType(gmlId) ;
            case "road":
                return new RoadType(gmlId) ;
            case "railway":
                return new RailwayType(gmlId) ;
            case "transportsquare":
                return new TransportSquareType(gmlId) ;
            case "tunnel":
                return new TunnelType(gmlId) ;
            case "bridge":
                return new BridgeType(gmlId) ;
            case "waterbody":
                return new WaterBodyType(gmlId) ;
            case "landuse":
                return new LandUseType(gmlId) ;
            case "cityfurniture":
                return new CityFurnitureType(gmlId) ;
            case "solitaryvegetationobject":
                return new SolitaryVegetationObjectType(gmlId) ;
            case "genericcityobject":
                return new GenericCityObjectType(gmlId) ;
            case "tinrelief":
                return new TINReliefType(gmlId) ;
            default:
                // Any unrecognized type name falls back to city furniture.
                return new CityFurnitureType(gmlId) ;
        }

    }
    /**
     * Copies each OBJ texture coordinate as a (u, v) pair, dropping any third component.
     */
    List<List<Double>> getTextureVerticesFromObj(Obj obj){
        int size = obj.getNumTexCoords();
        List<List<Double>> res = new ArrayList<>();
        for(int i=0;i<size;i++){
            List<Double> list=new ArrayList<>();
            FloatTuple ft =obj.getTexCoord(i);
            Double x = this.changeFloatToDouble(ft.getX());
            Double y=this.changeFloatToDouble(ft.getY());
            list.add(x);
            list.add(y);
            res.add(list);
        }
        // Null rather than empty tells the caller to leave texture vertices unset.
        if(res.isEmpty()){
            return null;
        }
        return  res;
    }
    /**
     * Reads every MTL file the OBJ references and appends a texture for each material with an
     * existing map_Kd image. It appends a material entry for each material name, and records both
     * indices in the name maps.
     */
    void setAppearanceFromObj(Obj obj,AppearanceType at) throws IOException {
        List<String> mtlFileNames = obj.getMtlFileNames();
        List<TextureType> tts=null;
        if(at.isSetTextures()){
            tts=at.getTextures();
        }else{
            tts = new ArrayList<>();
        }
        List<MaterialType> mts=null;
        if(at.isSetMaterials()){
            mts = at.getMaterials();
        }else{
            mts = new ArrayList<>();
        }
        // New indices continue from the count already in the maps, so repeated calls on the same
        // instance keep indices aligned with the lists they append to.
        int texSize=0;
        if(mtlNameTexIndexMap!=null&&!mtlNameTexIndexMap.isEmpty()){
            texSize = mtlNameTexIndexMap.keySet().size();
        }
        int matSize=0;
        if(mtlNameMatIndexMap!=null&&!mtlNameMatIndexMap.isEmpty()){
            matSize = mtlNameMatIndexMap.keySet().size();
        }

        for(String mtlFileName:mtlFileNames){
            File mtlFile = new File(mtlFileName);
            // Relative MTL names are tried under the OBJ folder when not found as given.
            if(!mtlFile.exists()){
                mtlFile = new File(objParentPath+File.separator+mtlFileName);
            }
            InputStreamReader isr = new InputStreamReader(new FileInputStream(mtlFile.getAbsoluteFile()),Charset.forName("gbk"));

            List<Mtl> mtls = MtlReader.read(isr);
            for(Mtl mtl:mtls){
                String name = mtl.getName();
                /**
                 * 纹理设置
                 */
                String imageName = mtl.getMapKd();
                if(imageName==null||imageName.equals("")){

                }else{

                    // Only the text after the last space is kept, so map_Kd options before the
                    // file name are dropped; for "-s 1 1 1 wall.png" the image is wall.png.
                    imageName=imageName.substring(imageName.lastIndexOf(" ")+1);
                    File imageFile = new File(imageName);
                    if(!imageFile.exists()){
                        imageFile = new File(objParentPath+File.separator+imageName);
                    }
                    // A name already in the map is not added again, so the first MTL definition of
                    // a material wins.
                    if(imageFile.exists()&&mtlNameTexIndexMap.get(name)==null){
                        mtlNameTexIndexMap.put(name,texSize);
                        TextureType tt = new TextureType();
                        tt.setImage(imageFile.getAbsolutePath());
                        // The image format is taken from the file name.
                        tt.setType(TextureTypeName.fromFileName(imageName));
                        tt.setWrapMode(WrapModeType.WRAP);
                        tt.setTextureType(TextureTypeType.UNKNOWN);
                        // The border color is the diffuse color plus the dissolve value as a
                        // fourth component.
                        FloatTuple kd = mtl.getKd();
                        Double x = this.changeFloatToDouble(kd.getX());
                        Double y = this.changeFloatToDouble(kd.getY());
                        Double z = this.changeFloatToDouble(kd.getZ());
                        Double d = this.changeFloatToDouble(mtl.getD());
                        List<Double> borderColor = new ArrayList<>();
                        borderColor.add(x);
                        borderColor.add(y);
                        borderColor.add(z);
                        borderColor.add(d);
                        tt.setBorderColor(borderColor);
                        tts.add(tt);
                        texSize++;
                    }
                }
                // Materials are registered whether or not they have a texture, so every material
                // name yields a material index.
                if(mtlNameMatIndexMap.get(name)==null){

                    mtlNameMatIndexMap.put(name,matSize);
                    MaterialType mt = new MaterialType();
                    mt.setShininess(this.changeFloatToDouble(mtl.getNs()));
                    FloatTuple kd = mtl.getKd();
                    Double x = this.changeFloatToDouble(kd.getX());
                    Double y = this.changeFloatToDouble(kd.getY());
                    Double z = this.changeFloatToDouble(kd.getZ());
                    List<Double> diffuseColor = new ArrayList<>();
                    diffuseColor.add(x);
                    diffuseColor.add(y);
                    diffuseColor.add(z);
                    mt.setDiffuseColor(diffuseColor);
                    mt.setAmbientIntensity(0.2);
                    List<Double> emissiveColor = new ArrayList<>();
                    emissiveColor.add(0d);
                    emissiveColor.add(0d);
                    emissiveColor.add(0d);
                    List<Double>  specularColor= new ArrayList<>();
                    specularColor.add(1d);
                    specularColor.add(1d);
                    specularColor.add(1d);
                    mt.setEmissiveColor(emissiveColor);
                    mt.setSpecularColor(specularColor);
                    // Transparency is the complement of dissolve: d = 0.8 gives about 0.2, d = 1
                    // gives 0.
                    mt.setTransparency(1.0-mtl.getD().floatValue());
                    mt.setName(name);
                    mt.setAmbientIntensity(0.2);
                    matSize++;
                    mts.add(mt);
                }
            }
        }
        at.setTextures(tts);
        at.setMaterials(mts);

    }
    /**
     * Goes through the float's decimal string so the double keeps the short form: 0.1f becomes 0.1
     * instead of 0.10000000149011612.
     */
    static Double changeFloatToDouble(Float f){
        if(f==null){
            return null;
        }
        BigDecimal bd = new BigDecimal(f.toString());
        return bd.doubleValue();
    }
    /**
     * Builds one multi-surface from every face of the whole Obj, each face becoming a surface with
     * a single ring of OBJ vertex indices. It carries texture values but no material values. The
     * active material is tracked in a local variable starting from null.
     */
    MultiSurfaceType getMultiSurfaceTypeFromObj(Obj obj,Number lod){
        int numOfFaces = obj.getNumFaces();
        MultiSurfaceType mst = new MultiSurfaceType();
        List<List<List<Integer>>> multiSurface=new ArrayList<>();
        List<List<List<Integer>>> texValues=new ArrayList<>();
        String materialGroupName = null;
        for(int i=0;i<numOfFaces;i++){
            ObjFace face = obj.getFace(i);

//            组名。notice如果两个group中间没有信息的话，这节的gourpname会可能为空
            String activatedName = obj.getActivatedMaterialGroupName(face);
            if(activatedName!=null){
                materialGroupName = activatedName;

            }
            int verticesCount = face.getNumVertices();
//            传成的数据
            List<List<Integer>> surface = new ArrayList<>();
            List<Integer> line = new ArrayList<>();
            List<List<Integer>> surfaceTex = new ArrayList<>();
            List<Integer> lineTex = new ArrayList<>();
            // In CityJSON texture values each ring starts with the texture index and continues
            // with UV indices; a material without a texture puts null first.
            if(materialGroupName!=null){
                lineTex.add(mtlNameTexIndexMap.get(materialGroupName));
            }
            for(int j=0;j<verticesCount;j++){
                int vertexIndex=face.getVertexIndex(j);
//               纹理
                if(face.containsTexCoordIndices()){
                    Integer texCoor = face.getTexCoordIndex(j);
                    // UV indices are added only when the active material has a texture.
                    if(mtlNameTexIndexMap.get(materialGroupName)==null){
                    }else{
                        if(texCoor!=null) {
                            lineTex.add(texCoor);
                        }
                    }
                }
                line.add(vertexIndex);
            }

            // Faces without an active material get a null entry, so texture values stay aligned
            // one-to-one with surfaces.
            if(materialGroupName!=null&&lineTex!=null&&!lineTex.isEmpty()){
                surfaceTex.add(lineTex);
                texValues.add(surfaceTex);
            }else{
                texValues.add(null);
            }
            surface.add(line);
            multiSurface.add(surface);
        }
        mst.setSurfaces(multiSurface);
        mst.setLod(lod);
        // texValues gets one entry per face, so the texture theme is added whenever there is at
        // least one face.
        if(texValues!=null&&!texValues.isEmpty()){


            // Textures are stored under the theme name "visual".
            SurfaceCollectionTextureObject scto = new SurfaceCollectionTextureObject("visual");
            scto.setValues(texValues);
            mst.addTexture(scto);
        }
        return mst;
    }


    
    /**
     * Creates one city object of the given type per OBJ group, named after the group, with that
     * group's faces as its geometry.
     */
    List<AbstractCityObjectType> getAbstractCityObjectsFromMultiObj(Obj obj,Number lod,String type){
        List<AbstractCityObjectType> res = new ArrayList<>();
        Integer groupNum = obj.getNumGroups();
        for(int i=0;i<groupNum;i++){

            ObjGroup objGroup = obj.getGroup(i);
            String gmlId = objGroup.getName();
            AbstractCityObjectType acot = createAbstractCityObjectType(type,gmlId);
            MultiSurfaceType mst = getMultiSurfaceTypeFromObjGroup(objGroup,lod,obj);
            // A null multi-surface means the group had no faces, and then no city object is added.
            if(mst!=null){
                acot.addGeometry(mst);
                res.add(acot);
            }
        }
        return res;
    }
    /**
     * Builds the multi-surface for one group's faces, with texture and material values. Material
     * lookups rely on the active material held in the instance field, so a group starting without
     * an activation inherits the previous group's last material.
     */
    MultiSurfaceType getMultiSurfaceTypeFromObjGroup(ObjGroup objGroup,Number lod,Obj obj){

        int numOfFaces = objGroup.getNumFaces();
        MultiSurfaceType mst = new MultiSurfaceType();
        List<List<List<Integer>>> multiSurface=new ArrayList<>();
        List<List<List<Integer>>> texValues=new ArrayList<>();
        List<Integer> matValues =new ArrayList<>();
        for(int i=0;i<numOfFaces;i++){
            ObjFace face = objGroup.getFace(i);

//            组名。notice如果两个group中间没有信息的话，这节的gourpname会可能为空
            String activatedName = obj.getActivatedMaterialGroupName(face);
            if(activatedName!=null){
                materialName = activatedName;

            }
            int verticesCount = face.getNumVertices();
//            传成的数据
            List<List<Integer>> surface = new ArrayList<>();
            List<Integer> line = new ArrayList<>();
            List<List<Integer>> surfaceTex = new ArrayList<>();
            List<Integer> lineTex = new ArrayList<>();
            if(materialName!=null){
                // For a triangle using texture 0 with UV indices 4, 5 and 6 the ring becomes [0,
                // 4, 5, 6].
                lineTex.add(mtlNameTexIndexMap.get(materialName));
                // Material values hold one index per face that has an active material; faces
                // before any activation add nothing.
                matValues.add(mtlNameMatIndexMap.get(materialName));
            }
            for(int j=0;j<verticesCount;j++){
                int vertexIndex=face.getVertexIndex(j);
//               纹理
                if(face.containsTexCoordIndices()){
                    Integer texCoor = face.getTexCoordIndex(j);
                    if(mtlNameTexIndexMap.get(materialName)==null){
                    }else{
                        if(texCoor!=null) {
                            lineTex.add(texCoor);
                        }
                    }
                }
                line.add(vertexIndex);
            }

            if(materialName!=null&&lineTex!=null&&!lineTex.isEmpty()){
                surfaceTex.add(lineTex);
                texValues.add(surfaceTex);
            }else{
                texValues.add(null);
            }
            surface.add(line);
            multiSurface.add(surface);
        }
        // No faces means no geometry for this group.
        if(multiSurface==null||multiSurface.isEmpty()){
            return null;
        }
        if(matValues!=null&&!matValues.isEmpty()){
            // The material theme is named after the material that was active at the last face.
            SurfaceCollectionMaterialObject scmo = new SurfaceCollectionMaterialObject(materialName);
            scmo.setValues(matValues);
            mst.addMaterial(scmo);
        }

        mst.setSurfaces(multiSurface);
        mst.setLod(lod);
        if(texValues!=null&&!texValues.isEmpty()){


            SurfaceCollectionTextureObject scto = new SurfaceCollectionTextureObject("visual");
            scto.setValues(texValues);
            mst.addTexture(scto);
        }
        return mst;
    }
    /**
     * Converts every OBJ vertex to a double triple, applying scale and translate per axis when a
     * transform is given; faces index into this list by their OBJ vertex index.
     */
    List<List<Double>> getVerticesFromObj(Obj obj,TransformType transformType){
        Integer verticeSize = obj.getNumVertices();
        List<List<Double>> vertices = new ArrayList<>();
        for(int i=0;i<verticeSize;i++){
            List<Double> point = new ArrayList<>();
            FloatTuple ft = obj.getVertex(i);
            if(transformType==null){
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getX()));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getY()));
                point.add(ObjToCityJSON.changeFloatToDouble(ft.getZ()));
            }else{
                // Each coordinate becomes coord × scale + translate, on the same axis.
                point.add(changeFloatToDouble(ft.getX())*transformType.getScale().get(0)+transformType.getTranslate().get(0));
                point.add(changeFloatToDouble(ft.getY())*transformType.getScale().get(1)+transformType.getTranslate().get(1));
                point.add(changeFloatToDouble(ft.getZ())*transformType.getScale().get(2)+transformType.getTranslate().get(2));
            }
            vertices.add(point);

        }

        return vertices;
    }



    /**
     * Runs the static conversion on one local file as lod 3 buildings with no offset, without
     * writing any output.
     */
    public static void main(String[] args) throws IOException {

        ObjToCityJSON.objToCityJSON(new File("E:\\cimData\\data\\gx4322.obj"),3d,"Building", null,4549);
    }



}
