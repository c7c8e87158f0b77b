/*
 * Builds one CityJSON document from a map of triangle meshes and can write it out as JSON.
 * triangleMeshToCityJson creates a city object of the requested registry type for each mesh, whose
 * MultiSurface comes from transformCityObjectGeometry; that method adds materials, then textures,
 * then the triangle surfaces. The document's global vertex list and its appearance are shared by
 * all meshes and grow mesh by mesh, so every per-mesh index is offset by what earlier meshes
 * already stored. writeCityJsonToFile serializes the finished document with the shared Gson
 * instance.
 */
package cn.gartatra.cityjson.trianglemesh;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.MaterialParameter;
import cn.gartatra._3d.geometry.TriangleMesh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONRegistry;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.appearance.SurfaceCollectionMaterialObject;
import org.citygml4j.cityjson.appearance.SurfaceCollectionTextureObject;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.appearance.TextureTypeName;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.metadata.MetadataType;
import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;

public class TriangleMeshToCityJson {
    /**
     * Built once with the CityJSON adapter factory, so writeCityJsonToFile can serialize citygml4j
     * CityJSON types.
     */
    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    // 将多个网模型转换为一份CityJSON实例
    public static CityJSON triangleMeshToCityJson(Map<String,TriangleMesh> meshMap,String type,int crs,Number lod){
        // 初始化一份CityJSON数据
        CityJSON cityJson = new CityJSON();
        // 添加元数据信息
        MetadataType meta = addMetadataType(crs);
        cityJson.setMetadata(meta);

        // Each mesh's local vertex indices start at 0, so its offset is the global vertex count
        // read before its own vertices are appended at the end of this lambda. Swapping those
        // steps would make the surfaces point at the wrong vertices. Example: a first mesh of 4
        // vertices gets offset 0, and a second mesh's local index 2 becomes 6. Meshes are taken in
        // the map's iteration order.
        meshMap.forEach((key,mesh) ->{
            // 计算当前所有模型顶点个数
            int verticeSize = cityJson.getVertices().size();
            // 将当前模型转换为MultiSurfaceType
            MultiSurfaceType multiSurfaceType = transformCityObjectGeometry(mesh,cityJson,lod,verticeSize);
            // 通过CityJSONRegistry，将模型数据转换为相应的城市对象类型
            Class<? extends AbstractCityObjectType> typeClass = CityJSONRegistry.getInstance().getCityObjectClass(type);
            // The type name is resolved to a city object class and instantiated through its public
            // no-argument constructor. If that fails, the stack trace is printed and the object is
            // left out, yet its vertices are still appended below, so later offsets stay
            // consistent.
            try {
                // 1，获取Class的构造器
                Constructor<? extends AbstractCityObjectType> constructor = typeClass.getConstructor();
                // 2.通过构造器来创建实例
                AbstractCityObjectType cityObject = constructor.newInstance();
                // 设置城市对象的geometry
                cityObject.addGeometry(multiSurfaceType);
                // The map key becomes the city object's id.
                cityObject.setGmlId(key);
                // 将城市对象添加cityJson当中
                cityJson.addCityObject(cityObject);
            } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
            // 将模型顶点转换为坐标数据
            List<List<Double>> verticesList = new ArrayList<List<Double>>();
            List<Vector3d> vertices = mesh.getVertices();
            for(int i=0;i<vertices.size();i++){
                List<Double> vert = new ArrayList<Double>();
                Vector3d vector3d = vertices.get(i);
                vert.add(vector3d.x);
                vert.add(vector3d.y);
                vert.add(vector3d.z);
                verticesList.add(vert);
            }
            // Vertices are appended as [x, y, z] lists in mesh order, which matches the offset
            // used for this mesh's surfaces.
            cityJson.getVertices().addAll(verticesList);

        });

        return cityJson;
    }

    // 三角网数据转为 MultiSurface
    public static MultiSurfaceType transformCityObjectGeometry(TriangleMesh mesh, CityJSON cityJson, Number lod, int verticeSize){
        // 初始化一个MultiSurfaceType
        MultiSurfaceType multiSurfaceType = new MultiSurfaceType();
        // 如果存在Material，则创建对应的Material
        if(mesh.hasTriangleMaterialIds()){
            addAppearanceMaterial(cityJson, multiSurfaceType, mesh.getTriangleMaterialIds(), mesh.getMaterials());
        }
        // 如果存在Texture，则创建对应的Texture
        if(mesh.hasTriangleUvs() && mesh.hasTriangleMaterialIds()){
            // Textures need both UVs and material ids, because each triangle's image path comes
            // from its material's albedo.
            addAppearanceTexture(cityJson, multiSurfaceType, mesh.getTriangleUvs(), mesh.getTriangleMaterialIds(), mesh.getMaterials());
        }
        // 将模型数据转换为MultiSurfaceType的数据
        getMultiSurfaceGeometry(multiSurfaceType, mesh.getTriangles(), lod, verticeSize);
        return multiSurfaceType;
    }

