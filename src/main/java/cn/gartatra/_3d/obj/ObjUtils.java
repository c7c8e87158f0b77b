/*
 * Reads Wavefront OBJ files and their MTL material libraries into one TriangleMesh per OBJ group,
 * and writes a map of named TriangleMesh objects back out as an OBJ file, an MTL file and texture
 * images. On read, vertices, texture coordinates and materials are first collected for the whole
 * file. Each face of each group is then triangulated with the Java3D GeometryInfo triangulator,
 * and the triangles are tagged with the material active for their source face. On write, every
 * mesh is appended to one shared Obj, and its local vertex and normal indices are shifted by the
 * counts already present. Texture coordinates and material entries are deduplicated across meshes
 * through maps shared for the whole call.
 */
package cn.gartatra._3d.obj;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.MaterialParameter;
import cn.gartatra._3d.geometry.TriangleMesh;

import com.sun.j3d.utils.geometry.GeometryInfo;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Mtl;
import de.javagl.obj.MtlReader;
import de.javagl.obj.MtlWriter;
import de.javagl.obj.Mtls;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjGroup;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjWriter;
import de.javagl.obj.Objs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.vecmath.Point3f;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3i;

public class ObjUtils{
    /**
     * Converts every group, passing the file's parent folder so that relative MTL and texture
     * names can also be found next to the OBJ.
     */
    public static Map<String, TriangleMesh> readTriFromObjFile(File file) throws IOException {
        Obj obj=readObj(file);
        return getAllGroupObj(obj, file.getParent());
    }

    /**
     * Keeps only the groups whose names are listed; a null or empty list keeps them all.
     */
    public static Map<String, TriangleMesh> readTriFromObjFile(File file, List<String> groups) throws IOException {
        Obj obj=readObj(file);
        return getGroupObjByName(obj, groups, file.getParent());
    }

    /**
     * The file is decoded as GBK, and the reader and stream are closed by try-with-resources
     * before the parsed Obj is returned.
     */
    public static Obj readObj(File file) throws IOException {
        Obj obj = null;
        try (InputStream input = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(input, Charset.forName("GBK"))) {
            obj = ObjReader.read(reader);
        } catch (IOException e) {
            throw e;
        }
        return obj;
    }

