/*
 * Converts a SEM dataset, read through SEMObject, into CityJSON models and writes them to disk
 * together with their images and unzipped dynamizer archives. Each entity first becomes its own
 * CityJSON with real coordinates. These models are then either combined as they are, or rebuilt by
 * addAndChangeGeometry, which keeps only one LoD and renumbers vertices, materials, textures,
 * texture vertices and templates in first-seen order. The renumbering state lives in instance
 * fields, so three calls must run in order: addAndChangeGeometry, then
 * changeToGeometryTemplateWithTexMat (which extends the same maps), then
 * setAppearanceTypeToCityJSON (which reads them to fetch only what is referenced). Dynamizers
 * become a "Dynamizers" extension property of url and gmlId pairs, and their zipped data is
 * extracted under an output folder.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.cityjson.utils.CombineCityjsonUtils;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

/**
 * Instances hold the renumbering state of the last conversion, and addAndChangeGeometry resets it
 * at the start of each one, so one instance should serve one conversion at a time.
 */
public class SEMToCityjson {
	/**
	 * Reads a SEM file from a fixed path, takes the gmlId of its first dynamizer, fetches that
	 * dynamizer again by id and extracts its archive into a folder; get(0) throws
	 * IndexOutOfBoundsException when the file holds no dynamizers.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		SEMSQLObject semsqlObject = new SEMSQLObject(new File("E:\\data\\zarrSEM\\Grid.sem"));
		String gmlId = semsqlObject.getDynamizers().get(0).getGmlId();
		System.out.println(gmlId);
		Dynamizer dynamizer = semsqlObject.getDynamizer(gmlId);
		System.out.println(dynamizer.getUrl());
		new SEMToCityjson().writeDynamizerToFile(dynamizer, new File("E:\\data\\zarrSEM\\Grid\\depth\\Grid1.zarr"));
	}

	/**
	 * The CityJSON adapter factory lets a template's stored JSON text parse into typed citygml4j
	 * geometry (solids, surface collections, line strings, points), which both template converters
	 * and addAndChangeGeometry then inspect with instanceof.
	 */
	private static Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory
			(new CityJSONTypeAdapterFactory()).create();
	/**
	 * Largest index list sent to one SEMObject lookup; lists of this length or longer are cut by
	 * splitList and the partial results merged into one map.
	 */
	private Integer listSize = 1000;

	/**
	 * Output vertex list of a rebuilt model; verticesMap maps a coordinate list, compared by
	 * value, to its position here, so equal coordinates from different entities share one index.
	 */
	private List<List<Double>> newVertices = new ArrayList<List<Double>>();
	/**
	 * Texture vertices collected for a rebuilt model, appended in blocks by the change*Texture
	 * methods; tvMap maps an original texture-vertex index to its position here.
	 */
	private List<List<Double>> newTv = new ArrayList<List<Double>>();
	/**
	 * texIndexList holds at position i the original texture index now numbered i, and texMap is
	 * the reverse lookup; setAppearanceTypeToCityJSON and changeToTextureTypes rely on this order.
	 */
	private List<Integer> texIndexList = new ArrayList<Integer>();
	/**
	 * matIndexList holds at position i the original material index now numbered i, and matMap is
	 * the reverse lookup; changeToMaterialType(Map) emits materials in this order.
	 */
	private List<Integer> matIndexList = new ArrayList<Integer>();
	/**
	 * Templates used by kept geometry instances, in order of first use; templateMap maps an
	 * original template id to its position here.
	 */
	private List<Templates> newTemplates = new ArrayList<Templates>();
	private Map<Integer, Integer> matMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> texMap = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> tvMap = new HashMap<Integer, Integer>();
	private Map<List<Double>, Integer> verticesMap = new HashMap<List<Double>, Integer>();
	private Map<Integer, Integer> templateMap = new HashMap<Integer, Integer>();

	/**
	 * Builds one SEMDataObject per entity through SEMDataObjectFactory, keeping the entity order.
	 */
	private List<SEMDataObject> semToSEMData(SEMObject sem) {
		List<Entity> entities = sem.getEntities();
		List<SEMDataObject> res = new ArrayList<SEMDataObject>();

		for (int i = 0; i < entities.size(); i++) {
			Entity entity = entities.get(i);
			res.add(SEMDataObjectFactory.createSEMDataObject(entity));

		}
		return res;
	}

	/**
	 * Returns null when either the SEM metadata or its data block is absent, so callers then set a
	 * null metadata on the model.
	 */
	private MetadataType changeToCityjsonMetadata(Metadata metadataSEM) {
		if(metadataSEM == null) return null;
		
		MetadataData md  = metadataSEM.getMetadata();
		
		if(md == null) return null;
		
		MetadataType mt = new MetadataType();
		String datasetTitle = md.getDatasetTitle();
		if(datasetTitle != null)
		mt.setDatasetTitle(datasetTitle);
		// The reference date must be written as yyyy-MM-dd; any other form makes LocalDate.parse
		// throw DateTimeParseException.
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		String datasetReferenceDateStr = md.getDatasetReferenceDate();
		if(datasetReferenceDateStr != null)
		mt.setDatasetReferenceDate(LocalDate.parse(datasetReferenceDateStr, df));
		mt.setGeographicLocation(md.getGeographicLocation());
		String referenceSystem = md.getReferenceSystem();
		if(referenceSystem != null) {
			// Only the text after the last colon is taken as the EPSG code:
			// "urn:ogc:def:crs:EPSG::7415" gives a last part "7415" and so 7415; a non-numeric
			// last part makes Integer.valueOf throw NumberFormatException.
			String[] strs = md.getReferenceSystem().split(":");
			int epsg = Integer.valueOf(strs[strs.length-1]);
			mt.setReferenceSystem(epsg);
		}
		mt.setGeographicalExtent(md.getGeographicalExtent());

		DatasetPointOfContact dpc = md.getDatasetPointOfContact();
		// A contact object is set in every case, left empty when the dataset has no point of
		// contact.
		ContactDetailsType cdp = new ContactDetailsType();
		if(dpc != null) {
			cdp.setContactName(dpc.getContactName());
			cdp.setPhone(dpc.getPhone());
			cdp.setAddress(dpc.getAddress());
			cdp.setEmailAddress(dpc.getEmailAddress());
			if(dpc.getContactType() != null)
			cdp.setContactType(ContactType.fromValue(dpc.getContactType()));			
		}
		mt.setDatasetPointOfContact(cdp);
		mt.setMetadataStandard(mt.getMetadataStandard());
		mt.setMetadataStandardVersion(mt.getMetadataStandardVersion());
		return mt;
	}

	/**
	 * @param outputFile 输出文件夹路径
	 */
	public CityJSON transformToCityJosn(File file,File outputFile) throws IOException {
		// Reads the SEM file, converts every entity, combines them without renumbering, and writes
		// the JSON, the images and the extracted dynamizers into the output folder. Materials,
		// textures, texture vertices and templates are copied whole from the SEM, since nothing
		// here filters by LoD, so indices in the geometry keep their SEM numbering.
		List<CityJSON> cityJSONs = new ArrayList<CityJSON>();
		Metadata metadata = null;
		CityJSON res = null;
		SEMObject semObject = new SEMSQLObject(file);
		metadata = semObject.getMetadata();
		List<Entity> entities = semObject.getEntities();
		MetadataType mt= changeToCityjsonMetadata(metadata);
		for(int i = 0; i < entities.size(); ++i) {
			Entity entity = entities.get(i);
			SEMDataObject csd = SEMDataObjectFactory.createSEMDataObject(entity);
			// The same converted metadata object is handed to each entity's data object; the
			// combined result gets no separate setMetadata call here.
			csd.addMetadata(mt);
			CityJSON cityJSON = csd.getCityJSON();
			cityJSONs.add(realCityJSON(cityJSON));
		}
		res = SEMCityjsonUtils.combineCityjsons(cityJSONs);
		List<Dynamizer> dynamizers = semObject.getDynamizers();
		//解析dynamizer
		if(dynamizers != null && !dynamizers.isEmpty()) {
			// The dynamizers are listed in the model and also extracted, each to a folder named by
			// its url relative to the output folder that receives the JSON file.
			List<Map<String, String>> list = getExtendPropFromDynamizers(dynamizers);
			res.addExtensionProperty("Dynamizers", list);
			writeDynamizersToFile(dynamizers,outputFile);
		}
		AppearanceType at = new AppearanceType();
		at.setMaterials(changeToMaterialType(semObject.getMaterials()));
		List<Texture> texs = semObject.getTextures();
		at.setTextures(changeToTextureTypes(texs));
		at.setTextureVertices(semObject.getTextureVertices());

		List<Image> images = semObject.getImages();
		// Images go to the "appearances" subfolder, matching the "appearances/" prefix that
		// changeToTextureType puts on every texture image path.
		writeImagesToFile(images,outputFile);
		
		res.setAppearance(at);
		List<Templates> templates = semObject.getTemplates();
		res.setGeometryTemplates(changeToGeometryTemplate(templates));
		String cityjsonFileName;
		if(metadata!=null){
			// only the name's last part, so the file stays in the output folder
			cityjsonFileName = new File(metadata.getMetadata().getName()).getName();
			
			// The extension after the last dot is dropped: a metadata name "site.model.sem" gives
			// "site.model" and the file "site.model.json"; without metadata the file is
			// "temp.json".
			if(cityjsonFileName.contains(".")) {
				cityjsonFileName = cityjsonFileName.substring(0,cityjsonFileName.lastIndexOf("."));
			}
		}
		else {
			cityjsonFileName = "temp";
		}
		SEMCityjsonUtils.writeToFile(res, new File(outputFile,cityjsonFileName+".json").getAbsolutePath());
		return res;
	}