    // 三角面片转换为MultiSurface
    /**
     * 将三角网的三角面片转换为 MultiSurfaces，TriangleMesh当中的三角面片的顶点坐标是从0开始编号，而CITYJSON所有的模型的顶点是全局编号
     * @param multiSurfaceType MultiSurface
     * @param triangles 三角网面片索引
     * @param lod 级别
     * @param verticeSize 顶点个数
     */
    private static void getMultiSurfaceGeometry(MultiSurfaceType multiSurfaceType, List<Vector3i> triangles, Number lod, int verticeSize){
        // 初始化CityJSON表面索引：三角网三角面-1维,表面-2维,顶点索引-3维
        List<List<List<Integer>>> meshSurfaces = new ArrayList<List<List<Integer>>>();
        // Each triangle becomes one surface holding a single ring of three global vertex indices,
        // giving surfaces, then rings, then indices. Example: triangle (0, 1, 2) with verticeSize
        // 10 becomes [[10, 11, 12]].
        int triangleSize = triangles.size();
        // 遍历从0开始的三角网索引数据
        for(int i=0;i<triangleSize;i++) {
            // 初始化一个表面，包括个3维
            List<Integer> triangle = new ArrayList<Integer>();
            // 初始化一个三角面片，即包括1,2,3维
            List<List<Integer>> surface = new ArrayList<List<Integer>>();
            Vector3i tri = triangles.get(i);
            // 添加从当前verticeSize开始的顶点索引，以实现我们的全局索引
            triangle.add((tri.x + verticeSize));
            triangle.add((tri.y + verticeSize));
            triangle.add((tri.z + verticeSize));

            surface.add(triangle);
            meshSurfaces.add(surface);
        }
        // 设置城市对象的关联的三角网几何数据（顶点索引）
        multiSurfaceType.setSurfaces(meshSurfaces);
        // 设置城市对象的细节层次
        multiSurfaceType.setLod(lod);
    }
// 添加表面材质
    private static void addAppearanceMaterial(CityJSON cityJson, MultiSurfaceType multiSurfaceType, List<String> materialIds, Map<String, Material> materials){
        // 创建一个AppearanceType实例
        AppearanceType appearance = new AppearanceType();
        // 如果CityJSON存在AppearanceType则，拿已经存在的实例
        if(cityJson.isSetAppearance()) {
            // Reusing the existing appearance keeps the materials of earlier meshes instead of
            // replacing them.
            appearance = cityJson.getAppearance();
        }

        // 构造材质数组
        List<MaterialType> materialList = new ArrayList<MaterialType>();

        // 获取已有材质类型的个数
        int matSize = 0;
        // Material indices are global within the appearance: with 2 materials already stored, the
        // first material added here gets index 2.
        if(appearance.isSetMaterials())
        matSize = appearance.getMaterials().size();

        // 遍历材质
        for (Map.Entry<String, Material> entry : materials.entrySet()) {
            String key = entry.getKey();
            Material srcMaterial = entry.getValue();
            // A null material is skipped, so triangles that name it later get a null index.
            if(srcMaterial==null) continue;
            // 初始化一个MaterialType实例
            MaterialType material = new MaterialType();
            // 设置Material name
            material.setName(key);
            // 设置Material transparency
            if(srcMaterial.transparency!=null) material.setTransparency(srcMaterial.transparency);
            // 获取材质下所有的颜色类型
            Map<String, MaterialParameter> colorMap = srcMaterial.floatParameters;
            // Each float parameter is mapped by name to a MaterialType setter taking a List, for
            // example specularColor to setSpecularColor. A name without such a setter prints a
            // stack trace and the parameter is dropped. Only r, g and b are copied.
            if(colorMap!=null) {
                // 遍历所有的颜色类型的映射
                for (Map.Entry<String, MaterialParameter> colorEntry : colorMap.entrySet()) {
                    // 获取颜色类型
                    String name = colorEntry.getKey();
                    // 获取颜色类型下的颜色
                    MaterialParameter colorParam = colorEntry.getValue();
                    if(colorParam!=null) {
                        // Add material_color_type to MaterialType
                        List<Double> colors = new ArrayList<Double>();
                        double r = colorParam.r();
                        double g = colorParam.g();
                        double b = colorParam.b();
                        colors.add(r);
                        colors.add(g);
                        colors.add(b);

                        try {
                            // convert string first character to upper case
                            String upper = String.valueOf(Character.toUpperCase(name.charAt(0)))+name.substring(1);
                            Method setter = material.getClass().getMethod("set"+upper, List.class);
                            setter.invoke(material, colors);
                        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // 获取漫反射
            MaterialParameter baseColor = srcMaterial.getBaseColor();
            // Only materials with a base color reach the appearance and materialList; others are
            // discarded, so triangles that use them get null below.
            if(baseColor!=null) {
                List<Double> colors = new ArrayList<Double>();
                double r = baseColor.r();
                double g = baseColor.g();
                double b = baseColor.b();
                colors.add(r);
                colors.add(g);
                colors.add(b);
                material.setDiffuseColor(colors);
                materialList.add(material);
                // 添加材质
                appearance.addMaterial(material);
            }

        }
        // CityJSON中添加Appearance
        cityJson.setAppearance(appearance);

        // 确保AppearanceType中包含Material
        if (appearance.isSetMaterials()) {
            // surface-index-3
            List<Integer> mIds = new ArrayList<Integer>();
            // One value per triangle: the named material's position in this mesh's materialList
            // plus matSize, or null when the id is null or names no added material. This block
            // runs whenever the appearance holds materials, even if all of them came from earlier
            // meshes.
            for(int i=0;i<materialIds.size();i++){
                String mId = materialIds.get(i);
                if(mId!=null) {
                    boolean flag = false;
                    for (MaterialType mt : materialList) {
                        if (mId.equals(mt.getName())) {
                            mIds.add(materialList.indexOf(mt) + matSize);
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) mIds.add(null);
                }else{
                    mIds.add(null);
                }
            }
            // Add it to our City Object
            SurfaceCollectionMaterialObject materialObject = new SurfaceCollectionMaterialObject("material-theme");
            materialObject.setValues(mIds);
            multiSurfaceType.addMaterial(materialObject);
        }
    }

    // 添加表面纹理
    private static void addAppearanceTexture(CityJSON cityJson, MultiSurfaceType multiSurfaceType, List<Vector2d> uvs, List<String> materialIds, Map<String, Material> materials){
        // 创建一个AppearanceType实例
        AppearanceType appearance = new AppearanceType();
        // 如果CityJSON存在AppearanceType则，拿已经存在的实例
        if(cityJson.isSetAppearance()) {
            // As with materials, the existing appearance is reused, so texSize and texVertSize can
            // offset this mesh's texture and UV indices into the shared arrays.
            appearance = cityJson.getAppearance();
        }
        // 构造纹理映射
        // sorted, so the surface values below follow the triangle order
        Map<Integer,String> mtMap = new TreeMap<Integer,String>();
        // 构造UV坐标数组
        Set<List<Double>> textureVertices = new HashSet<List<Double>>();
        // 构造纹理类型数组
        Set<TextureType> textureSet = new HashSet<TextureType>();

        // Starts as an empty list but is replaced by the appearance's own texture vertex list when
        // one exists, so new UVs are appended after the old ones.
        List<List<Double>> texVertList = new ArrayList<List<Double>>();

        int texSize = 0;
        int texVertSize = 0;

        if(appearance.isSetTextures()) {
            texSize = appearance.getTextures().size();
        }

        if(appearance.isSetTextureVertices()) {
            texVertSize = appearance.getTextureVertices().size();
            texVertList = appearance.getTextureVertices();
        }



        //遍历所有三角型
        boolean isUv  = false;
        // UVs are stored three per triangle: triangle i uses entries 3i, 3i+1 and 3i+2, and its
        // material id is read at the same i. Distinct UV pairs are gathered in a set, so a pair
        // shared by several corners is stored once.
        for(int i=0;i<uvs.size()/3;i++) {
            // 创建纹理类型
            TextureType textureType = new TextureType();
            // 获取Vector2d类型的纹理坐标值
            for(int v=0;v<3;v++) {
                List<Double> textureVertice = new ArrayList<Double>();

                Vector2d uvVector = uvs.get(i * 3 + v);
                if (uvVector != null) {
                    textureVertice.add(uvVector.x);
                    textureVertice.add(uvVector.y);
                    textureVertices.add(textureVertice);
                    isUv = true;
                }
            }

            // 获取当前三角面片的材质
            String mId = materialIds.get(i);
            // 根据 materialId 获取 Material
            Material material = materials.get(mId);

            // A triangle whose material has an albedo image records that image path and a
            // TextureType whose type is derived from the file name; any other triangle is recorded
            // with null.
            if(material!=null && material.albedo!= null) {
                Image image = material.albedo;
                // Texture Type
                String imageMap = image.map;
                TextureTypeName typeName = TextureTypeName.fromFileName(imageMap);
                textureType.setType(typeName);
                textureType.setImage(imageMap);
                // Add texture type
                textureSet.add(textureType);
                mtMap.put(i,imageMap);
            }else{
                mtMap.put(i,null);
            }
        }

        // If no triangle has a non-null UV, nothing is added, not even the texture theme.
        if(!isUv) return;

        // 获取 textureVertices 的List
        List<List<Double>> textureVerticesList = new ArrayList<>(textureVertices);
        // The sets have no defined iteration order, but indices are looked up in these same lists,
        // which are the ones appended below, so the values and the stored arrays agree.
        List<TextureType> textureList = new ArrayList<TextureType>(textureSet);
        // 构造CityObject纹理索引：每个三角面片对应一个列表，第一个值是纹理图片索引，其后是3个纹理坐标索引

        // surface-index-3 texture-index reference to "#/appearance/textures"
        List<List<List<Integer>>> surfaceIds = new ArrayList<List<List<Integer>>>();
        // Entries come in triangle order, giving one value per triangle of the form [[texture,
        // uv0, uv1, uv2]].
        for(Map.Entry<Integer, String> entry : mtMap.entrySet()){
            Integer key = entry.getKey();
            String imageName = entry.getValue();
            // 构造集合
            List<List<Integer>> surfaceId = new ArrayList<List<Integer>>();
            // 构造纹理图片索引和顶点坐标索引
            List<Integer> tIds = new ArrayList<Integer>();

            // 首先纹理图片索引
            if(imageName==null || uvs.get(key*3)==null || uvs.get(key*3+1)==null || uvs.get(key*3+2)==null){
                // A triangle with no image, or with any null UV, gets the value [null].
                tIds.add(null);
                surfaceId.add(tIds);
                surfaceIds.add(surfaceId);
                continue;
            }

            // A linear search finds the first texture with this image path; its index is offset by
            // the number of textures already in the appearance.
            for(int n=0;n<textureList.size();n++){
                if(textureList.get(n).getImage().equals(imageName)){
                    tIds.add(n+texSize);
                    break;
                }
            }

            // 构造3个顶点UV坐标索引
            for(int j=0;j<3;j++) {
                // 获取一个uv坐标，然后判断，
                Vector2d uvVector = uvs.get(key * 3 + j);
                List<Double> uv = new ArrayList<Double>();
                uv.add(uvVector.x);
                uv.add(uvVector.y);
                // Each UV is matched by value to its entry in the new list and offset by
                // texVertSize. Example: with 5 texture vertices already stored, a UV at position 2
                // of the new list gets index 7.
                for(int u=0;u<textureVerticesList.size();u++){
                    if(textureVerticesList.get(u).equals(uv)){
                        tIds.add(u+texVertSize);
                        break;
                    }
                }
            }
            // 将三角形的纹理索引添加到第一纬度当中
            surfaceId.add(tIds);
            surfaceIds.add(surfaceId);
        }
        SurfaceCollectionTextureObject textureObject = new SurfaceCollectionTextureObject("texture-theme");
        textureObject.setValues(surfaceIds);
        multiSurfaceType.addTexture(textureObject);

        // 将纹理坐标和纹理添加到CityJSON的Appearance当中
        texVertList.addAll(textureVerticesList);
        appearance.setTextureVertices(texVertList);
        // New textures are appended after the existing ones, matching the texSize offset used
        // above.
        if(appearance.isSetTextures()){
            appearance.getTextures().addAll(textureList);
        }else{
            appearance.setTextures(textureList);
        }
        cityJson.setAppearance(appearance);
    }

    // 添加元数据信息
    private static MetadataType addMetadataType(int crs){
        MetadataType metadataType = new MetadataType();

        // The spatial reference system is represented by an integer (the EPSG code).
        metadataType.setReferenceSystem(crs);
        return metadataType;
    }

    // 将CityJSON数据写入文件
    public static void writeCityJsonToFile(File outPath, CityJSON cityJson) {
        try {
            // The whole CityJSON is serialized to one string in memory before writing. An
            // IOException is printed and not rethrown, so the caller receives no failure signal.
            FileWriter writer = new FileWriter(outPath);
            writer.write(gson.toJson(cityJson));
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