    /**
     * Gets its result in two passes: shared vertex, texture coordinate and material tables are
     * filled from the whole Obj, then each group is triangulated face by face. Each triangle is
     * tagged with the name of the material in force for its source face. Groups that pass the name
     * filter and yield at least one triangle are stored under their group name.
     */
    public static Map<String, TriangleMesh> getGroupObjByName(Obj obj, List<String> groups, String filePath) throws IOException {
        List<Vector3d> vertex=new ArrayList<>();
        List<Vector2d> texCoords=new ArrayList<>();
        Map<String, Material> allMaterials=new HashMap<>();
        resolveObjItem2Vector(obj, filePath, vertex, texCoords, allMaterials);


        //key为obj内部的group name，value为对应的TriangleMesh
        Map<String, TriangleMesh> res=new HashMap<>();
        // Declared outside the group loop, so the last activated material stays in force for later
        // faces and groups that activate none of their own.
        String objMaterialName=null;
        Integer groupNum=obj.getNumGroups();
        for(int i =0;i<groupNum;i++){
            ObjGroup group=obj.getGroup(i);
            String gname=group.getName();
            TriangleMesh mesh=null;

            Map<String, Integer> matIndexMap=new HashMap<>();
            Map<String, Material> matMap=new HashMap<>();
            List<Vector3d> verticesList=new ArrayList<>();
            List<Vector3i> trianglesList=new ArrayList<>();
            List<Vector2d> triangleUvs=new ArrayList<>();
            //第一个int为face的下标，第二个int的list为与该face对应的三角形的下标
            Map<Integer, List<Integer>> mapping=resolveVerticeToTriangle(group, vertex, texCoords, verticesList, trianglesList, triangleUvs);
            // One slot per triangle, aligned with trianglesList, holding a material name or null
            // until one is assigned.
            List<String> materialIds=new ArrayList<>(Collections.nCopies(trianglesList.size(), null));
            int faceSize=group.getNumFaces();
            Integer materialId;
            for(int j=0;j<faceSize;j++){
                ObjFace face=group.getFace(j);
                String materialGroupName=obj.getActivatedMaterialGroupName(face);
                if(materialGroupName!=null){
                    objMaterialName=materialGroupName;
                }

                // Material tagging is skipped only while no material is active and the file has
                // exactly one group. For example, with two groups and materials first seen in the
                // order "wood" then "metal", matIndexMap holds wood→0 and metal→1, and matMap
                // takes each Material from the file-wide table.
                if(objMaterialName!=null||groupNum!=1){
                    materialId=matIndexMap.get(objMaterialName);
                    if(materialId==null){
                        matMap.put(objMaterialName, allMaterials.get(objMaterialName));
                        Integer tempSize=matIndexMap.size();
                        materialId=tempSize;
                        matIndexMap.put(objMaterialName, tempSize);
                    }

                    // The face index j maps to the triangle indices its polygon produced, so every
                    // triangle of one face gets the same material.
                    List<Integer> newIdx=mapping.get(j);
                    for(int k=0;k<newIdx.size();k++){
                        materialIds.set(newIdx.get(k), objMaterialName);
                    }
                }

                //判断是不是所需的组别
                if(groups==null||groups.isEmpty()||groups.contains(gname)){
                    // The mesh is built over the group's lists and stored under the group name; a
                    // later group with the same name replaces the entry.
                    if(trianglesList!=null&&trianglesList.size()>0) {
                        mesh = new TriangleMesh( trianglesList, null, null, triangleUvs, matMap, materialIds,  verticesList, null, null);
                    }
                    if(mesh!=null&&mesh.getTriangles().size()!=0){
                        res.put(gname, mesh);
                    }
                }
            }
        }
        return res;
    }


    private static Map<String, TriangleMesh> getAllGroupObj(Obj obj, String filePath) throws IOException {
        return getGroupObjByName( obj, null, filePath);
    }