	/**
	 * Converts every entity and combines them as they are, with the full material, texture,
	 * texture-vertex and template lists, so indices in the geometry keep their SEM numbering. It
	 * uses none of the renumbering fields and writes nothing to disk.
	 */
	public CityJSON transformToCityjson(SEMObject sem) {
		List<CityJSON> temp = new ArrayList<CityJSON>();

		List<SEMDataObject> semDatas = semToSEMData(sem);

		for (int i = 0; i < semDatas.size(); ++i) {
			SEMDataObject semData = semDatas.get(i);
			CityJSON cityJSON = semData.getCityJSON();
			temp.add(realCityJSON(cityJSON));
		}
		
		
		CityJSON res = SEMCityjsonUtils.combineCityjsons(temp);
		
		Metadata metadata = sem.getMetadata();
		res.setMetadata(changeToCityjsonMetadata(metadata));
		AppearanceType at = new AppearanceType();
		at.setMaterials(changeToMaterialType(sem.getMaterials()));
		at.setTextures(changeToTextureTypes(sem.getTextures()));
		at.setTextureVertices(sem.getTextureVertices());
		List<Dynamizer> dynamizers = sem.getDynamizers();
		if(dynamizers != null && !dynamizers.isEmpty()) {
			res.addExtensionProperty("Dynamizers", getExtendPropFromDynamizers(dynamizers));
		}
		 
		res.setAppearance(at);
		res.setGeometryTemplates(changeToGeometryTemplate(sem.getTemplates()));
		// LoD sorting runs after the templates are set, because changeCityJsonLodOrder reads a
		// geometry instance's LoD from the template list.
		changeCityJsonLodOrder(res);
		return res;
	}

	/**
	 * The entity's own transform is applied to its vertices and then dropped, so that entities
	 * with different transforms combine into one list of real coordinates.
	 */
	private CityJSON realCityJSON(CityJSON cityJSON) {
		// The same CityJSON object is changed and returned.
		cityJSON.setVertices(CombineCityjsonUtils.realVertices(cityJSON));
		cityJSON.unsetTransform();
		return cityJSON;
	}

	/**
	 * Builds one map per dynamizer with the keys "url" and "gmlId", in list order; HashMap accepts
	 * null values, so a missing url or id is stored as null.
	 */
	private List<Map<String, String>> getExtendPropFromDynamizers(List<Dynamizer> dynamizers) {
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		for (Dynamizer dynamizer : dynamizers) {
			String url = dynamizer.getUrl();
			String gmlId = dynamizer.getGmlId();
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", url);
			map.put("gmlId", gmlId);
			res.add(map);
		}
		return res;
	}
	
	
	/**
	 * Rebuilds one model that holds only geometry of the given LoD, or every LoD when lod is null,
	 * with compact renumbered vertex, material, texture and template lists. The calls after
	 * addAndChangeGeometry read the fields it filled, so their order must stay.
	 */
	public CityJSON transformToCityjson(SEMObject sem,Number lod) {
		//1、读取出来
		List<CityJSON> temp = new ArrayList<CityJSON>();
		
		List<SEMDataObject> semDatas = semToSEMData(sem);

		for (int i = 0; i < semDatas.size(); ++i) {
			SEMDataObject semData = semDatas.get(i);
			CityJSON cityJSON = semData.getCityJSON();
			temp.add(realCityJSON(cityJSON));
		}
		
		CityJSON res = new CityJSON();
		
		Metadata metadata = sem.getMetadata();
		//新建cityjson
		res = addAndChangeGeometry(temp, lod, sem);
		if(res == null)
			return null;
		res.setMetadata(changeToCityjsonMetadata(metadata));
		res.setGeometryTemplates(changeToGeometryTemplateWithTexMat(sem, lod));
		setAppearanceTypeToCityJSON(res, sem);
		List<Dynamizer> dynamizers = sem.getDynamizers();
		//修改dynamizers
		if(dynamizers != null && !dynamizers.isEmpty()) {
			// Only dynamizers whose gmlId names a city object kept in this model are listed.
			setDynamizers(res, dynamizers);
		}
		return res;
	}		

	/**
	 * Keeps the dynamizers whose gmlId is a city object of this model, then sets the property in
	 * every case, so a model with no matching dynamizer gets an empty list.
	 */
	public void setDynamizers(CityJSON cityJSON, List<Dynamizer> dynamizers) {
		List<Dynamizer> ownDynamizers = dynamizers.
				stream().
				filter(s -> cityJSON.hasCityObject(s.getGmlId())).
				collect(Collectors.toList());
		cityJSON.addExtensionProperty("Dynamizers", getExtendPropFromDynamizers(ownDynamizers));

	}

	/**
	 * The lod argument is passed through unchanged; null keeps every LoD.
	 */
	public List<CityJSON> transformToCityjsons(SEMObject sem, Integer cityObjectsNum, Number lod) {
		//1、读取出来

		List<SEMDataObject> semDatas = semToSEMData(sem);

		return transformToCityjsons(sem, semDatas, cityObjectsNum, lod);
	}

	/**
	 * 遍历某个范围内的实体
	 * @param sem
	 * @param start
	 * @param end
	 * @param cityObjectsNum
	 * @param lod
	 * @return
	 */
	public List<CityJSON> transformToCityjsons(SEMObject sem, Integer start, Integer end, Integer cityObjectsNum, Number lod) {
		//1、读取出来
		List<Entity> entities = sem.getEntities(start, end);
		// The entities come from SEMObject.getEntities(start, end), which decides how the bounds
		// are read; each is turned into a data object in order.
		List<SEMDataObject> semDatas = new ArrayList<SEMDataObject>();
		for(int i = 0; i < entities.size(); ++i) {
			Entity entity = entities.get(i);
			semDatas.add(SEMDataObjectFactory.createSEMDataObject(entity));
		}

		return transformToCityjsons(sem, semDatas, cityObjectsNum, lod);
	}

