/*
 * Groups triangle meshes that look like copies of one another and prepares them for instancing.
 * getTriangleMeshGroups cleans every mesh in place and buckets the map keys by equal vertex count,
 * equal triangle count and matching per-triangle texture images. getTriangleMeshOfTemplate turns
 * the first mesh of a group into a copy centred on the origin. getTransformMatrix4d splits the
 * transform between two meshes into a matrix without translation plus a translation that is added
 * to the caller's vector.
 */
package cn.gartatra.cityjson.trianglemesh;

import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * 实现将多个三角网模型转换为模板模型和对应的变换矩阵（平移+变换矩阵）
 * 思路：
 * 1. 给定所有模型数据，按模型所包含顶点数和三角面片数进行分组，相同的模型分到一组
 * 2. 对一组模型，将第一个模型设置为模板模型
 * 3. 计算组内剩余模型与模板之间的变换矩阵
 *
 */
public class TransformTriangleMeshTemplate {
    private TransformTriangleMeshTemplate() {

    }

    /**
     * 判断模型之间的时候，模板模型，将相同的模型分到一组
     */
    public static List<List<String>> getTriangleMeshGroups(Map<String, TriangleMesh> map) {
        // 判断模型时候，模板模型
        List<Integer> vCount = new ArrayList<Integer>();
        List<Integer> tCount = new ArrayList<Integer>();

        // vCount, tCount and mapArray are parallel: index v holds the vertex count, the triangle
        // count and the keys of one group. The first key of each group is the mesh that later
        // meshes are compared against, and groups appear in the order the map yields their first
        // member.
        List<List<String>> mapArray = new ArrayList<List<String>>();
        for (Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
            String key = entry.getKey();
            TriangleMesh mesh = entry.getValue();
            //将模型预处理
            mesh.removeDuplicatedTriangles();
            mesh.removeDegenerateTriangles();
            mesh.removeDuplicatedVertices();
            mesh.removeUnreferencedVertices();

            Integer vSize = mesh.getVertices().size();
            Integer tSize = mesh.getTriangles().size();

            if (vCount.isEmpty()) {
                vCount.add(vSize);
                tCount.add(tSize);
                List<String> ids = new ArrayList<String>();
                ids.add(key);
                mapArray.add(ids);
                continue;
            }

            // A mesh joins the first group whose counts match and whose textures agree; when
            // counts match but textures differ, the search goes on and may end in a new group.
            // Example: A (8 vertices, 12 triangles), B (8, 12, same images) and C (8, 12, other
            // image) give [[A, B], [C]].
            boolean flag = false;

            for(int v=0;v<vCount.size();v++){
                Integer vv = vCount.get(v);
                if (vv.equals(vSize)) {
                    Integer tt = tCount.get(v);
                    if (tt.equals(tSize)) {
                        List<String> ids = mapArray.get(v);
                        TriangleMesh firstMesh = map.get(ids.get(0));
                        boolean isImage = isTextureImageTemplate(firstMesh,mesh);
                        // 判断纹理图片路径是否相同
                        if(isImage){
                            ids.add(key);
                            mapArray.set(v,ids);
                            flag = true;
                            break;
                        }
                    }
                }
            }

            if (!flag) {
                vCount.add(vSize);
                tCount.add(tSize);
                List<String> ids = new ArrayList<String>();
                ids.add(key);
                mapArray.add(ids);
            }

        }
        return mapArray;
    }