    /**
     * Fills the caller's lists in Obj index order, so a face's vertex or texture coordinate index
     * can be used directly as a list position later.
     */
    private static void resolveObjItem2Vector(Obj obj, String filePath, List<Vector3d> vertex, List<Vector2d> texCoords, Map<String, Material> allMats) throws IOException {
        Integer vertexSize=obj.getNumVertices();
        for(int i=0;i<vertexSize;i++){
            Vector3d v=new Vector3d();
            FloatTuple ft=obj.getVertex(i);
            v.x= changeFloatToDouble(ft.getX());
            v.y= changeFloatToDouble(ft.getY());
            v.z= changeFloatToDouble(ft.getZ());
            vertex.add(v);
        }
        Integer texCoordsSize=obj.getNumTexCoords();
        for(int i=0;i<texCoordsSize;i++){
            FloatTuple ft=obj.getTexCoord(i);
            Vector2d temp=new Vector2d();
            temp.x= changeFloatToDouble(ft.getX());
            temp.y= changeFloatToDouble(ft.getY());
            texCoords.add(temp);
        }

        List<String> mtlFileNames=obj.getMtlFileNames();
        for(String fileName:mtlFileNames) {
            // A single MTL file name entry may hold several names separated by whitespace, and
            // each is resolved separately.
            String[] names=fileName.split("\\s+");
            for(String name:names) {
                File mtlFile = new File(name);
                //如果当前路径下没有对应材质文件，则根据文件名从文件路径中查找对应的材质文件
                if (!mtlFile.exists()) {
                    // A name not found relative to the working directory is retried relative to
                    // the OBJ file's folder.
                    mtlFile = new File(filePath, name);
                }
                if (mtlFile.exists()) {
                    InputStreamReader isr = new InputStreamReader
                            (new FileInputStream(mtlFile),
                                    Charset.forName("GBK"));
                    List<Mtl> mtls = MtlReader.read(isr);
                    isr.close();

                    // A later material with the same name replaces an earlier one in allMats.
                    for (Mtl mtl : mtls) {
                        String materialName = mtl.getName();
                        String kaMap = mtl.getMapKa();
                        Material material = new Material();
                        FloatTuple ft = mtl.getKd();
                        if (ft != null) {
                            MaterialParameter mp = MaterialParameter.createRGB(ObjUtils.changeFloatToDouble(ft.getX()), ObjUtils.changeFloatToDouble(ft.getY()), ObjUtils.changeFloatToDouble(ft.getZ()));
                            material.baseColor = mp;
                        }
                        Float d = mtl.getD();
                        if (d != null) {
                            //d为不透明度，转换为透明度
                            double transparency = 1 - changeFloatToDouble(d);
                            material.transparency = transparency;
                        }
                        FloatTuple ke = mtl.getKe();
                        if (ke != null) {
                            MaterialParameter emissiveColor = new MaterialParameter(ObjUtils.changeFloatToDouble(ke.getX()), ObjUtils.changeFloatToDouble(ke.getY()), ObjUtils.changeFloatToDouble(ke.getZ()));
                            material.emissiveColor = emissiveColor;
                        }
                        FloatTuple ks = mtl.getKs();
                        if (ks != null) {
                            MaterialParameter specularColor = new MaterialParameter(ObjUtils.changeFloatToDouble(ks.getX()), ObjUtils.changeFloatToDouble(ks.getY()), ObjUtils.changeFloatToDouble(ks.getZ()));
                            material.specularColor = specularColor;
                        }

                        String kdMap = mtl.getMapKd();
                        // The ambient texture is preferred over the diffuse one as the albedo. The
                        // image bytes are read only if the file is found, but the map name is kept
                        // either way.
                        if (kaMap != null) {
                            Image image = new Image();
                            File imageFile = new File(kaMap);
                            if (!imageFile.exists()) {
                                imageFile = new File(filePath, kaMap);
                            }
                            if (imageFile.exists()) {
                                Path imagePath = imageFile.toPath();
                                image.bytes = Files.readAllBytes(imagePath);
                            }
                            image.map = kaMap;
                            material.albedo = image;
                        } else if (kdMap != null) {
                            Image image = new Image();
                            File imageFile = new File(kdMap);
                            if (!imageFile.exists()) {
                                imageFile = new File(filePath, kdMap);
                            }
                            if (imageFile.exists()) {
                                Path imagePath = imageFile.toPath();
                                image.bytes = Files.readAllBytes(imagePath);
                            }
                            image.map = kdMap;
                            material.albedo = image;
                        }
                        allMats.put(materialName, material);
                    }

                }
            }
        }

    }