	/**
	 *  1、读取出来，根据cityObjectsNum分隔
	 * @param sem 封装SEM的对象
	 * @param cityObjectsNum 给定的cityObjectsNum
	 */
	private List<CityJSON> transformToCityjsons(SEMObject sem, List<SEMDataObject> semDatas, Integer cityObjectsNum, Number lod) {
		// Groups the entities into parts of cityObjectsNum each (1000 when null), then rebuilds
		// every part as its own model. Because addAndChangeGeometry resets every renumbering
		// field, each part gets its own vertex, material, texture and template numbering starting
		// at 0.
		List<List<CityJSON>> cityjsonsList = new ArrayList<List<CityJSON>>();

		//根据需要分隔的数量分隔
		if(cityObjectsNum == null)
			cityObjectsNum = 1000;

		List<CityJSON> cityJSONs = new ArrayList<CityJSON>();
		boolean flag = false;
		// i counts from 1 so that i % cityObjectsNum is 0 right after a full part: 2500 entities
		// with 1000 give parts of 1000, 1000 and 500. cityObjectsNum must be positive, since 0
		// makes the modulo throw ArithmeticException.
		for (int i = 1; i < semDatas.size() + 1; ++i) {
			SEMDataObject semData = semDatas.get(i - 1);
			CityJSON cityJSON = semData.getCityJSON();
			cityJSONs.add(realCityJSON(cityJSON));
			//是分隔的倍数，重新放一个新的list序列，重新添加cityjson
			if(i % cityObjectsNum == 0) {
				cityjsonsList.add(cityJSONs);
				cityJSONs = new ArrayList<CityJSON>();
				flag = false;
			}else {
				// flag tells whether the current part holds entities not yet stored; with exactly
				// 2000 entities it ends false, so no empty part is added, and with no entities the
				// result is an empty list.
				flag = true;
			}
		}

		//最后的放入cityjsonsList中
		if(flag) {
			cityjsonsList.add(cityJSONs);
		}

		List<CityJSON> res = new ArrayList<CityJSON>();
		for(int index = 0; index < cityjsonsList.size(); ++index) {
			List<CityJSON> temp = cityjsonsList.get(index);
			//新建cityjson
			CityJSON tempCityjson = new CityJSON();
			Metadata metadata = sem.getMetadata();
			// Each part reuses this instance, and the following calls must keep this order for the
			// same reason as in transformToCityjson(SEMObject, Number).
			tempCityjson = addAndChangeGeometry(temp, lod, sem);
			tempCityjson.setMetadata(changeToCityjsonMetadata(metadata));
			tempCityjson.setGeometryTemplates(changeToGeometryTemplateWithTexMat(sem, lod));
			setAppearanceTypeToCityJSON(tempCityjson, sem);
			List<Dynamizer> dynamizers = sem.getDynamizers();
			// Unlike the single-model method, an empty dynamizer list still reaches setDynamizers
			// and yields an empty property.
			if(dynamizers != null) {
				setDynamizers(tempCityjson, dynamizers);
			}
			res.add(tempCityjson);
		}

		return res;
	}

	/**
	 * The file is written only when a model was built; the model is returned in both cases.
	 */
	public CityJSON transformToCityjson(SEMObject sem, Number lod, String filePath) {
		CityJSON cityJSON = transformToCityjson(sem, lod);
		if(cityJSON != null) {
			SEMCityjsonUtils.writeCityJsonToFile(cityJSON, filePath);
		}
		return cityJSON;
	}

	/**
	 * @param sem
	 * @param cityObjectsNum
	 * @param filePath 输出路径，每个cityjson在.json前加上-索引号
	 * @return
	 */
	public List<CityJSON> transformToCityjsonFiles(SEMObject sem, Integer cityObjectsNum,String filePath) {
		// Splits the whole SEM with lod null, so every LoD is kept. Part i is written to filePath
		// with each ".json" replaced by "-i.json": "out.json" gives "out-0.json", "out-1.json"; a
		// path without ".json" stays the same for every part.
		List<CityJSON> cityJSONs = transformToCityjsons(sem, cityObjectsNum, null);
		if(cityJSONs != null) {
			for(int i = 0; i < cityJSONs.size(); ++i) {
				String filePathI = filePath.replace(".json", "-" + i + ".json");
				SEMCityjsonUtils.writeCityJsonToFile(cityJSONs.get(i), filePathI);
			}
			return cityJSONs;
		}
		return cityJSONs;
	}
	
	/**
	 * 遍历范围内的对象
	 * @param sem
	 * @param start
	 * @param end
	 * @param cityObjectsNum
	 * @param filePath
	 * @return
	 */
	public List<CityJSON> transformToCityjsonFiles(SEMObject sem, Integer start, Integer end, Integer cityObjectsNum, String filePath) {
		// Same as the method above, but only over the entities that getEntities(start, end)
		// returns.
		List<CityJSON> cityJSONs = transformToCityjsons(sem, start, end, cityObjectsNum, null);
		if(cityJSONs != null) {
			for(int i = 0; i < cityJSONs.size(); ++i) {
				String filePathI = filePath.replace(".json", "-" + i + ".json");
				SEMCityjsonUtils.writeCityJsonToFile(cityJSONs.get(i), filePathI);
			}
			return cityJSONs;
		}
		return cityJSONs;
	}

	/**
	 * Builds the appearance only from what the renumbering collected: materials for the keys of
	 * matMap, textures for texIndexList, and the texture vertices in newTv. A section with nothing
	 * collected is left unset on the AppearanceType.
	 */
	private void setAppearanceTypeToCityJSON(CityJSON cityJSON,SEMObject sem) {
		AppearanceType at = new AppearanceType();
		if(matMap != null && !matMap.isEmpty()){
			Map<Integer, Material> materials = new HashMap<Integer, Material>();
			List<Integer> keys = new ArrayList<Integer>(matMap.keySet());
			if(keys.size() != 0) {
				if(keys.size() >= listSize) {
					// Materials are fetched in chunks and merged, so one lookup never receives the
					// whole key list.
					List<List<Integer>> keysList = splitList(keys, listSize);
					for(int i = 0; i < keysList.size(); ++i) {
						materials.putAll(sem.getMaterials(keysList.get(i)));
					}
				}else {
					materials = sem.getMaterials(keys);
				}
			}
			// changeToMaterialType(Map) walks matIndexList, so output position i is the material
			// the geometry now calls i, whatever order the map has.
			at.setMaterials(changeToMaterialType(materials));
		}
		if(texMap != null && !texMap.isEmpty()) {
			Map<Integer, Texture> textures = new HashMap<Integer, Texture>();
			// Textures are fetched by texIndexList, not by texMap's keys, because
			// changeToTextureTypes also reads that list to place each texture at its new index.
			if(texIndexList.size() >= listSize) {
				List<List<Integer>> keysList = splitList(texIndexList, listSize);
				for(int i = 0; i < keysList.size(); ++i) {
					textures.putAll(sem.getTextures(keysList.get(i)));
				}
			}else {
				textures = sem.getTextures(texIndexList);
			}
			at.setTextures(changeToTextureTypes(textures));
		}

		if(newTv != null && !newTv.isEmpty()) {
			at.setTextureVertices(newTv);
		}

		cityJSON.setAppearance(at);
	}

