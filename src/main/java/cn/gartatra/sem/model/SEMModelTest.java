/*
 * Manual driver methods that exercise the model API end to end. main runs test, which builds a
 * feature collection from one OBJ file and writes a SEM file, then reopens that SEM file and
 * converts it to CityJSON. test0 and test1 build templates by hand through GeometryFactory, attach
 * instances to features and write the collection; test0 also times the write.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra.sem.SEM;
import cn.gartatra.sem.model.Exception.SEMModelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public class SEMModelTest {
    public static void main(String[] args) throws IOException, SEMModelException {
       test();
        // Reads the file that test just wrote, so the two calls must stay in this order.
        SEM sem =new SEM("E:\\data\\obj\\obj\\A09Z-1\\A09Z-1.sem");
        sem.writeToCityJSON("E:\\data\\obj\\obj\\A09Z-1\\A09Z-1.json");
    }
    public static void test() throws IOException, SEMModelException {
            File file =new File("E:\\data\\obj\\obj\\A09Z-1\\A09Z-1.obj");
            List<File> files=new ArrayList<>();
            files.add(file);
            // The CRS code and the numeric arguments are passed through as given.
            FeatureCollection fc =FeatureCollection.createFeatureCollectionFromObjFiles(
                    files, 4549,0.0, 2000.0, 0.0,"genericcityobject");
            fc.writeToSEMFile(new File("E:\\data\\obj\\obj\\A09Z-1\\A09Z-1.sem"));
    }
     public static void test0() throws SEMModelException, IOException {
        long time0 =System.currentTimeMillis();
        FeatureCollection fc =new FeatureCollection("EPSG:4549");
        GeometryFactory gf =fc.createGeometryFactory();
        GeometryTemplates templates =new GeometryTemplates();
        long time1 = System.currentTimeMillis();
        templates.addLodTemplates(3,new File("C:\\Users\\Administrator\\Desktop\\test.obj"));
        long time2 =System.currentTimeMillis();
        // This is the first template added, so templatesId is 0.
        Integer templatesId =gf.addTemplates(templates);
        Matrix4d matrix4d =new Matrix4d();
        Vector3d location =new Vector3d();
        GeometryInstance gi =gf.createGeometryInstance(templatesId,matrix4d,location);
        long time3 =System.currentTimeMillis();
        AbstractFeature feature = FeatureFactory.createAbstractFeature("gmlId","genericcityobject");
        long time4 =System.currentTimeMillis();
        feature.addGeometries(gi);
        fc.addFeature(feature);
         Matrix4d matrix4d1 =new Matrix4d();
         // A quarter turn about Z, in radians.
         matrix4d1.rotateZ(Math.PI/2);
         Vector3d location1 =new Vector3d();
         // This one instance object is attached to all 10000 features below, so they share its id,
         // matrix and location.
         GeometryInstance gi1 =gf.createGeometryInstance(templatesId,matrix4d1,location1);
         for (int i=0;i<10000;i++){
             AbstractFeature feature1 = FeatureFactory.createAbstractFeature("gmlId"+i,"genericcityobject");
             feature1.addGeometries(gi1);
             fc.addFeature(feature1);
         }
        long time5 =System.currentTimeMillis();
        fc.writeToSEMFile(new File("E:\\data\\out\\test0923\\out.sem"));
        long time6 =System.currentTimeMillis();
        // Prints the write duration in milliseconds.
        System.out.println( (time6-time5));

     }
    public static void test1() throws IOException, SEMModelException {
        FeatureCollection fc =new FeatureCollection("EPSG:4549");
        GeometryFactory gf =fc.createGeometryFactory();
        GeometryTemplates templates =new GeometryTemplates();
        templates.addLodTemplates(3,new File("E:\\data\\out\\part\\outobj\\17.obj"));
        Integer templatesId =gf.addTemplates(templates);
        Matrix4d matrix4d =new Matrix4d();
        Vector3d location =new Vector3d();
        // The instance keeps these exact matrix and location objects, which gi1 and gi2 below also
        // receive.
        GeometryInstance gi =gf.createGeometryInstance(templatesId,matrix4d,location);
        // Replaces the stored location and matrix with fresh objects, so gi no longer shares them
        // with the later instances.
        gi.setLocation(new Vector3d());
        gi.setMatrix4d(new Matrix4d());
        // Adds a matrix for LOD 1 in the per-LOD map, alongside the main matrix.
        gi.setLodMatrix4d(1,new Matrix4d());
        AbstractFeature feature = FeatureFactory.createAbstractFeature("gmlId","genericcityobject");
        feature.addGeometries(gi);
        fc.addFeature(feature);
        GeometryTemplates templates1 =new GeometryTemplates();
        // The second template mixes an OBJ-loaded LOD 1 with a mesh-built LOD 2.
        templates1.addLodTemplates(1,new File(""));
        templates1.addLodTemplates(2,new TriangleMesh());
        // This is the second template added to this factory, so its id is 1.
        Integer templatesId1 =gf.addTemplates(templates1);
        GeometryInstance gi1 =gf.createGeometryInstance(templatesId1,matrix4d,location);
        AbstractFeature feature1 =FeatureFactory.createAbstractFeature("gmlId","genericcityobject");
        feature1.addGeometries(gi1);
        Map<String,Object> attr =feature1.getAttr();
        attr.put("","");
        fc.addFeature(feature1);
        // gi1 and gi2 are distinct instances of the same template, placed on separate features.
        GeometryInstance gi2 =gf.createGeometryInstance(templatesId1,matrix4d,location);
        AbstractFeature feature2 =FeatureFactory.createAbstractFeature("gmlId","genericcityobject");
        feature2.addGeometries(gi2);
        fc.addFeature(feature2);
        fc.writeToSEMFile(new File(""));
    }
}