    //obj模型展开为三角网
    private static Map<Integer, List<Integer>> resolveVerticeToTriangle(ObjGroup og, List<Vector3d> vertex, List<Vector2d> texCoords,
                                                           List<Vector3d> verticesList, List<Vector3i> trianglesList, List<Vector2d> triangleUvs) {
        // Triangulates each face of the group and appends the results to the caller's lists.
        // Vertices are not shared between faces, because every face appends its own triangulated
        // coordinates. Three texture coordinates are appended per triangle, and the returned map
        // links each face index to the indices of the triangles it produced.
        Map<Integer, List<Integer>> transformMapping=new HashMap<>();
        int faceSize=og.getNumFaces();
        for(int i=0;i<faceSize;i++){
            ObjFace face=og.getFace(i);
            int VerticeCount = face.getNumVertices();
            // Flat x, y, z layout, so a quad fills 12 entries.
            double[] coordinatesArray = new double[VerticeCount*3];

            for (int j= 0;j < VerticeCount; j++) {
                Vector3d vect = vertex.get(face.getVertexIndex(j));
                coordinatesArray[3*j] = vect.x;
                coordinatesArray[3*j+1] = vect.y;
                coordinatesArray[3*j+2] = vect.z;
            }

            //对多边形进行三角剖分,将多边形的三维坐标转变为三角形三维坐标集
            GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
            // One polygon made of one contour with VerticeCount points is passed in, and
            // GeometryInfo replaces it with indexed triangles over its own coordinate array.
            int[] ringCounts = new int[1];
            ringCounts[0] =1;
            int[] stripCounts= new int[1];
            stripCounts[0] =VerticeCount;
            geometryInfo.setContourCounts(ringCounts);
            geometryInfo.setStripCounts(stripCounts);
            geometryInfo.setCoordinates(coordinatesArray);
            geometryInfo.convertToIndexedTriangles();
            Point3f[] coords= geometryInfo.getCoordinates();
            int[] coordinatesIndices= geometryInfo.getCoordinateIndices();
            // Offset of this face's first vertex in verticesList. The triangulator's indices are
            // local to the face, so they are shifted by this amount.
            Integer vSize=verticesList.size();


            for (int j = 0; j < coords.length; j++) {
                Point3f point3f=coords[j];
                double x=changeFloatToDouble(point3f.x);
                double y=changeFloatToDouble(point3f.y);
                double z=changeFloatToDouble(point3f.z);
                Vector3d temp=new Vector3d(x, y, z);

                verticesList.add(temp);
            }

            List<Integer> newIndex=new ArrayList<>();
            //一个面所有的triangle都是同一个材质
            for(int k=0;k<coordinatesIndices.length/3;k++){
                // For example, a quad triangulated into local indices 0,1,2 and 0,2,3 with vSize
                // 10 becomes triangles (10,11,12) and (10,12,13).
                trianglesList.add(new Vector3i(vSize+ coordinatesIndices[3*k],
                        vSize+ coordinatesIndices[3*k+1], vSize+ coordinatesIndices[3*k+2]));

                if(face.containsTexCoordIndices()){
                    // The triangulator's local coordinate index is used as the face corner
                    // position to look up that corner's texture coordinate index.
                    Vector2d uv=texCoords.get(face.getTexCoordIndex(coordinatesIndices[3*k]));
                    triangleUvs.add(uv);
                    Vector2d uv1=texCoords.get(face.getTexCoordIndex(coordinatesIndices[3*k+1]));
                    triangleUvs.add(uv1);
                    Vector2d uv2=texCoords.get(face.getTexCoordIndex(coordinatesIndices[3*k+2]));
                    triangleUvs.add(uv2);
                }else{
                    // Faces without texture coordinates still get three zero UVs per triangle, so
                    // triangleUvs always stays three times the size of trianglesList.
                    triangleUvs.add(new Vector2d());
                    triangleUvs.add(new Vector2d());
                    triangleUvs.add(new Vector2d());
                }

                // Records the index of the triangle just appended.
                newIndex.add(trianglesList.size()-1);
            }
            transformMapping.put(i, newIndex);
        }
        return transformMapping;
    }