	/**
	 * For each template kept by addAndChangeGeometry, parses its JSON, drops geometries of other
	 * LoDs, and renumbers template-vertex indices through SEMCityjsonUtils into tempNewTv, with
	 * the map shared across all templates. Materials and textures are renumbered into the same
	 * fields as the city-object geometry. Its texture calls append to newTv and extend matMap and
	 * texMap, so it must run before setAppearanceTypeToCityJSON.
	 */
	private GeometryTemplatesType changeToGeometryTemplateWithTexMat(SEMObject sem, Number lod) {
		GeometryTemplatesType res = new GeometryTemplatesType();
		List<List<Double>> tempNewTv = new ArrayList<List<Double>>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		List<AbstractGeometryObjectType> temp = new ArrayList<AbstractGeometryObjectType>();
		for(int i = 0; i < newTemplates.size(); ++i) {
			Templates newTemplate = newTemplates.get(i);
			String data = newTemplate.getData();
			GeometryTemplatesType gtt = gson.fromJson(data, GeometryTemplatesType.class);

			List<AbstractGeometryObjectType> agots = gtt.getTemplates();
			List<List<Double>> tv = gtt.getTemplatesVertices();
			for(int j = 0; j < agots.size(); ++j) {
				AbstractGeometryObjectType agot = agots.get(j);
				// LoDs are compared as doubles parsed from their text, so a stored 2 and a
				// requested 2.0 match.
				if(lod !=null && Double.parseDouble(agot.getLod() + "") != Double.parseDouble((lod + "")))
					continue;
				if(agot instanceof AbstractSolidCollectionType) {
					AbstractSolidCollectionType asct =  (AbstractSolidCollectionType)agot;
					if(agot != null) {
						List<List<List<List<List<Integer>>>>> solids = asct.getSolids();
						// The template's own vertex list tv is passed with the shared tempNewTv,
						// which becomes the template vertex list of the result.
						List<List<List<List<List<Integer>>>>> newSolids = SEMCityjsonUtils.changeSolid(solids, tv, tempNewTv, map);
						asct.setSolids(newSolids);
					}
					if(asct.isSetMaterial()) {
						Collection<SolidCollectionMaterialObject> scmos = asct.getMaterial();
						changeAbstractSolidCollectionMaterial(scmos,sem);
					}

					if(asct.isSetTexture()) {
						Collection<SolidCollectionTextureObject> sctos = asct.getTexture();
						changeAbstractSolidCollectionTexture(sctos,sem);
					}

					temp.add(asct);
				}

				else if(agot instanceof SolidType) {
					SolidType st = (SolidType)agot;
					List<List<List<List<Integer>>>> shells = st.getShells();
					List<List<List<List<Integer>>>> newShells = SEMCityjsonUtils.changeShells(shells, tv, tempNewTv, map);
					st.setShells(newShells);

					if(st.isSetMaterial()) {
						Collection<SolidMaterialObject> smos = st.getMaterial();
						changeSolidMaterial(smos, sem);
					}
					if(st.isSetTexture()) {
						Collection<SolidTextureObject> stos = st.getTexture();
						changeSolidTexture(stos,sem);
					}
					temp.add(st);
				}else if(agot instanceof AbstractSurfaceCollectionType) {
					AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
					List<List<List<Integer>>> surfaces = asct.getSurfaces();
					List<List<List<Integer>>> newSurfaces = SEMCityjsonUtils.changeSurface(surfaces, tv, tempNewTv, map);
					asct.setSurfaces(newSurfaces);
					if(asct.isSetMaterial()) {
						Collection<SurfaceCollectionMaterialObject> scmos = asct.getMaterial();
						changeSurfaceMaterial(scmos, sem);
					}
					if(asct.isSetTexture()) {
						Collection<SurfaceCollectionTextureObject> sctos = asct.getTexture();
						changeSurfaceTexture(sctos, sem);
					}
					
					temp.add(asct);
				}else if(agot instanceof MultiLineStringType) {
					MultiLineStringType mlst = (MultiLineStringType) agot;
					List<List<Integer>> lineString = mlst.getLineStrings();
					List<List<Integer>> newLineString = SEMCityjsonUtils.changeMultiLineString(lineString, tv, tempNewTv, map);
					mlst.setLineStrings(newLineString);
					temp.add(mlst);
				}else if(agot instanceof MultiPointType) {
					MultiPointType mpt = (MultiPointType)agot;
					List<Integer> point = mpt.getPoints();
					List<Integer> newPoint = SEMCityjsonUtils.changePoints(point, tv, tempNewTv, map);
					mpt.setPoints(newPoint);
					temp.add(mpt);
				}
			}
		}
		res.setTemplates(temp);
		res.setTemplatesVertices(tempNewTv);

		return res;
	}

	/**
	 * Converts one entity, found by id, with a fresh converter so no renumbering state is shared
	 * with other calls; lod is null, so every LoD is kept. The geometry is sorted by LoD only
	 * after the templates are set, because instances read their LoD from them.
	 */
	public static CityJSON toCityJSON(SEMObject semObject, String id) {
		SEMToCityjson stc = new SEMToCityjson();
		Entity  entity = semObject.getEntitiesById(id);
		SEMDataObject semDataObject = SEMDataObjectFactory.createSEMDataObject(entity);
		CityJSON temp  = semDataObject.getCityJSON();
		Metadata metadata = semObject.getMetadata();
		List<CityJSON> cityJSONs = new ArrayList<CityJSON>();
		cityJSONs.add(stc.realCityJSON(temp));
		CityJSON cityJSON = stc.addAndChangeGeometry(cityJSONs, null, semObject);
		//添加模板数据
		cityJSON.setGeometryTemplates(stc.changeToGeometryTemplateWithTexMat(semObject, null));
		cityJSON.setMetadata(stc.changeToCityjsonMetadata(metadata));
		stc.setAppearanceTypeToCityJSON(cityJSON, semObject);
		stc.changeCityJsonLodOrder(cityJSON);
		return cityJSON;
	}
	
	/**
	 * Resets all renumbering fields, then walks every city object's geometry. A geometry instance
	 * is kept when any geometry in its template matches the LoD, or when lod is null, and its
	 * reference point and template id are renumbered. Other geometry is kept only at the matching
	 * LoD and renumbered in place by changeGeometryToNewGeometry. City objects left with no
	 * geometry are dropped, and when none remain an empty CityJSON is returned.
	 */
	private CityJSON addAndChangeGeometry(List<CityJSON> cityJSONs,Number lod,SEMObject sem) {
		texIndexList = new ArrayList<Integer>();
		matIndexList = new ArrayList<Integer>();
		newTv = new ArrayList<List<Double>>();
		newVertices = new ArrayList<List<Double>>();

		matMap = new HashMap<Integer, Integer>();
		texMap = new HashMap<Integer, Integer>();
		tvMap = new HashMap<Integer, Integer>();
		verticesMap = new HashMap<List<Double>, Integer>();
		newTemplates = new ArrayList<Templates>();
		templateMap = new HashMap<Integer, Integer>();
		List<AbstractCityObjectType> newAcot = new ArrayList<AbstractCityObjectType>();
		for(int i = 0; i < cityJSONs.size(); ++i) {
			//构建对象并加入
			CityJSON cityJSON = cityJSONs.get(i);
			Collection<AbstractCityObjectType> acots = cityJSON.getCityObjects();
			// allVertices are this entity's real coordinates, and the indices inside its geometry
			// point into them until they are renumbered.
			List<List<Double>> allVertices = cityJSON.getVertices();
			Iterator<AbstractCityObjectType> iterator = acots.iterator();
			while (iterator.hasNext()) {
				AbstractCityObjectType acot = iterator.next();
				List<AbstractGeometryType> agts = acot.getGeometry();
				List<AbstractGeometryType> newAgts = new ArrayList<AbstractGeometryType>();
				for(int j = 0; j < agts.size(); ++j) {
					AbstractGeometryType agt = agts.get(j);
					if(!(agt instanceof AbstractGeometryObjectType)) {
						//对于instances
						GeometryInstanceType git = (GeometryInstanceType)agt;
						Integer templateId = git.getTemplate();

						// The template is read from the SEM each time an instance is met, and
						// parsed here only to check its LoDs.
						Templates templates = sem.getTemplates(templateId);
						String data = templates.getData();
						GeometryTemplatesType gtt = gson.fromJson(data, GeometryTemplatesType.class);

						List<AbstractGeometryObjectType> agots = gtt.getTemplates();
						Boolean flag = false;
						for(int k = 0; k < agots.size(); ++k) {
							AbstractGeometryObjectType agot = agots.get(k);
							// One matching geometry is enough to keep the whole instance; the LoD
							// filtering of the template's geometries happens later in
							// changeToGeometryTemplateWithTexMat.
							if(lod==null || (Double.parseDouble(agot.getLod() + "") == Double.parseDouble((lod + "")))) {
								flag = true;
							}
						}
						if(flag) {
							Integer point = git.getReferencePoint();
							List<Double> pos = allVertices.get(point);
							// Example: a point [10.0, 5.0, 0.0] met first gets index 0; the same
							// coordinates in a later entity reuse 0 rather than adding a vertex.
							Integer newIndex = verticesMap.get(pos);
							if(newIndex == null) {
								newIndex = new Integer(newVertices.size());
								verticesMap.put(pos, newIndex);
								newVertices.add(pos);
							}
							git.setReferencePoint(newIndex);
							// Template ids are renumbered by first use: instances of templates 9,
							// 4, 9 get 0, 1, 0, and newTemplates holds the data of 9 and then 4.
							Integer newTemplateId = templateMap.get(templateId);
							if(newTemplateId == null) {
								Integer tempSize = newTemplates.size();
								newTemplates.add(templates);
								templateMap.put(templateId, tempSize);
								newTemplateId = tempSize;
							}
							git.setTemplate(newTemplateId);
							newAgts.add(git);
						}
					}else {
						AbstractGeometryObjectType agot = (AbstractGeometryObjectType)agt;
						if(lod !=null && Double.parseDouble(agot.getLod() + "") != Double.parseDouble((lod + "")))
							continue;
						changeGeometryToNewGeometry(agot, sem,allVertices);
						newAgts.add(agot);
					}
				}
				// A city object whose geometry was all filtered out is left out of the result.
				if(newAgts == null || newAgts.isEmpty()) {
					continue;
				}
				acot.setGeometry(newAgts);
				newAcot.add(acot);
			}
		}
		if(newAcot == null || newAcot.isEmpty()) {
			return new CityJSON();
		}
		CityJSON res = new CityJSON();
		res.setVertices(newVertices);
		res.setCityObjects(newAcot);
		return res;
	}

