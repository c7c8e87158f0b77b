/*
 * Writes a FeatureCollection into a SEM file. The factory's templates are written first, because
 * that step returns, for each template group, the map from LOD to template index that every
 * geometry instance needs. Next come metadata carrying the CRS, then each city-object feature as a
 * separate entity built from its own single-object CityJSON, inserted in batches of 500. Last, the
 * appearance gathered into the shared CityJSON during the template step supplies materials,
 * textures, texture vertices and images. The static helpers here also serve
 * FeatureCollection.convertToCityJSONModel.
 */
package cn.gartatra.sem.model;

import cn.gartatra.sem.model.Exception.SEMModelException;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.MaterialData;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.params.TextureData;
import cn.gartatra.sem.tools.CityjsonSEMData;
import cn.gartatra.sem.tools.SEMSQLObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.appearance.AppearanceType;
import org.citygml4j.cityjson.appearance.MaterialType;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.Attributes;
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
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.joml.Matrix4d;
import org.joml.Vector3d;

class FeatureCollectionConvert {

    void convertToSEMFile(File file, FeatureCollection fc) throws SEMModelException {
        String crs=fc.getCrs();
        List<AbstractFeature> features=fc.getFeatures();
        GeometryFactory gf=fc.getGeometryFactory();

        SEMSQLObject semObject=new SEMSQLObject(file);
        CityJSON cityJSON=new CityJSON();
        Map<String,byte[]> imageMap=new HashMap<>();
        // The shared CityJSON and the image map are handed to the factory here; the appearance and
        // image sections below read what it leaves in them.
        List<Map<Number, Integer>> templatesMaps=gf.writeTemplatesToSEMFile(semObject,cityJSON,imageMap);

        Metadata metadata=new Metadata();
        metadata.setVersion("1.0");
        MetadataData md=new MetadataData();
        // The CRS is written as an OGC URN; for example "EPSG:4326" becomes
        // "urn:ogc:def:crs:EPSG:4326".
        md.setReferenceSystem("urn:ogc:def:crs:"+crs);
        metadata.setMetadata(md);
        semObject.setMetadata(metadata);

        List<Entity> entities=new ArrayList<>();
        for(AbstractFeature feature:features){
            if(feature.getFeatureType()==1){//cityObjectFeature
                CityObjectFeature cof=(CityObjectFeature) feature;
                Entity entity=createEntityFromCityObjectFeature(cof,templatesMaps);
                // Entities are collected until the list holds 500; the 501st triggers an insert of
                // those 500 and starts a new list with itself.
                if(entities.size()<500){//每500个实体批量写入
                    entities.add(entity);
                }else {
                    semObject.insertEntities(entities);
                    entities=new ArrayList<>();
                    entities.add(entity);
                }
            }
        }
        // Inserts the remaining partial batch; with no city-object features, nothing is inserted.
        if(!entities.isEmpty()){
            semObject.insertEntities(entities);
            entities=new ArrayList<>();
        }

        // Materials, textures and images are written only when the shared CityJSON has an
        // appearance; without one, collected images are not written either.
        if(cityJSON.isSetAppearance()){
            AppearanceType at=cityJSON.getAppearance();
            if(at.isSetMaterials()){
                List<MaterialType> mts=at.getMaterials();
                List<Material> materials=new ArrayList<>();
                for(MaterialType mt:mts){
                    Material material=changeMaterialTypeToMaterial(mt);
                    materials.add(material);
                }
                semObject.setMaterials(materials);
            }
            if(at.isSetTextures()){
                List<TextureType> tts=at.getTextures();
                List<Texture> ts=new ArrayList<>();
                for(int i=0;i<tts.size();i++){
                    TextureType tt=tts.get(i);
                    // The texture's image is reduced to a name by the same helper used for the
                    // stored images below, so each texture refers to an image by that name.
                    tt.setImage(ImageNameUtils.getImageNameFromUri(tt.getImage()));
                    Texture texture=changeTextureTypeToTexture(tt);
                    ts.add(texture);
                }
                semObject.setTextures(ts);
                List<List<Double>> tvs=at.getTextureVertices();
                semObject.setTextureVertices(tvs);
            }
            if(!imageMap.isEmpty()){
                List<cn.gartatra.sem.params.Image> images=new ArrayList<>();
                for(Map.Entry<String,byte[]> entry:imageMap.entrySet()){
                    String name=entry.getKey();
                    byte[] bs=entry.getValue();
                    cn.gartatra.sem.params.Image image=new cn.gartatra.sem.params.Image();
                    image.setName(ImageNameUtils.getImageNameFromUri(name));
                    image.setData(bs);
                    images.add(image);
                }
                semObject.setImages(images);
            }
        }
    }

