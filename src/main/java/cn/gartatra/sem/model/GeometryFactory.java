/*
 * Collects geometry templates, each a list of per-LOD triangle meshes, and serializes them as
 * CityJSON template blocks. A template's id is its index in templatesList; addTemplates returns
 * it, and the createGeometryInstance overloads pair it with a transform and a location.
 * writeTemplatesToSEMFile gives every LOD of every template one running index, stores the JSON
 * strings on the SEM object, gathers albedo image bytes and returns per-template LOD-to-index
 * maps.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra.cityjson.trianglemesh.TriangleMeshToCityJson;
import cn.gartatra.sem.tools.SEMSQLObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class GeometryFactory {
    /**
     * Registering the CityJSON adapter factory lets Gson serialize citygml4j types such as
     * GeometryTemplatesType.
     */
    private  static Gson gson =new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    private List<GeometryTemplates> templatesList =new ArrayList<GeometryTemplates>();

    GeometryFactory(){
        ;
    }
    /** addGeometryTemplates:
     * @param templates
     * @return templatesId
     */
    public Integer addTemplates(GeometryTemplates templates){
        // The size before appending is the new entry's index: the first template gets 0, the
        // second 1.
        Integer size =templatesList.size();
        templatesList.add(templates);
        return size;
    }
    /** getAllGeometryTemplates:
     * @return List<GeometryTemplates>
     */
    public List<GeometryTemplates> getAllTemplates(){
        return templatesList;
    }
    /**
     * Matrix and location are stored by reference in the instance, not copied.
     */
    public GeometryInstance createGeometryInstance(int templatesId ,Matrix4d matrix4d, Vector3d location){
        return new GeometryInstance(templatesId,matrix4d,location);
    }
    public GeometryInstance createGeometryInstance(int templatesId, Vector3d location){
        return createGeometryInstance(templatesId,new Matrix4d(),location);
    }
    /**
     * A null or 1.0 scale and a null or 0.0 heading are skipped, so passing both leaves the
     * identity. Example: heading π/2 and scale 2 map (1,0,0) to (0,2,0).
     */
    public GeometryInstance createGeometryInstance(int templatesId,Double heading ,Double scale, Vector3d location){
        Matrix4d matrix4d =new Matrix4d();
        if (scale!=null&&!scale.equals(1.0)){
            matrix4d.scale(scale);
        }
        if (heading!=null&&!heading.equals(0.0)){
            matrix4d.rotateZ(heading);
        }
        return createGeometryInstance(templatesId,matrix4d,location);
    }
    /**
     * Example: template 0 with LODs 1 and 2 and template 1 with LOD 3 yield [{1=0, 2=1}, {3=2}],
     * and each index matches the entry's position in the list given to semObject. A repeated LOD
     * key in one template is still written, but the map keeps only the later index.
     */
    List<Map<Number,Integer>> writeTemplatesToSEMFile(SEMSQLObject semObject, CityJSON cityJSON,Map<String,byte[]> imageMap){
        List<GeometryTemplates> gTemplates =getAllTemplates();
        List<Map<Number,Integer>> templatesIdMaps =new ArrayList<>();
        List<cn.gartatra.sem.params.Templates> templates =new ArrayList<>();
        int index=0;
        for (int i=0;i<gTemplates.size();i++){
            List<LodTemplate> lodTemplates =gTemplates.get(i).getLodTemplates();
             Map<Number,Integer> map=new HashMap<>();
             for(LodTemplate lodTemplate:lodTemplates){
                 Number lod=lodTemplate.getLod();
                 map.put(lod,index);
                 TriangleMesh tm =lodTemplate.getTriangleMesh();
                 MultiSurfaceType mst = TriangleMeshToCityJson
                         .transformCityObjectGeometry(tm, cityJSON, lod, 0);
                 // Copies each vertex as an [x, y, z] list, in mesh order.
                 List<List<Double>> verticesList =new ArrayList<>();
                 List<Vector3d> vertices=tm.getVertices();
                 for(int j=0;j<vertices.size();j++){
                     List<Double> vert=new ArrayList<>();
                     Vector3d vector3d =vertices.get(j);
                     vert.add(vector3d.x);
                     vert.add(vector3d.y);
                     vert.add(vector3d.z);
                     verticesList.add(vert);
                 }
                 if(tm.hasTriangleMaterialIds()){
                     Map<String,Material> temp =tm.getMaterials();
                     for(Material mat:temp.values()){
                         if(mat==null){
                             continue;
                         }
                         Image image=mat.albedo;
                         if(image!=null){
                             // Keyed by file name only, so same-named images overwrite each other
                             // and the last one wins.
                             imageMap.put(ImageNameUtils.getImageNameFromUri(image.map) ,image.bytes);
                         }
                     }
                 }
                 GeometryTemplatesType gtt = new GeometryTemplatesType();
                 gtt.addTemplate(mst);
                 gtt.setTemplatesVertices(verticesList);
                 cn.gartatra.sem.params.Templates temp=new cn.gartatra.sem.params.Templates();
                 temp.setData(gson.toJson(gtt));
                 templates.add(temp);
                 // Clears cityJSON's vertices so the next LOD is converted from an empty pool.
                 cityJSON.unsetVertices();
                 index++;
             }
             templatesIdMaps.add(map);
            }
        semObject.setTemplates(templates);
    return templatesIdMaps;
        }
       }