	/**
	 * Changes the geometry in place: vertex indices are replaced by their positions in
	 * newVertices, then materials and textures are renumbered by the change* methods. It returns
	 * the same object, and the caller does not use the result.
	 */
	private AbstractGeometryObjectType changeGeometryToNewGeometry(AbstractGeometryObjectType agot,SEMObject sem,List<List<Double>> allVertices) {

		if(agot instanceof MultiPointType) {
			MultiPointType mpt = (MultiPointType)agot;
			changeMultiPointsIndex(mpt, allVertices);
		}
		else if(agot instanceof MultiLineStringType) {
			MultiLineStringType mlst = (MultiLineStringType)agot;
			List<List<Integer>> lineStrings = mlst.getLineStrings();
			for(int i = 0; i < lineStrings.size(); ++i) {
				List<Integer> points = lineStrings.get(i);
				for(int j = 0; j < points.size(); ++j) {
					Integer index = points.get(j);
					List<Double> pos = allVertices.get(index);
					if(verticesMap.containsKey(pos)) {
						index = verticesMap.get(pos);
					}else {
						Integer tempSize = newVertices.size();
						newVertices.add(pos);
						verticesMap.put(pos, tempSize);
						index = tempSize;
					}
					points.set(j, index);
				}
			}
			return agot;
		}
		else if(agot instanceof AbstractSurfaceCollectionType) {
			AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;
			changeSurfaceIndex(asct, allVertices);
			if(asct.isSetMaterial()) {
				Collection<SurfaceCollectionMaterialObject> scmos = asct.getMaterial();
				if(scmos != null) {
					changeSurfaceMaterial(scmos, sem);			
				}
			}
			if(asct.isSetTexture()) {
				Collection<SurfaceCollectionTextureObject> sctos = asct.getTexture();
				if(sctos != null) {
					changeSurfaceTexture(sctos, sem);
				}
			}

		}else if(agot instanceof SolidType) {
			SolidType st = (SolidType)agot;
			changeSolidIndex(st, allVertices);

			if(st.isSetMaterial()) {
				Collection<SolidMaterialObject> smos = st.getMaterial();
				if(smos != null)
					changeSolidMaterial(smos,sem);
			}
			if(st.isSetTexture()) {
				Collection<SolidTextureObject> stos = st.getTexture();
				if(stos != null)
					changeSolidTexture(stos,sem);
			}

		}else if(agot instanceof AbstractSolidCollectionType) {
			AbstractSolidCollectionType asct = (AbstractSolidCollectionType)agot;
			changeAbstractSolidCollectionIndex(asct, allVertices);
			if(asct.isSetMaterial()) {
				Collection<SolidCollectionMaterialObject> scmos = asct.getMaterial();
				if(scmos != null)					
					changeAbstractSolidCollectionMaterial(scmos,sem);			
			}

			if(asct.isSetTexture()) {
				Collection<SolidCollectionTextureObject> sctos = asct.getTexture();
				if(sctos != null)
					changeAbstractSolidCollectionTexture(sctos,sem);
			}

		}
		return agot;
	}

	/**
	 * Renumbers the texture values in place. Texture vertices not seen before get indices from the
	 * current size of newTv upward, and after the walk their coordinates are fetched from the SEM
	 * and appended in that order, so each written index matches a position in newTv. Example: with
	 * newTv at 40 and new vertices 17 then 3, the values get 40 and 41, and newTv gains the
	 * coordinates of 17 and 3.
	 */
	private void changeAbstractSolidCollectionTexture(Collection<SolidCollectionTextureObject> sctos,SEMObject sem) {
		//新纹理顶点在newTv中的起始索引
		Integer tempTvSize = newTv.size();
		List<Integer> tempIndexList = new ArrayList<Integer>();

		Iterator<SolidCollectionTextureObject> iterator = sctos.iterator();
		while (iterator.hasNext()) {
			SolidCollectionTextureObject scto = iterator.next();
			List<List<List<List<List<Integer>>>>> values = scto.getValues();
			changeAbstractSolidCollectionGeometry(values, tempTvSize,tempIndexList,sem);
			scto.setValues(values);
		}

		Map<Integer, List<Double>> map = new HashMap<Integer, List<Double>>();
		// Index lists of listSize or more are fetched in chunks and merged.
		if(tempIndexList.size() > 0) {
			if(tempIndexList.size() >= listSize) {
				List<List<Integer>> indexLists = splitList(tempIndexList, listSize);
				for(int i = 0; i < indexLists.size(); ++i) {
					List<Integer> temp = indexLists.get(i);
					map.putAll(sem.getTextureVerticesPart(temp));
				}
			}else {
				map = sem.getTextureVerticesPart(tempIndexList);
			}
		}

		for(int i = 0; i < tempIndexList.size();++i) {
			// A vertex that the lookup did not return is appended as null, which keeps later
			// positions aligned with the indices already written.
			newTv.add(map.get(tempIndexList.get(i)));
		}
	}

	/**
	 * A single value stands for the whole geometry; otherwise the values are nested per solid,
	 * shell and surface. Each non-null index is renumbered by first use and nulls stay. Example:
	 * 7, 3, 7 become 0, 1, 0, and matIndexList becomes [7, 3].
	 */
	private void changeAbstractSolidCollectionMaterial(Collection<SolidCollectionMaterialObject> scmos,SEMObject sem) {
		//解读
		Iterator<SolidCollectionMaterialObject> iterator = scmos.iterator();
		while (iterator.hasNext()) {
			SolidCollectionMaterialObject scmo = iterator.next();
			if(scmo.getValue() != null) {
				Integer value = scmo.getValue();
				if(matMap.containsKey(value)) {
					value = matMap.get(value);
				}else {
					Integer tempSize = matIndexList.size();
					matIndexList.add(value);
					matMap.put(value, tempSize);
					value = tempSize;
				}
				scmo.setValue(value);
			}else {
				//重建
				List<List<List<Integer>>> values = scmo.getValues();
				for(int i = 0; i < values.size(); ++i) {
					List<List<Integer>> list = values.get(i);
					if(list != null) {
						for(int j = 0; j < list.size(); ++j) {
							List<Integer> list1 = list.get(j);
							if(list1 != null) {
								for(int k = 0; k < list1.size(); ++k) {
									Integer value = list1.get(k);
									if(value != null) {
										if(matMap.containsKey(value)) {
											value = matMap.get(value);
										}else {
											Integer tempSize = matIndexList.size();
											matIndexList.add(value);
											matMap.put(value, tempSize);
											value = tempSize;
										}
									}
									list1.set(k, value);
								}
							}
						}
					}
				}
				scmo.setValues(values);
			}
		}

	}

	/**
	 * Replaces every vertex index, nested by solid, shell, surface and ring, with its position in
	 * newVertices, adding coordinates not yet seen.
	 */
	private void changeAbstractSolidCollectionIndex(AbstractSolidCollectionType asct,List<List<Double>> allVertices) {
		List<List<List<List<List<Integer>>>>> solids = asct.getSolids();

		for(int i = 0; i < solids.size(); ++i) {
			List<List<List<List<Integer>>>> shells = solids.get(i);
			for(int j = 0; j < shells.size(); ++j) {
				List<List<List<Integer>>> shell = shells.get(j);
				for(int k = 0; k < shell.size(); ++k) {
					List<List<Integer>> surface = shell.get(k);
					for(int l = 0; l < surface.size(); ++l) {
						List<Integer> points = surface.get(l);
						for(int m = 0; m < points.size(); ++m) {
							Integer point = points.get(m);
							List<Double> pos = allVertices.get(point);
							if(verticesMap.containsKey(pos)) {
								point = verticesMap.get(pos);
							}else {
								Integer tempSize = newVertices.size();
								verticesMap.put(pos, tempSize);
								newVertices.add(pos);
								point = tempSize;
							}
							points.set(m, point);
						}
					}
				}
			}
			asct.setSolids(solids);
		}
	}