    /**
     * Each entity gets its own fresh CityJSON, so its reference-point vertices are indexed from 0;
     * a feature with one instance gets reference point 0.
     */
    private Entity createEntityFromCityObjectFeature(CityObjectFeature cof,List<Map<Number, Integer>> templatesMaps) {
        CityJSON cityJSON=new CityJSON();
        String cityObjectType=cof.getCityObjectType();
        AbstractCityObjectType acot=createAbstractCityObjectType(cityObjectType,cof.getGmlId());
        List<AbstractGeometry> ags=cof.getGeometries();
        List<AbstractGeometryType> agts=new ArrayList<>();
        for(AbstractGeometry ag:ags){
            addGeometryFromAbstractGeometry(agts,ag,cityJSON,templatesMaps);
        }
        acot.setGeometry(agts);
        Attributes attributes=acot.newAttributes();
        attributes.setExtensionAttributes(cof.getAttr());
        cityJSON.addCityObject(acot);
        CityjsonSEMData csd=new CityjsonSEMData(cityJSON);
        return csd.toEntity();
    }

    /**
     * Only GeometryInstance is handled; any other geometry leaves the list unchanged.
     */
    void addGeometryFromAbstractGeometry(List<AbstractGeometryType> agts, AbstractGeometry ag, CityJSON cityJSON,
			List<Map<Number, Integer>> templatesMaps) {
    	if(ag instanceof GeometryInstance) {
    		GeometryInstance gi=(GeometryInstance) ag;
    		agts.addAll(createGeometryInstanceTypeFromGeometryInstance(cityJSON,gi,templatesMaps));
        }
		
	}
    
	/**
	 * Emits one GeometryInstanceType per LOD in the instance's template map. All of them share a
	 * reference point: the index at which the instance location is appended to the CityJSON vertex
	 * list once, after the loop. A LOD uses its own matrix when the instance has one and the
	 * default matrix otherwise. The template id is used as a list index into templatesMaps, so it
	 * must match the position of its template group there. An empty map still appends the vertex
	 * and returns an empty list.
	 */
	static List<AbstractGeometryType> createGeometryInstanceTypeFromGeometryInstance(CityJSON cityJSON,GeometryInstance gi, List<Map<Number, Integer>> templatesMaps) {
		Integer templateId=gi.getTemplateId();
		List<List<Double>> vertices=cityJSON.getVertices();//存放geometryinstance的参考点数据
		// Read before the location is appended, so this equals the location's index once it is
		// added.
		Integer rp=vertices.size();
		Vector3d vector3d=gi.getLocation();
		Map<Number, Integer> templateMap=templatesMaps.get(templateId);
		Map<Number, Matrix4d>  matrixMap=gi.getLodMatrix4dMap();
		Matrix4d defaultMatrix=gi.getMatrix4d();
		List<AbstractGeometryType> gits=new ArrayList<AbstractGeometryType>();
		for(Map.Entry<Number, Integer> entry:templateMap.entrySet()) {
			Number lod=entry.getKey();
			Integer tempId=entry.getValue();
			GeometryInstanceType  git=new GeometryInstanceType();
			git.setReferencePoint(rp);
			git.setTemplate(tempId);
			Matrix4d matrix4d=matrixMap.getOrDefault(lod, defaultMatrix);
			git.setTransformationMatrix(changeMatrix4dToList(matrix4d));
			gits.add(git);
		}
		List<Double> vertice=new ArrayList<Double>();
		vertice.add(vector3d.x);
		vertice.add(vector3d.y);
		vertice.add(vector3d.z);
		vertices.add(vertice);
		return gits;
	}