    /**
     * Writes every non-empty mesh into one OBJ named objName.obj, with each mesh as its own group,
     * plus objName.mtl and any texture images, all inside filePath. Missing folders are created.
     */
    public static void changeTriangleMeshsToObjFile(Map<String, TriangleMesh> triangleMeshs, String filePath, String objName)
            throws FileNotFoundException, IOException {
        File file =new File(filePath);
        if(!file.exists()) {
            file.mkdirs();
        }

        Obj obj=Objs.create();
        Map<String, Integer> uvIndexMap=new HashMap<>();
        Map<String, Integer> matIdMap=new HashMap<>();

        List<String> mtlFileNames=new ArrayList<>();
        // The OBJ always references objName.mtl, even if writeMtl later finds no materials and
        // writes nothing.
        mtlFileNames.add(objName+".mtl");
        obj.setMtlFileNames(mtlFileNames);
        List<Mtl> mtls=new ArrayList<>();

        triangleMeshs.forEach((name, triangleMesh) -> {
            List<Vector3i> triangles=triangleMesh.getTriangles();
            if(triangles==null||triangles.size()==0){
                return;
            }

            List<String> groupNames = new ArrayList<>();
            groupNames.add(name);
            // The active group name must be set before the mesh's faces are added, so that those
            // faces land in a group named after the map key.
            obj.setActiveGroupNames(groupNames);

            resolveOneTriangleMesh(triangleMesh, obj, filePath, objName, matIdMap, mtls, uvIndexMap);
        });
        //材质文件默认以obj 名称为基准
        writeMtl(mtls,filePath,objName);

        // Unlike the MTL and image writers, which print errors, a failure here propagates to the
        // caller.
        try (FileOutputStream out = new FileOutputStream(new File(filePath,objName+".obj"))) {
            ObjWriter.write(obj, out);
        }

    }

    /**
     * Appends one mesh to the shared Obj. New materials go into mtls, then vertices and optional
     * normals are added, then faces that refer to them through offsets taken before the additions.
     */
    private static void resolveOneTriangleMesh(TriangleMesh triangleMesh, Obj obj, String filePath, String objName, Map<String, Integer> matIdMap,
                                    List<Mtl> mtls, Map<String, Integer> uvIndexMap){
        List<Vector3i> triangles=triangleMesh.getTriangles();
        List<String> materialsId=triangleMesh.getTriangleMaterialIds();
        Map<String, Material> matMap=triangleMesh.getMaterials();

        //获取材料文件信息，此部分为material去重
        if (materialsId!=null && materialsId.size() > 0) {
            List<Mtl> groupMtls=resolveMaterials(materialsId, matMap, matIdMap, filePath);
            mtls.addAll(groupMtls);
        }

        List<Vector2d> uvs=triangleMesh.getTriangleUvs();
        boolean containsUv=false;
        if(uvs!=null&&uvs.size()>0)
            containsUv=true;

        // Vertex count before this mesh is added. For example, if an earlier mesh wrote 8
        // vertices, local triangle (0,1,2) becomes (8,9,10).
        int faceIndex=obj.getNumVertices();
        List<Vector3d> vertices=triangleMesh.getVertices();
        for(int j=0; j<vertices.size();j++)
        {
            Vector3d vector3d = vertices.get(j);
            Double xDouble = vector3d.x;
            Double yDouble = vector3d.y;
            Double zDouble = vector3d.z;
            obj.addVertex( changeDoubleToFloat(xDouble), changeDoubleToFloat(yDouble), changeDoubleToFloat(zDouble)  );
        }

        //向obj文件写入法线信息
        boolean containsVNormals =triangleMesh.hasVertexNormals();
        // normals are counted apart from vertices, since an earlier mesh may have written none
        int normalIndex = obj.getNumNormals();
        // Normals are written in vertex order, and faces refer to them with the same local indices
        // as the vertices.
        if (containsVNormals)
        {
            List<Vector3d> vertexNormal = triangleMesh.getVertexNormals();
            for (int j = 0; j < vertexNormal.size(); j++)
            {
                Vector3d normal = vertexNormal.get(j);
                obj.addNormal(changeDoubleToFloat(normal.x), changeDoubleToFloat(normal.y), changeDoubleToFloat(normal.z));
            }
        }
        resolveTriangles(obj, triangles, materialsId, containsUv, uvs, uvIndexMap, containsVNormals, faceIndex, normalIndex);
    }