	/**
	 * Same scheme as changeAbstractSolidCollectionTexture, with values nested per shell instead of
	 * per solid.
	 */
	private void changeSolidTexture(Collection<SolidTextureObject> stos,SEMObject sem) {
		//新纹理顶点在newTv中的起始索引
		Integer tempTvSize = newTv.size();
		List<Integer> tempIndexList = new ArrayList<Integer>();

		Iterator<SolidTextureObject> iterator = stos.iterator();
		while (iterator.hasNext()) {
			SolidTextureObject sto = iterator.next();
			List<List<List<List<Integer>>>> values = sto.getValues();
			changeSolidGeometry(values, tempTvSize,tempIndexList,sem);
			sto.setValues(values);
		}

		Map<Integer, List<Double>> map = new HashMap<Integer, List<Double>>();
		if(tempIndexList.size() > 0) {
			if(tempIndexList.size() >= listSize) {
				List<List<Integer>> indexLists = splitList(tempIndexList, listSize);
				for(int i = 0; i < indexLists.size(); ++i) {
					List<Integer> temp = indexLists.get(i);
					map.putAll(sem.getTextureVerticesPart(temp));
				}
			}else {
				map = sem.getTextureVerticesPart(tempIndexList);
			}
		}

		for(int i = 0; i < tempIndexList.size();++i) {
			newTv.add(map.get(tempIndexList.get(i)));
		}
	}


	/**
	 * Goes down one level per solid and reuses changeSolidGeometry; a null values list, meaning no
	 * texture, is left alone.
	 */
	private void changeAbstractSolidCollectionGeometry(List<List<List<List<List<Integer>>>>> values, Integer tempTvSize,
			List<Integer> tempIndexList, SEMObject sem) {
		if(values != null) {
			for(int i = 0; i < values.size(); ++i) {
				changeSolidGeometry(values.get(i), tempTvSize,tempIndexList,sem);	
			}
		}		
	}

	/**
	 * Goes down one level per shell and hands each shell to changeSurfaceGeometry, with the same
	 * start index and collection list.
	 */
	private void changeSolidGeometry(List<List<List<List<Integer>>>> values, Integer tempTvSize,
			List<Integer> tempIndexList, SEMObject sem) {
		
		if(values != null) {
			for(int i = 0; i < values.size(); ++i) {
				changeSurfaceGeometry(values.get(i), tempTvSize,tempIndexList,sem);	
			}
		}
	}

	/**
	 * A single value covers the whole solid; otherwise the values are per shell, then per surface,
	 * renumbered in place by first use, and null entries stay null.
	 */
	private void changeSolidMaterial(Collection<SolidMaterialObject> smos,SEMObject sem) {
		Iterator<SolidMaterialObject> iterator = smos.iterator();
		//改变索引
		while (iterator.hasNext()) {
			SolidMaterialObject smo = iterator.next();
			if(smo.getValue() != null) {
				Integer value = smo.getValue();
				if(matMap.containsKey(value)) {
					value = matMap.get(value);
				}else {
					Integer tempSize = matIndexList.size();
					matIndexList.add(value);
					matMap.put(value, tempSize);
					value = tempSize;
				}
				smo.setValue(value);
			}else {
				List<List<Integer>> values = smo.getValues();
				//重建
				for(int i = 0; i < values.size(); ++i) {
					List<Integer> list = values.get(i);
					if(list != null) {
						for(int j = 0; j < list.size(); ++j) {
							Integer value = list.get(j);
							if(value != null) {
								if(matMap.containsKey(value)) {
									value = matMap.get(value);
								}else {
									Integer tempSize = matIndexList.size();
									matIndexList.add(value);
									matMap.put(value, tempSize);
									value = tempSize;
								}
							}
							list.set(j, value);
						}
					}
				}
				smo.setValues(values);
			}
		}
	}

	/**
	 * Replaces every vertex index, nested by shell, surface and ring, with its position in
	 * newVertices, adding coordinates not yet seen.
	 */
	private void changeSolidIndex(SolidType st,List<List<Double>> allVertices) {
		List<List<List<List<Integer>>>> shells = st.getShells();
		for(int i = 0; i < shells.size(); ++i) {
			List<List<List<Integer>>> shell = shells.get(i);
			for(int j = 0; j < shell.size(); ++j) {
				List<List<Integer>> surface = shell.get(j);
				for(int k = 0; k < surface.size(); ++k) {
					List<Integer> points = surface.get(k);
					for(int l = 0; l < points.size(); ++l) {
						Integer point = points.get(l);
						List<Double> pos = allVertices.get(point);
						if(verticesMap.containsKey(pos)) {
							point = verticesMap.get(pos);
						}else {
							Integer tempSize = newVertices.size();
							verticesMap.put(pos, tempSize);
							newVertices.add(pos);
							point = tempSize;
						}
						points.set(l, point);
					}
				}
			}
		}
		st.setShells(shells);
	}

	/**
	 * Same scheme as changeAbstractSolidCollectionTexture, with values nested directly per
	 * surface.
	 */
	private void changeSurfaceTexture(Collection<SurfaceCollectionTextureObject> sctos,SEMObject sem) {
		//新纹理顶点在newTv中的起始索引
		Integer tempTvSize = newTv.size();
		List<Integer> tempIndexList = new ArrayList<Integer>();

		Iterator<SurfaceCollectionTextureObject> iterator = sctos.iterator();
		while (iterator.hasNext()) {
			SurfaceCollectionTextureObject scto = iterator.next();
			List<List<List<Integer>>> values = scto.getValues();
			changeSurfaceGeometry(values, tempTvSize,tempIndexList,sem);
			scto.setValues(values);
		}

		Map<Integer, List<Double>> map = new HashMap<Integer, List<Double>>();
		if(tempIndexList.size() > 0) {
			if(tempIndexList.size() >= listSize) {
				List<List<Integer>> indexLists = splitList(tempIndexList, listSize);
				for(int i = 0; i < indexLists.size(); ++i) {
					List<Integer> temp = indexLists.get(i);
					map.putAll(sem.getTextureVerticesPart(temp));
				}
			}else {
				map = sem.getTextureVerticesPart(tempIndexList);
			}
		}

		for(int i = 0; i < tempIndexList.size();++i) {
			newTv.add(map.get(tempIndexList.get(i)));
		}
	}