	static List<Double> changeMatrix4dToList(Matrix4d matrix4d) {
		 List<Double> res=new ArrayList<>();
		 // JOML's get takes column then row, so these loops output the matrix row by row; a
		 // translation lands at positions 3, 7 and 11 of the 16 values.
		 for(int i=0;i<4;i++) {
			 for(int j=0;j<4;j++) {
				 res.add(matrix4d.get(j, i));
			 }
		 }
		return res;
	}

	static AbstractCityObjectType createAbstractCityObjectType(String type, String gmlId) {
    	// A missing gmlId is replaced by a random UUID.
    	if(gmlId==null) gmlId=UUID.randomUUID().toString();
		// The type must not be null; it is matched case-insensitively, so "Building" and
		// "BUILDING" both give a BuildingType.
		switch(type.toLowerCase()) {
		case ("building"):return new BuildingType(gmlId);
		case ("buildingpart"):return new BuildingPartType(gmlId);
		case ("buildinginstallation"):return new BuildingInstallationType(gmlId);
		case ("buildingroom"):return new BuildingRoomType(gmlId);
		case ("cityfurniture"):return new CityFurnitureType(gmlId);
		case ("landuse"):return new LandUseType(gmlId);
		case ("genericcityobject"):return new GenericCityObjectType(gmlId);
		case ("solitaryvegetationobject"):return new SolitaryVegetationObjectType(gmlId);
		case ("waterbody"):return new WaterBodyType(gmlId);
		case ("tinrelief"):return new TINReliefType(gmlId);
		case ("cityobjectgroup"):return new CityObjectGroupType(gmlId);
		case ("bridge"):return new BridgeType(gmlId);
		case ("road"):return new RoadType(gmlId);
		case ("railway"):return new RailwayType(gmlId);
		case ("transportsquare"):return new TransportSquareType(gmlId);
		case ("tunnel"):return new TunnelType(gmlId);
		}
		// Any unmatched type name falls back to city furniture.
		return new CityFurnitureType(gmlId);
	}

    /**
     * Copies only the properties that are set; any property not set stays at the MaterialData
     * default.
     */
    private Material changeMaterialTypeToMaterial(MaterialType mt){
        Material material=new Material();
        MaterialData md=new MaterialData();
        if(mt.isSetAmbientIntensity()){
            md.setAmbientIntensity(mt.getAmbientIntensity());
        }
        if(mt.isSetDiffuseColor()){
            md.setDiffuseColor(mt.getDiffuseColor());
        }
        if(mt.isSetEmissiveColor()){
            md.setEmissiveColor(mt.getEmissiveColor());
        }
        if(mt.isSetName()){
            md.setName(mt.getName());
        }
        if(mt.isSetShininess()){
            md.setShiness(mt.getShininess());
        }
        if(mt.isSetSpecularColor()){
            md.setSpecularColor(mt.getSpecularColor());
        }
        if(mt.isSetTransparency()){
            md.setTransparency(mt.getTransparency());
        }
        material.setData(md);
        return material;
    }

    /**
     * The texture type and wrap mode are stored as their string values; unset properties are left
     * empty.
     */
    private Texture changeTextureTypeToTexture(TextureType tt){
        Texture texture=new Texture();
        TextureData td=new TextureData();
        if(tt.isSetImage()){
            td.setName(tt.getImage());
        }
        if(tt.isSetTextureType()){
            td.setTextureType(tt.getTextureType().getValue());
        }
        if(tt.isSetWrapMode()){
            td.setWrapMode(tt.getWrapMode().getValue());
        }
        if(tt.isSetBorderColor()){
            td.setBorderColor(tt.getBorderColor());
        }
        texture.setParam(td);
        return texture;
    }
}