    /**
     * Adds one face per triangle, setting the active material group first. Texture coordinates are
     * deduplicated through uvIndexMap, which is shared by all meshes of the write.
     */
    private static void resolveTriangles(Obj obj, List<Vector3i> triangles, List<String> materialsId, Boolean containsUv, List<Vector2d> uvs, Map<String, Integer> uvIndexMap,boolean containsVNormals,int faceIndex,int normalIndex){
        for (int j=0; j<triangles.size();j++){
            Integer vectorIndex = j;
            // With no material list at all, every triangle gets a null material id.
            String materialId = materialsId!=null&& materialsId.size()>0 ? materialsId.get(vectorIndex) : null;
            // A triangle without a material ends the material group that an earlier one started.
            if(materialId==null&& obj.getNumMaterialGroups()>0){
                materialId = "default";
            }
            obj.setActiveMaterialGroupName( materialId );

            Vector3i vector3i = triangles.get(vectorIndex);
            int verticeIndex[] = new int[3];
            verticeIndex[0]=vector3i.x+faceIndex;
            verticeIndex[1]=vector3i.y+faceIndex;
            verticeIndex[2]=vector3i.z+faceIndex;

            int uvList[]=null;
            if (containsUv)
            {
                uvList = new int[3];
                for (int k = 0; k < 3; k++)
                {
                    // UVs are stored three per triangle, so triangle j uses entries 3j to 3j+2.
                    Vector2d uv = uvs.get(3 * vectorIndex + k);
                    Integer uvIndex=0;
                    if (uv == null){
                        // If any corner lacks a UV, the whole face is written without texture
                        // indices.
                        uvList=null;
                        break;
                    }else{
                        // The key is the text of u followed by v; equal keys reuse the index of
                        // the coordinate already written.
                        uvIndex=uvIndexMap.get(uv.x+""+uv.y);
                        if (uvIndex == null && Double.valueOf(uv.x) != null && Double.valueOf(uv.y) != null)
                        {
                            Double uDouble = uv.x;
                            Double vDouble = uv.y ;
                            // Only this map adds texture coordinates to the Obj, so its size is
                            // the zero-based index the new coordinate receives.
                            uvIndex=uvIndexMap.size();
                            obj.addTexCoord( changeDoubleToFloat(uDouble), changeDoubleToFloat(vDouble));
                            uvIndexMap.put(uv.x+""+uv.y, uvIndex);
                        }
                    }
                    uvList[k] = uvIndex;
                }
            }
            //向obj文件写入面信息
            if(containsVNormals){
                // Normal indices use the triangle's local indices shifted by the normal count
                // taken before this mesh.
                obj.addFace(verticeIndex, uvList, new int[]{vector3i.x+normalIndex, vector3i.y+normalIndex, vector3i.z+normalIndex});
            }else{
                obj.addFace(verticeIndex, uvList, null);
            }

        }
    }


