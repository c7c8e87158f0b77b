/*
 * Holds an EPSG coordinate system, an ordered list of features and a geometry factory that owns
 * the shared geometry templates. createFeatureCollectionFromObjFiles fills one from OBJ meshes:
 * similar meshes are grouped, each group gets one template, and every mesh becomes a feature
 * holding an instance of that template plus a transform. The collection can be exported either to
 * a SEM file through FeatureCollectionConvert or to an in-memory CityJSON model with its image
 * bytes. Both export paths call methods on the factory, so createGeometryFactory must be called
 * before either one.
 */
package cn.gartatra.sem.model;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.trianglemesh.TransformTriangleMeshTemplate;
import cn.gartatra.cityjson.trianglemesh.TriangleMeshToCityJson;
import cn.gartatra.cityjson.utils.CityJSONModel;
import cn.gartatra.sem.model.Exception.SEMModelException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.Attributes;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.GeometryTemplatesType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.metadata.MetadataType;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class FeatureCollection implements AbstractFeatureCollection {
    /**
     * Set only by createGeometryFactory; each call replaces the factory held here.
     */
    private GeometryFactory gf;
    private String crs;

    /**
     * Validation goes through setCrs, so an unusable CRS string fails construction with
     * SEMModelException.
     */
    public FeatureCollection(String crs) throws SEMModelException {
        setCrs(crs);
    }

    public GeometryFactory createGeometryFactory(){
        gf=new GeometryFactory();
        return gf;
    }

    public GeometryFactory getGeometryFactory(){return gf;}

    /**
     * Insertion order is kept, and both export paths write features in this order.
     */
    private List<AbstractFeature> features=new ArrayList<>();

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) throws SEMModelException {
        // The prefix check ignores case, so "epsg:4326" and "EPSG:4326" both pass, and the string
        // is stored exactly as given.
        if(!crs.toLowerCase().startsWith("epsg:")){
            throw new SEMModelException("暂不支持该坐标系，当前仅支持epsg编码，例如：EPSG:4326");
        }
        // Called only to validate; the parsed code is discarded, so "EPSG:abc" is rejected before
        // the field changes.
        getEpsgCode(crs);
        this.crs = crs;
    }

    public List<AbstractFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<AbstractFeature> features) {
        // Keeps the caller's list itself, so later addFeature calls add to that list.
        this.features = features;
    }

    public void addFeature(AbstractFeature feature){
        features.add(feature);
    }


    @Override
    public void writeToSEMFile(File file) throws SEMModelException {
        new FeatureCollectionConvert().convertToSEMFile(file,this);
    }
    
    public static FeatureCollection createFeatureCollectionFromObjFiles(List<File> objFiles, int epsgCode,
    		double offsetX,double offsetY,double offsetZ,String cityobjectType) throws IOException, SEMModelException {
    	// The EPSG code is given as a number; for example 4326 becomes "EPSG:4326".
    	FeatureCollection fc=new FeatureCollection("EPSG:"+epsgCode);
        GeometryFactory gf=fc.createGeometryFactory();
    	//读入模型获取模型的三角面，每个模型的三角Mesh是一额Map,String为模型name，为TriangleMesh
        Map<String, TriangleMesh> map=new HashMap<String, TriangleMesh>();
        for(File objFile:objFiles) {
        	// The extension check is case-sensitive, so a file named "a.OBJ" is skipped.
        	if(objFile.getName().endsWith(".obj")) {
        		Map<String, TriangleMesh> temp=ObjUtils.readTriFromObjFile(objFile);
        		// Meshes are keyed by name, so a mesh in a later file replaces an earlier mesh
        		// with the same name.
        		map.putAll(temp);
        	}
        }
        //将模型按照相似性分组，给出索引
        List<List<String>> groupList=TransformTriangleMeshTemplate.getTriangleMeshGroups(map);
        for(List<String> strs:groupList) {
        	List<TriangleMesh> tris=new ArrayList<TriangleMesh>();
        	for(String name:strs) {
        		TriangleMesh tm=map.get(name);
        		tris.add(tm);
        	}
        	//得到当前分组中心的模型
        	TriangleMesh temp=TransformTriangleMeshTemplate.getTriangleMeshOfTemplate(tris);
        	//对当前模型进行基础优化
        	temp.removeDegenerateTriangles();
			temp.removeDuplicatedTriangles();
			temp.removeDuplicatedVertices();
			// Unreferenced vertices are removed last, because dropping triangles and merging
			// vertices can leave vertices that nothing points to.
			temp.removeUnreferencedVertices();
			//建立模板，只建立2级模板
			GeometryTemplates templates=new GeometryTemplates();
			// Each group's template is registered at LOD 2 only.
			templates.addLodTemplates(2, temp);
			// The returned id identifies this group's templates in every instance created below.
			Integer templatesId=gf.addTemplates(templates);
			for(String name:strs) {
				TriangleMesh tm=map.get(name);
				//对模型进行优化
		        tm.removeDegenerateTriangles();
				tm.removeDuplicatedTriangles();
				tm.removeDuplicatedVertices();
				tm.removeUnreferencedVertices();
				
				// Every instance gets the same offset, which is passed to the matrix calculation
				// and also stored as the instance location.
				Vector3d location=new Vector3d(offsetX,offsetY,offsetZ);
				//根据模板获取模型的变换矩阵
				Matrix4d matrix4d=TransformTriangleMeshTemplate.getTransformMatrix4d(temp,tm,location);
				
				//创建GeometryInstance
				GeometryInstance gi=gf.createGeometryInstance(templatesId, matrix4d, location);
				//创建feature
				AbstractFeature feature=FeatureFactory.createAbstractFeature(name,cityobjectType);
				feature.addGeometries(gi);

				//加到featurecollection中
				fc.addFeature(feature);
			}
        }
		return fc;
    }

    private static Integer getEpsgCode(String crs) throws SEMModelException {
        try {
            // Lowercases, strips the prefix and parses the rest; "EPSG:4326" gives 4326, and any
            // parse failure is rethrown as SEMModelException.
            return new Integer(crs.toLowerCase().replace("epsg:",""));
        }catch (Exception e){
            throw new SEMModelException("暂不支持该坐标系，当前仅支持epsg编码，例如：EPSG:4326");
        }
    }

    /**
     * Works in two passes over one CityJSON object. First, every template LOD is converted to a
     * MultiSurface indexed against a growing vertex list, and a map from LOD to template position
     * is recorded for each template group. Those vertices then become the template vertex list,
     * and the main list is cleared so that each feature's reference point is added from index 0.
     * For example, two groups that each have only LOD 2 give templatesMaps [{2:0},{2:1}].
     */
    public CityJSONModel convertToCityJSONModel() {
        List<GeometryTemplates> gts=gf.getAllTemplates();
        GeometryTemplatesType gtt=new GeometryTemplatesType();
        CityJSON cityJSON=new CityJSON();
        try {
            Integer epsgCode=getEpsgCode(crs);
            cityJSON.setMetadata(new MetadataType());
            cityJSON.getMetadata().setReferenceSystem(epsgCode);
        } catch (SEMModelException e) {
            e.printStackTrace();
        }
        List<Map<Number, Integer>> templatesMaps=new ArrayList<Map<Number, Integer>>();

        // Counts templates across all groups, so it is the position of the next MultiSurface in
        // the list of templates.
        Integer templateSize=0;
        Map<String,byte[]> imageMap=new HashMap<>();
        for(int i=0;i<gts.size();i++) {
        	GeometryTemplates gt=gts.get(i);
        	Map<Number, Integer> tempMap=new HashMap<>();
        	List<LodTemplate> lodTemplates=gt.getLodTemplates();
        	for (int j=0;j<lodTemplates.size();j++) {
        		LodTemplate lodTemplate=lodTemplates.get(j);
        		TriangleMesh tm=lodTemplate.getTriangleMesh();
        		Number lod=lodTemplate.getLod();
                // The current vertex count is passed as the offset, so this mesh's indices point
                // past the vertices of earlier templates.
                MultiSurfaceType mst=TriangleMeshToCityJson.transformCityObjectGeometry(tm, cityJSON, lod, cityJSON.getVertices().size());
                // transformCityObjectGeometry only indexes the vertices; they are added here.
                for(Vector3d v:tm.getVertices()) cityJSON.getVertices().add(new ArrayList<>(Arrays.asList(v.x, v.y, v.z)));
                if(tm.hasTriangleMaterialIds()) {
                    Map<String, Material> tempMat=tm.getMaterials();
                    for(Material mat:tempMat.values()) {
                        if(mat==null) continue;
                        Image image=mat.albedo;
                        // Only albedo images are collected, keyed by map name; a later material
                        // with the same name overwrites the bytes.
                        if(image!=null) imageMap.put(image.map, image.bytes);
                    }
                }
                gtt.addTemplate(mst);
                tempMap.put(lod, templateSize);
                templateSize++;
			}
        	templatesMaps.add(tempMap);
		}
        gtt.setTemplatesVertices(new ArrayList<>(cityJSON.getVertices()));
        // The collected vertices are copied to the template vertex list before any feature is
        // processed, so the reference points added below are indexed from the start of the main
        // vertex list.
        cityJSON.unsetVertices();
        cityJSON.setGeometryTemplates(gtt);
        for(AbstractFeature feature:features) {
        	Integer featureType=feature.getFeatureType();
        	// Only city-object features (type 1) are exported; features of any other type are
        	// skipped.
        	if(featureType==1) {//cityobject
        		CityObjectFeature cityObjectFeature=(CityObjectFeature) feature;
        		String type=cityObjectFeature.getCityObjectType();
        		AbstractCityObjectType acot=FeatureCollectionConvert.createAbstractCityObjectType(type, cityObjectFeature.getGmlId());
        		Attributes attributes=acot.newAttributes();
        		attributes.setExtensionAttributes(cityObjectFeature.getAttr());
				List<AbstractGeometry> ags=cityObjectFeature.getGeometries();
				for(AbstractGeometry ag:ags) {
					// Only geometry instances are converted; other geometry kinds add nothing to
					// the city object.
					if(ag instanceof GeometryInstance) {
						List<AbstractGeometryType> gits=FeatureCollectionConvert.createGeometryInstanceTypeFromGeometryInstance(cityJSON,(GeometryInstance) ag,templatesMaps);
						for(AbstractGeometryType agt:gits) acot.addGeometry(agt);
					}
				}
				cityJSON.addCityObject(acot);
        	}
        }
        return new CityJSONModel(cityJSON,imageMap);
    }

}