    /**
     * Returns true only if every triangle position of mesh1's id list agrees. A position agrees
     * when both ids are null, when both materials are missing or both lack albedo, or when both
     * albedo images have equal map paths. Mixed cases, such as one id null and the other not, do
     * not count, so the result is false. mesh2's list is read at each index of mesh1's list.
     */
    private static boolean isTextureImageTemplate(TriangleMesh mesh1,TriangleMesh mesh2){
        List<String> materialIds1 = mesh1.getTriangleMaterialIds();
        List<String> materialIds2 = mesh2.getTriangleMaterialIds();
        Map<String, Material> materials1 = mesh1.getMaterials();
        Map<String, Material> materials2 = mesh2.getMaterials();
        // A mesh without any material id holds a null list (see TriangleMesh.hasTriangleMaterialIds);
        // two such meshes agree, and one such mesh never agrees with a mesh that has ids.
        if(materialIds1==null || materialIds2==null){
            return materialIds1==materialIds2;
        }

        // Example: ids [a, a, null] and [b, b, null], where a and b both have albedo map tex.png,
        // give num = 3 of 3, so true.
        int num = 0;
        for(int i=0;i<materialIds1.size();i++){
            String mid1 = materialIds1.get(i);
            String mid2 = materialIds2.get(i);

            if((mid1==null &&mid2==null)){
                num++;
            }else if(mid1!=null && mid2!=null){
                Material material1 = materials1.get(mid1);
                Material material2 = materials2.get(mid2);

                if((material1==null && material2==null)
                        || (material1!=null && material2!=null && material1.albedo==null && material2.albedo==null)){
                    num++;
                }else if(material1!=null && material2!=null && material1.albedo!=null && material2.albedo!=null){
                    if(material1.albedo.map.equals(material2.albedo.map)){
                        num++;
                    }
                }
            }
        }

        if(num==materialIds1.size()){
            return true;
        }
        return false;
    }

    /**
     * 从一组相同的模型的中获取一个模型作为模板模型，计算该模型的中心点，将模型中的点坐标减去中心点坐标，将模型中心点转换为原点
     * @param meshList 一组相同的模型
     */
    public static TriangleMesh getTriangleMeshOfTemplate(List<TriangleMesh> meshList){
        // Only the first mesh is used; it is cleaned in place, but its vertices are not moved,
        // because the shifted coordinates go into new vectors.
        TriangleMesh mesh = meshList.get(0);

        mesh.removeDegenerateTriangles();
        mesh.removeDuplicatedTriangles();
        mesh.removeDuplicatedVertices();
        mesh.removeUnreferencedVertices();

        Vector3d center = mesh.getCenter();
        List<Vector3d> vertices = mesh.getVertices();
        List<Vector3d> newVertices = new ArrayList<Vector3d>();
        for(Vector3d vector3d:vertices){
            // Example: a vertex (12, 5, 3) with center (10, 5, 0) becomes (2, 0, 3).
            Vector3d vect = new Vector3d(vector3d.x-center.x,vector3d.y-center.y,vector3d.z-center.z);
            newVertices.add(vect);
        }

        TriangleMesh templateMesh = new TriangleMesh();
        templateMesh.setVertices(newVertices);
        // Triangle indices still match because the new vertex list keeps the original vertex
        // order.
        templateMesh.setTriangles(mesh.getTriangles());
        templateMesh.setTriangleUvs(mesh.getTriangleUvs());
        templateMesh.setMaterials(mesh.getMaterials());
        templateMesh.setTriangleMaterialIds(mesh.getTriangleMaterialIds());
        templateMesh.computeTriangleNormals(false);
        templateMesh.computeVertexNormals(false);
        return templateMesh;
    }

    /**
     * 获取相同模型之间的变换矩阵
     */
    public static Matrix4d getTransformMatrix4d(TriangleMesh mesh1,TriangleMesh mesh2,Vector3d translate){
        // In JOML, m30, m31 and m32 hold the translation; they are read out and then zeroed, so
        // the returned matrix keeps only the linear part.
        Matrix4d matrix4d = mesh2.getTransformMatrixFrom(mesh1);
        double x = matrix4d.m30();
        double y = matrix4d.m31();
        double z = matrix4d.m32();
        matrix4d.m30(0);
        matrix4d.m31(0);
        matrix4d.m32(0);
        // translate is added to, not overwritten: a vector (1, 1, 1) with a translation of (5, 0,
        // -2) ends as (6, 1, -1).
        translate.add(new Vector3d(x,y,z));
        return matrix4d;
    }
}