	/**
	 * Renumbers texture values per surface, then per ring. In each ring list the first entry is
	 * the texture index and the rest are texture-vertex indices. Null entries stay null.
	 */
	private void changeSurfaceGeometry(List<List<List<Integer>>> values, Integer tempTvSize,
			List<Integer> tempIndexList,SEMObject sem) {
		if(values != null) {
			for(int i = 0; i < values.size(); ++i) {
				List<List<Integer>> list1 = values.get(i);
				if(list1 != null) {
					for(int j = 0; j < list1.size(); ++j) {
						List<Integer> list2 = list1.get(j);
						if(list2 != null) {
							for(int k = 0; k < list2.size(); ++k) {
								Integer value = list2.get(k);
								if(value != null) {
									// Position 0 is the texture, renumbered through texMap and
									// texIndexList by first use, like materials.
									if(k == 0) {
										if(texMap.containsKey(value)) {
											value = texMap.get(value);
										}else {
											Integer tempSize = texIndexList.size();
											texIndexList.add(value);
											texMap.put(value, tempSize);
											value = tempSize;
										}

									}else {
										// tvMap lasts for the whole conversion, so a texture
										// vertex already placed by earlier geometry reuses its
										// index and is not fetched again.
										if(tvMap.containsKey(value)) {
											value = tvMap.get(value);
										}else {
											//新索引为起始索引加上已收集的纹理顶点数
											Integer tempSize = tempTvSize + tempIndexList.size();
											tvMap.put(value, tempSize);
											tempIndexList.add(value);
											value = tempSize;
										}
									}
								}
								list2.set(k, value);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cuts a list into consecutive pieces. size counts the items already in the piece before the
	 * current one, so a piece closes after length+1 items: 2500 items with length 1000 give pieces
	 * of 1001, 1001 and 498. The last piece closes at the final index, and an empty list gives no
	 * pieces.
	 */
	private List<List<Integer>> splitList(List<Integer> list, Integer length) {
		int size = 0;
		List<List<Integer>> res = new ArrayList<List<Integer>>();
		List<Integer> tempList = new ArrayList<Integer>();
		// This local listSize is the input length and shadows the field of the same name.
		Integer listSize = list.size();
		for(int i = 0; i < listSize; ++i) {
			Integer temp = list.get(i);
			tempList.add(temp);
			if(size == length || i == listSize - 1) {
				res.add(tempList);
				tempList = new ArrayList<Integer>();
				size = 0;
			}else {
				size++;
			}
		}

		return res;
	}

	/**
	 * Replaces every vertex index, nested by surface and ring, with its position in newVertices,
	 * adding coordinates not yet seen.
	 */
	private void changeSurfaceIndex(AbstractSurfaceCollectionType asct,List<List<Double>> allVertices) {
		List<List<List<Integer>>> surfaces = asct.getSurfaces();
		for(int i = 0; i < surfaces.size(); ++i) {
			List<List<Integer>> surface = surfaces.get(i);
			for(int j = 0; j < surface.size(); ++j) {
				List<Integer>  points = surface.get(j);
				for(int k = 0; k < points.size(); ++k) {
					Integer index = points.get(k);
					List<Double> pos = allVertices.get(index);	
					if(verticesMap.containsKey(pos)) {
						index = verticesMap.get(pos);
					}else {
						Integer tempSize = newVertices.size();
						newVertices.add(pos);
						verticesMap.put(pos, tempSize);
						index = tempSize;
					}
					points.set(k, index);
				}
			}
		}
		asct.setSurfaces(surfaces);
	}

	/**
	 * A single value covers the whole collection; otherwise there is one value per surface, and
	 * these are written into a new list, renumbered by first use, with nulls kept.
	 */
	private void changeSurfaceMaterial(Collection<SurfaceCollectionMaterialObject> scmos,SEMObject sem) {
		Iterator<SurfaceCollectionMaterialObject> iterator = scmos.iterator();

		while (iterator.hasNext()) {
			SurfaceCollectionMaterialObject scmo = iterator.next();
			if(!(scmo.getValue() == null)) {
				Integer value = scmo.getValue();
				if(matMap.containsKey(value)) {
					value = matMap.get(value);
				}else {
					Integer tempSize = matIndexList.size();
					matMap.put(value, tempSize);
					matIndexList.add(value);
					value = tempSize;
				}
				scmo.setValue(value);
			}else {
				if(scmo.getValues() != null) {
					//重建
					List<Integer> values = scmo.getValues();
					List<Integer> newValues = new ArrayList<Integer>();
					for(int i = 0; i < values.size(); ++i) {
						Integer value = values.get(i);
						if(value != null) {
							if(matMap.containsKey(value)) {
								value = matMap.get(value);
							}else {
								Integer tempSize = matIndexList.size();
								matIndexList.add(value);
								matMap.put(value, tempSize);
								value = tempSize;
							}
						}
						newValues.add(value);
					}
					scmo.setValues(newValues);
				}				
			}
		}

	}

	/**
	 * Replaces each point index with its position in newVertices, adding coordinates not yet seen.
	 */
	private void changeMultiPointsIndex(MultiPointType mpt,List<List<Double>> allVertices) {
		List<Integer> points = mpt.getPoints();
		for(int i = 0; i < points.size(); ++i) {
			Integer index = points.get(i);
			List<Double> pos = allVertices.get(index);
			if(verticesMap.containsKey(pos)) {
				index = verticesMap.get(pos);
			}else {
				Integer tempSize = newVertices.size();
				newVertices.add(pos);
				verticesMap.put(pos, tempSize);
				index = tempSize;
			}
			points.set(i, index);
		}
		mpt.setPoints(points);
	}

	/**
	 * Writes each image's bytes to appearances/<name> under the output folder, creating that
	 * folder. An image is skipped when its name resolves outside the folder, the file already
	 * exists, or its data is null. A null list writes nothing and creates no folder.
	 */
	private void writeImagesToFile(List<Image> images, File outputFile) throws IOException {
		if(images == null)
			return;
		File parent = new File(outputFile, "appearances");
		if(!parent.exists())
			parent.mkdirs();
		
		for(int i = 0; i < images.size(); ++i) {
			Image image = images.get(i);
			String name = image.getName();

			File file = new File(parent, name);
			if(!isInsideFolder(parent, file))
				continue;
			byte[] imageByte = image.getData();
			if(!file.exists() && imageByte != null)
				Files.write(file.toPath(), imageByte, StandardOpenOption.CREATE);
		}
		 
	}	

	/**
	 * Canonical paths resolve ".." and links, and the separator must follow the folder path, so
	 * the folder itself and a sibling such as "appearances2" do not count as inside. Example: the
	 * name "../x.png" resolves beside the folder and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}

	/**
	 * Creates the output folder first, then extracts each dynamizer in list order.
	 */
	private void writeDynamizersToFile(List<Dynamizer> dynamizers, File outputFile) throws IOException {

		if(!outputFile.exists())
			outputFile.mkdirs();
	
		for(int i = 0; i < dynamizers.size(); ++i) {
			Dynamizer dynamizer = dynamizers.get(i);
			writeDynamizerToFile(dynamizer, outputFile);			
		}
	}
	
	/**
	 * 将动态化文件写出到dynamizer对应的url位置，将压缩包解压
	 * @param dynamizer 动态化对象
	 * @param outputFile 输出文件位置
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeDynamizerToFile(Dynamizer dynamizer, File outputFile) throws FileNotFoundException, IOException {
		// The url is used as a path relative to outputFile and becomes a folder into which the
		// zipped data is extracted. Nothing happens when that path already exists or the data is
		// null, so earlier output is never overwritten.
		String name = dynamizer.getUrl();

		File file = new File(outputFile, name);
		if(!isInsideFolder(outputFile, file))
			return;
		if(!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		
		byte[] dynamizersByte = dynamizer.getData();
		if(!file.exists() && dynamizersByte != null) {
			ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(dynamizersByte));
			ZipEntry zipEntry = null;
			while((zipEntry = zipInputStream.getNextEntry()) !=null) {
				String fileName = zipEntry.getName();
				File newFile = new File(file,fileName);
				//跳过解压后会落在目标目录之外的条目
				if(!newFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
					zipInputStream.closeEntry();
					continue;
				}
				// Parent folders are created for each entry, since entry names can hold nested
				// paths.
				newFile.getParentFile().mkdirs();
				try(FileOutputStream fos = new FileOutputStream(newFile);){
					byte[] bytes = new byte[1024];
					// Each entry is copied through a 1024-byte buffer until read returns no more
					// bytes.
					int num = 0;
					while((num = zipInputStream.read(bytes,0,bytes.length)) > 0)
						fos.write(bytes,0,num);
				}
				zipInputStream.closeEntry();
			}
		}
	}

	/**
	 * Writes the images and the dynamizer folders first, then the full conversion without
	 * renumbering. A given fileName is used exactly, with no ".json" added; otherwise the name
	 * comes from the metadata as in transformToCityJosn, and "temp.json" is used when there is
	 * none.
	 */
	public CityJSON writeToJsonFile(SEMObject sem,File outputFile,String fileName) throws IOException {
		List<Image> images = sem.getImages();
		writeImagesToFile(images, outputFile);
		List<Dynamizer> dynamizers = sem.getDynamizers();
		if(dynamizers != null && !dynamizers.isEmpty()) {
			writeDynamizersToFile(dynamizers,outputFile);
		}
		
		CityJSON cityJSON = transformToCityjson(sem);
		Metadata metadata = sem.getMetadata();
		String cityjsonFileName;
		if(fileName != null)
			cityjsonFileName = fileName;
		else if(metadata != null) {
			// only the name's last part, so the file stays in the output folder
			cityjsonFileName = new File(metadata.getMetadata().getName()).getName();
			if(cityjsonFileName.contains(".")) {
				cityjsonFileName = cityjsonFileName.substring(0,cityjsonFileName.lastIndexOf("."));
			}
			cityjsonFileName +=".json";
		}
		else
			cityjsonFileName = "temp.json";
		SEMCityjsonUtils.writeToFile(cityJSON,new File(outputFile,cityjsonFileName).getAbsolutePath());
		return cityJSON;
	}

	/**
	 * Converts every template and every geometry in it, with no LoD filter and no material or
	 * texture renumbering. Template vertices are gathered into tempNewTv with one map shared
	 * across templates; a null list gives empty templates and vertices.
	 */
	private GeometryTemplatesType changeToGeometryTemplate(List<Templates> templates) {
		
		GeometryTemplatesType res = new GeometryTemplatesType();
		List<AbstractGeometryObjectType> temp = new ArrayList<AbstractGeometryObjectType>();
		//添加模板数据
		List<List<Double>> tempNewTv = new ArrayList<List<Double>>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		for(int i = 0; templates != null && i < templates.size(); ++i) {
			String data = templates.get(i).getData();
			GeometryTemplatesType gtt = gson.fromJson(data, GeometryTemplatesType.class);

			List<AbstractGeometryObjectType> agots = gtt.getTemplates();
			List<List<Double>> tv = gtt.getTemplatesVertices();
			for(int j = 0; j < agots.size(); ++j) {
				AbstractGeometryObjectType agot = agots.get(j);
				if(agot instanceof AbstractSolidCollectionType) {
					AbstractSolidCollectionType asct =  (AbstractSolidCollectionType)agot;

					List<List<List<List<List<Integer>>>>> solids = asct.getSolids();
					List<List<List<List<List<Integer>>>>> newSolids = SEMCityjsonUtils.changeSolid(solids, tv, tempNewTv, map);
					asct.setSolids(newSolids);
					temp.add(asct);

				}

				else if(agot instanceof SolidType) {
					SolidType st = (SolidType)agot;

					List<List<List<List<Integer>>>> shells = st.getShells();
					List<List<List<List<Integer>>>> newShells = SEMCityjsonUtils.changeShells(shells, tv, tempNewTv, map);
					st.setShells(newShells);
					temp.add(st);

				}else if(agot instanceof AbstractSurfaceCollectionType) {
					AbstractSurfaceCollectionType asct = (AbstractSurfaceCollectionType)agot;

					List<List<List<Integer>>> surfaces = asct.getSurfaces();
					List<List<List<Integer>>> newSurfaces = SEMCityjsonUtils.changeSurface(surfaces, tv, tempNewTv, map);
					asct.setSurfaces(newSurfaces);
					temp.add(asct);
				}else if(agot instanceof MultiLineStringType) {
					MultiLineStringType mlst = (MultiLineStringType) agot;
					List<List<Integer>> lineString = mlst.getLineStrings();
					List<List<Integer>> newLineString = SEMCityjsonUtils.changeMultiLineString(lineString, tv, tempNewTv, map);
					mlst.setLineStrings(newLineString);
					temp.add(mlst);
				}else if(agot instanceof MultiPointType) {
					MultiPointType mpt = (MultiPointType)agot;
					List<Integer> point = mpt.getPoints();
					List<Integer> newPoint = SEMCityjsonUtils.changePoints(point, tv, tempNewTv, map);
					mpt.setPoints(newPoint);
					temp.add(mpt);
				}
			}
		}
		res.setTemplates(temp);
		res.setTemplatesVertices(tempNewTv);
		return res;
	}

	/**
	 * Groups each city object's geometries by LoD as a Double, sorts the groups in ascending
	 * order, and keeps the original order within a group. Example: LoDs 2, 1, 2.0 give 1, 2, 2.0,
	 * since "2" and "2.0" both parse to 2.0. Objects with zero or one geometry are left as they
	 * are.
	 */
	private void changeCityJsonLodOrder(CityJSON cityJSON) {
		Collection<AbstractCityObjectType> acots = cityJSON.getCityObjects();
		Iterator<AbstractCityObjectType> iterator = acots.iterator();
		while(iterator.hasNext()) {
			AbstractCityObjectType acot = iterator.next();
			Map<Double, List<AbstractGeometryType>> map = new HashMap<Double, List<AbstractGeometryType>>();
			List<AbstractGeometryType> agts = acot.getGeometry();
			List<AbstractGeometryType> newAgts  = new ArrayList<AbstractGeometryType>();
			if(agts != null && agts.size() > 1) {
				
				for(int i = 0; i < agts.size(); ++i) {
					AbstractGeometryType agt = agts.get(i);
					Double lod;
					if(agt instanceof AbstractGeometryObjectType) {
						AbstractGeometryObjectType agot = (AbstractGeometryObjectType)agt;
						lod = Double.valueOf(agot.getLod().toString());
					}
					else {
						// An instance's LoD is taken from the template at its index in this
						// model's geometry templates, so those must be set beforehand.
						GeometryInstanceType git = (GeometryInstanceType)agt;
						Integer index = git.getTemplate();
						lod = Double.valueOf(cityJSON.getGeometryTemplates().getTemplates().get(index).getLod().toString());
					}
					map.computeIfAbsent(lod, k -> new ArrayList<AbstractGeometryType>()).add(agt);
				}
				List<Double> list = new ArrayList<Double>();
				Iterator<Double> keySetIterator = map.keySet().iterator();
				while(keySetIterator.hasNext()) {
					list.add(keySetIterator.next());
				}
				Double[] doubles = list.toArray(new Double[list.size()]);
				Arrays.sort(doubles);
				Integer length = doubles.length;
				for(int i = 0; i < length; ++i) {
					newAgts.addAll(map.get(doubles[i]));
				}
				acot.unsetGeometry();
				acot.setGeometry(newAgts);
			}
		}
	}



	/**
	 * 将显示相关的设置放到mat中
	 * @param list
	 */
	private List<MaterialType> changeToMaterialType(List<Material> list){
		// A null list gives an empty list; each material is converted in order, and a null entry
		// stays null.
		if(list == null)
			return new ArrayList<MaterialType>();
		List<MaterialType> res = new ArrayList<MaterialType>();
		for(int i = 0; i < list.size(); ++i) {
			res.add(changeToMaterialType(list.get(i)));
		}
		return res;
	}

	/**
	 * Loops map.size() times over matIndexList, so output position i is the material the geometry
	 * now calls i; a key missing from the map gives a null entry.
	 */
	private List<MaterialType> changeToMaterialType(Map<Integer,Material> map){
		if(map == null)
			return new ArrayList<MaterialType>();
		List<MaterialType> res = new ArrayList<MaterialType>();
		for(int i = 0; i < map.size(); ++i) {
			Integer index = matIndexList.get(i);
			if(index != null)
				res .add(changeToMaterialType(map.get(matIndexList.get(i))));
		}
		return res;
	}
	
	/**
	 * Copies the display settings of the material data field by field; a null material gives null,
	 * so list positions stay aligned.
	 */
	private MaterialType changeToMaterialType(Material mat) {
		
		if(mat != null) {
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
		}else {
			return null;
		}	
	}

	/**
	 * Ordered like the materials: position i holds the texture texIndexList[i], the one the
	 * geometry now calls i.
	 */
	private List<TextureType> changeToTextureTypes(Map<Integer, Texture> texs){
		List<TextureType> res = new ArrayList<TextureType>();
		for(int i = 0; i < texs.size(); ++i) {
			res.add(changeToTextureType(texs.get(texIndexList.get(i))));
		}
		return res;
	}
	
	/**
	 * Converts the stored textures in their own order, for the models that keep SEM numbering;
	 * null gives an empty list.
	 */
	private List<TextureType> changeToTextureTypes(List<Texture> texs){
		List<TextureType> res = new ArrayList<TextureType>();
		if(texs == null)
			return res;
		for(int i = 0; i < texs.size(); ++i) {
			res.add(changeToTextureType(texs.get(i)));
		}
		return res;
	}
	
	
	/**
	 * 将显示相关的设置放到tex中
	 * @param tex
	 * @return
	 */
	private TextureType changeToTextureType(Texture tex) {
		
		// The image path gets the "appearances/" prefix, and the image type comes from the file
		// name. The wrap mode is upper-cased for the enum's valueOf, so an unknown value throws
		// IllegalArgumentException; the texture type goes through fromValue.
		if(tex != null) {
			TextureData texData = tex.getParam();
			TextureType textureType = new TextureType();
			textureType.setBorderColor(texData.getBorderColor());
			String tt = texData.getTextureType();
			if( tt!= null)
			textureType.setTextureType(TextureTypeType.fromValue(tt));
			String imageName = CityjsonToSEM.formatImageName(texData.getName());
			textureType.setImage("appearances/" + imageName);
			textureType.setType(TextureTypeName.fromFileName(imageName));
			String wm = texData.getWrapMode(); 
			if(wm != null)
			textureType.setWrapMode(WrapModeType.valueOf(wm.toUpperCase()));
			return textureType;
		}else {
			return null;
		}
	}
}