    /**
     * Builds one Mtl per distinct material name that has not yet been written in this call and has
     * a Material in the mesh. The albedo image, if any, is written into filePath.
     */
    private static List<Mtl> resolveMaterials(List<String> materialsId, Map<String, Material> matMap, Map<String, Integer> matIdMap, String filePath){
        //根据材料文件建立文件，填入信息
        Set<String> mi=new HashSet<>(materialsId);
        List<Mtl> mtls=new ArrayList<>();
        for(String matId:mi){
            // matIdMap acts as a set of names already emitted; its value is unused, so a material
            // shared by several meshes appears once in the MTL.
            Integer temp=matIdMap.get(matId);
            if(temp==null){
                Material material = matMap.get(matId);
                if(material==null)
                    continue;
                Mtl mtl = Mtls.create(matId);
                MaterialParameter baseColor=material.baseColor;
                Double transparency = material.transparency;
                // Transparency is stored back as opacity d, the inverse of the conversion used
                // when reading.
                mtl.setD(new Float(1- transparency));

                if(baseColor!=null){
                    Double rDouble = baseColor.r();
                    Double gDouble = baseColor.g();
                    Double bDouble = baseColor.b();
                    // The base color is written as both ambient and diffuse color.
                    mtl.setKa(changeDoubleToFloat(rDouble),changeDoubleToFloat(gDouble),changeDoubleToFloat(bDouble));
                    mtl.setKd(changeDoubleToFloat(rDouble),changeDoubleToFloat(gDouble),changeDoubleToFloat(bDouble));
                }

                //自发光系数
                MaterialParameter emissiveColor = material.emissiveColor;
                if (emissiveColor!=null)
                {
                    Double rDouble = emissiveColor.r() ;
                    Double gDouble = emissiveColor.g() ;
                    Double bDouble = emissiveColor.b();
                    mtl.setKe(changeDoubleToFloat(rDouble),changeDoubleToFloat(gDouble),changeDoubleToFloat(bDouble));
                }
                //反射系数
                MaterialParameter specularColor = material.specularColor;
                if (specularColor!=null){
                    Double rDouble = specularColor.r();
                    Double gDouble = specularColor.g() ;
                    Double bDouble = specularColor.b() ;
                    mtl.setKs(changeDoubleToFloat(rDouble),changeDoubleToFloat(gDouble),changeDoubleToFloat(bDouble));
                }
                if(material.albedo!=null)
                {
                    Image image = material.albedo;
                    String imageMap = image.map;
                    mtl.setMapKa(imageMap);
                    mtl.setMapKd(imageMap);

                    File imageFile = new File(filePath, imageMap);
                    // an image whose name leads out of the output folder is not written
                    if (imageFile.toPath().toAbsolutePath().normalize().startsWith(new File(filePath).toPath().toAbsolutePath().normalize()))
                        writeBytesToImageFile(image.bytes, imageFile);
                }
                mtls.add(mtl);
                // Marks the name as emitted for the remaining meshes of the same write.
                matIdMap.put(matId, 0);
            }


        }

        return mtls;
    }


    /**
     * Writes the texture if bytes are present. Decodable images are re-encoded as PNG when the
     * file name ends in "png", and as JPG otherwise.
     */
    private static void writeBytesToImageFile(byte[] imageData, File imageFile)
    {
        String ext="jpg";
        if(imageFile.getName().endsWith("png")){
            ext="png";
        }
        if (imageData == null)
            return;
        // Creates the parent folder, since an image name may include subfolders.
        File parent = imageFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
            // bytes that ImageIO cannot decode are written as they are
            if (image == null)
                Files.write(imageFile.toPath(), imageData);
            else
                ImageIO.write(image, ext, imageFile);
        } catch (IOException e) {
            // Write failures are printed and swallowed, so the OBJ and MTL are still written.
            e.printStackTrace();
        }

    }

    /**
     * Writes nothing when there are no materials. Errors are printed rather than thrown.
     */
    private static void writeMtl(List<Mtl> mtls,String filePath, String objName){
        if(mtls==null||mtls.isEmpty())
            return;
        try {
            File parentFile =new File(filePath);
            if(!parentFile.exists()) {
                parentFile.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(new File(new File(filePath),objName+".mtl"))) {
                MtlWriter.write(mtls, out);
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private static Float changeDoubleToFloat(Double d){
        // Rounds to at most four decimals with a dot separator in any locale. For example,
        // 0.123456 is formatted as "0.1235", which parses to 0.1235f.
        DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String dStr=df.format(d);
        return Float.valueOf(dStr);
    }

    private static Double changeFloatToDouble(Float f){
        if(f!=null){
            // Going through the decimal string keeps the short value. For example, 0.1f becomes
            // 0.1 rather than 0.10000000149011612, and a null input gives null.
            String fString=f.toString();
            return Double.valueOf(fString);
        }

        return null;
    }

    /**
     *
     * @param file obj模型文件
     * @return 组的数量，不计没有面的default组；读取失败时为0
     */
    public static int getGroupsCount(File file){
        try {
            Obj obj=readObj(file);
            int num=obj.getNumGroups();
            for(int i=0;i<num;i++){
                ObjGroup group=obj.getGroup(i);
                // Only a group named "default" with no faces reduces the count, by one.
                if("default".equals(group.getName())){
                    int faceSize=group.getNumFaces();
                    if(faceSize==0)
                        return num-1;
                }
            }
            return num;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }
}
