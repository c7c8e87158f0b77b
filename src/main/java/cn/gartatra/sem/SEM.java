/*
 * Wraps one SEM model held in a SEMObject, built by reading a .sem file, by converting a CityJSON
 * file or object, or by merging several SEMs, and passes every read, export and add through that
 * shared object. Exports produce CityJSON objects or files, writing each entity's dynamizer and
 * each texture image beside the output file. Saving goes through a temporary file that replaces
 * the target only once complete. Entity ids can be listed as stored or in a snake order over a 16
 * by 16 grid of bounding-box centers; that ordering reads entities from the file at filePath when
 * one was given, and from memory otherwise.
 */
package cn.gartatra.sem;

import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.tools.CityjsonToSEM;
import cn.gartatra.sem.tools.SEMAddUtils;
import cn.gartatra.sem.tools.SEMDataObjectFactory;
import cn.gartatra.sem.tools.SEMObject;
import cn.gartatra.sem.tools.SEMSQLObject;
import cn.gartatra.sem.tools.SEMToCityjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.appearance.TextureType;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;

public class SEM {
	/**
	 * One static Gson with the CityJSON adapters, shared by every instance and used only by
	 * readCityjson.
	 */
	private static Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new CityJSONTypeAdapterFactory())
			.create();
	/**
	 * Stays null when the public constructor finds no file; the conversion and export methods
	 * check for that and return null, the other methods call it directly.
	 */
	private SEMObject semObject = null;
	/**
	 * Set only by the public constructor; getOrderedGmlId uses it to decide whether to stream
	 * entities from disk or iterate them in memory.
	 */
	private String filePath = null;
	
	/**
	 * 通过文件路径读取sem对象
	 * @param filePath
	 */
	public SEM(String filePath) {
		this.filePath = filePath;
		File file = new File(filePath);
		if (file.exists()) {
			semObject = new SEMSQLObject(new File(filePath));
		}
	}
	
	/**
	 * Leaves filePath null, so a converted or merged SEM is ordered from its in-memory entities.
	 */
	private SEM(SEMObject semObject) {
		this.semObject = semObject;
	}
	
	/**
	 * 从cityjson文件获取sem文件
	 * @param filePath json文件路径
	 * @return 返回sem对象
	 */
	public static SEM fromCityJSON(String filePath) {
		CityjsonToSEM t = new CityjsonToSEM();
		SEM sem = null;
		// A read or I/O failure is printed and null is returned, so callers must check the result.
		try {
			File file = new File(filePath);
			CityJSON cityJSON = readCityjson(file);
			// The model name is the file name with ".json" removed, e.g. "city.json" gives "city",
			// and the file's parent folder, the working directory for a bare name, is passed along.
			SEMObject semObject = t.transformToSEM(cityJSON, file.getAbsoluteFile().getParentFile(), (new File(filePath)).getName().replace(".json", ""));
			sem = new SEM(semObject);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sem;
	}
	
	public static SEM fromCityJSON(CityJSON cityJSON, Map<String,byte[]> imageInfo) {
		CityjsonToSEM t = new CityjsonToSEM();
		SEM sem = null;
		// The images come in as bytes keyed by name, so no file is read here.
		SEMObject semObject = t.transformToSEM(cityJSON,imageInfo);
		sem = new SEM(semObject);
		return sem;
	}
	
	/**
	 * 输出为cityjson文件
	 * @param filePath
	 */
	public CityJSON writeToCityJSON(String filePath) throws IOException {
		// With no SEM loaded nothing is written and null is returned.
		if (semObject != null) {
			SEMToCityjson semToCityjson = new SEMToCityjson();
			File file = new File(filePath);
			// A ".json" path names the output file itself, in the working directory for a bare
			// name; any other path is passed as a folder with no file name.
			if (filePath.endsWith(".json")) {
				return semToCityjson.writeToJsonFile(semObject, file.getAbsoluteFile().getParentFile(), file.getName());
			}else {
				return semToCityjson.writeToJsonFile(semObject, file, null);
			}
		}
		return null;
	}
	
	/**
	 * 输出为cityjson文件
	 * @param filePath  属性文件生成路径
	 * @param lod		要导出的LOD级别
	 * @return			返回读出的cityjson
	 */
	public CityJSON writeToCityJSON(String filePath, Number lod) {
		// 1. 读取sem文件添加拓展属性
		CityJSON cityJSON = null;
		if (semObject == null) {
			return null;
		}
		SEMToCityjson stc = new SEMToCityjson();
		// A null conversion ends the export before any dynamizer or image file is written.
		cityJSON = stc.transformToCityjson(semObject, lod, filePath);
		if (cityJSON == null) {
			return null;
		}
		
		// 2.输出扩展属性文件
		List<String> gmlIds = getAllId(false);
		for (String gmlId : gmlIds) {
			Dynamizer dynamizer = semObject.getDynamizer(gmlId);
			if (dynamizer == null) {
				continue;
			}
			try {
				// Each dynamizer file goes into the folder of filePath; a failure for one id is
				// printed and the loop goes on to the next.
				stc.writeDynamizerToFile(dynamizer, new File(filePath).getAbsoluteFile().getParentFile());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 3. 输出贴图文件
		if(cityJSON.isSetAppearance() && cityJSON.getAppearance().isSetTextures()) {
			List<TextureType> tts = cityJSON.getAppearance().getTextures();
			List<String> imageUrls = new ArrayList<>();
			for (int i = 0; i < tts.size(); i++) {
				TextureType tt = tts.get(i);
				String imageUrl = tt.getImage();
				imageUrls.add(imageUrl);
			}	
			File file = new File(filePath);
			// Null for a bare file name; writeImagesToFile then resolves images against the
			// working directory.
			String parentPath = file.getParent();
			writeImagesToFile(parentPath, imageUrls);
			return cityJSON;
		}
		return cityJSON;
	}
	
	/**
	 * 获取sem文件包含实体的数量
	 * @return 实体的数量
	 */
	public Integer getEntitiesSize() {
		return semObject.getEntitiesSize();
	}
	
	/**
	 * Each url is resolved against parentPath, skipped when it lands outside that folder, and
	 * filled with the bytes the SEM holds under the same url.
	 */
	private void writeImagesToFile(String parentPath, List<String> imageUrls) {
		for (int i = 0; i < imageUrls.size(); i++) {
			String imageUrl = imageUrls.get(i);
			File file = new File(parentPath, imageUrl);
			if (!isInsideFolder(parentPath, file)) {
				continue;
			}
			byte[] imageBytes = getImage(imageUrl);
			writeImageToFile(imageBytes, file);
		}
	}
	
	/**
	 * Both paths are made absolute and normalized, so ".." segments are resolved first; e.g. base
	 * "/out" and "../x.jpg" give "/x.jpg", which fails, and a url resolving to the folder itself
	 * also fails. Path.startsWith compares whole name elements, so "/out2" is not inside "/out".
	 */
	private static boolean isInsideFolder(String parentPath, File file) {
		java.nio.file.Path base = new File(parentPath == null ? "" : parentPath).toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
	
	private void writeImageToFile(byte[] image, File file) {
		File parent = file.getParentFile();
		// null for an image in the working directory
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// An image that already exists is kept as it is, and null bytes write nothing.
		if (!file.exists()) {
			if (image != null) {
				try {
					Files.write(file.toPath(), image, StandardOpenOption.CREATE);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 将SEM对象转为转为CityJSON对象
	 * @return CityJSON对象
	 */
	public CityJSON toCityJSON() {
		// Null when no SEM is loaded.
		if (semObject != null) {
			SEMToCityjson semToCityjson = new SEMToCityjson();
			return semToCityjson.transformToCityjson(semObject);
		}
		return null;
	}
	
	/**
	 * 将SEM对象根据lod级别转为转为CityJSON对象
	 * @return CityJSON对象
	 */
	public CityJSON toCityJSON(Number lod) {
		// Null when no SEM is loaded.
		if (semObject != null) {
			SEMToCityjson semToCityjson = new SEMToCityjson();
			return semToCityjson.transformToCityjson(semObject, lod);
		}
		return null;
	}
	
	/**
	 * 将多个sem合并为一个sem
	 * @param sems  合并的sem列表
	 * @return			合并后的sem对象
	 */
	@Deprecated
	public static SEM addSEM(List<SEM> sems) {
		// Passes each input's SEMObject to SEMAddUtils in list order; the result has no filePath.
		// mergeSEM does the same steps.
		SEMAddUtils sau = new SEMAddUtils();
		List<SEMObject> semObjects = new ArrayList<SEMObject>();
		for (int i = 0; i < sems.size(); i++) {
			SEM sem = sems.get(i);
			SEMObject so = sem.semObject;
			semObjects.add(so);
		}
		SEMObject mergedSemObject = sau.addSEMObject(semObjects);
		return new SEM(mergedSemObject);
	}

	/**
	 * Same steps as addSEM: the inputs' objects are merged in list order into a SEM with no
	 * filePath.
	 */
	public static SEM mergeSEM(List<SEM> sems) {
		SEMAddUtils sau = new SEMAddUtils();
		List<SEMObject> semObjects = new ArrayList<SEMObject>();
		for (int i = 0; i < sems.size(); i++) {
			SEM sem = sems.get(i);
			SEMObject so = sem.semObject;
			semObjects.add(so);
		}
		SEMObject mergedSemObject = sau.addSEMObject(semObjects);
		return new SEM(mergedSemObject);
	}
	
	public byte[] getImage(String url){
		return semObject.getImage(url);
	}
	
	public void writeToFile(String filePath) {
		File file = new File(filePath);
		// The SEM is written beside the old file, which it replaces only once complete, so a failed
		// write keeps the old file, and a SEM can be saved over the file it was read from. A
		// failure is thrown.
		File temp = new File(filePath + ".tmp");
		// A temp file left by an earlier run is removed first.
		if (temp.exists()) {
			temp.delete();
		}
		try {
			semObject.writeToFile(temp);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			// The partial temp file is deleted so the next attempt starts fresh.
			temp.delete();
			throw new IllegalStateException("could not write " + filePath, e);
		}
	}

	/**
	 * 获得所有gmlId,按照网格排序
	 * @return gmlId列表
	 */
	public List<String> getAllId() {
		// Same as getAllId(true): a 16 by 16 grid.
		return getOrderedGmlId(16,16);
	}
	
	/**
	 * 获得所有gmlId
	 * @param isOrdered 是否按照网格排序
	 * @return gmlId列表
	 */
	public List<String> getAllId(boolean isOrdered) {
		if (isOrdered) {
			return getOrderedGmlId(16,16);
		}
		// Order is as the SEMObject returns it.
		return semObject.getAllId();
	}
	
	/**
	 * 获取gmlId对应的实体
	 * @param id gmlId值
	 * @return cityjson表示的数据
	 */
	public CityJSON getEntityById(String id) {
		// The static converter builds a CityJSON holding just that one entity.
		return SEMToCityjson.toCityJSON(semObject, id);
	}
	
	public Map<String,Object> getMetadata(){
		return semObject.getMetadataMap();
	}
	
	/**
	 * Creates a missing parent folder, but the file itself must exist or FileInputStream throws
	 * FileNotFoundException; the content is decoded as UTF-8 and the reader is closed by
	 * try-with-resources.
	 */
	private static CityJSON readCityjson(File file) throws FileNotFoundException, IOException {
		File parent = file.getParentFile();
		// null for a bare file name
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		CityJSON cityJSON = null;
		try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			cityJSON = gson.fromJson(reader, CityJSON.class);
			return cityJSON;
		}
	}

	/**
	 * 向sem文件对应的SEMObject中添加cityjson表示的模型数据
	 * @param cityJSON json模型数据
	 * @param imageMap 挟带的模型信息（如图片）
	 */
	public void addCityjson(CityJSON cityJSON, Map<String,byte[]> imageMap) {
		CityjsonToSEM cts = new CityjsonToSEM();
		cts.addCityjsonToSEMObject(semObject, cityJSON, imageMap);
	}
	
	public void addCityjson(File cityjsonFile) throws FileNotFoundException, IOException {
		CityjsonToSEM cts = new CityjsonToSEM();
		CityJSON cityJSON = readCityjson(cityjsonFile);
		Map<String, byte[]> imageMap = new HashMap<>();
		if (cityJSON.isSetAppearance() && cityJSON.getAppearance().isSetTextures()) {
			List<TextureType> textures = cityJSON.getAppearance().getTextures();
			for (TextureType textureType : textures) {
				String imagePath = textureType.getImage();
				// Each image is read relative to the folder of the CityJSON file and stored under
				// the name formatImageName derives from its path.
				byte[] bs = cts.imgToIO(cityjsonFile.getParent(), imagePath); 
				String imageName = CityjsonToSEM.formatImageName(imagePath);
				imageMap.put(imageName, bs);
			}
		}
		cts.addCityjsonToSEMObject(semObject, cityJSON, imageMap);
	}
	
	// 获取有序的gmlId
	private List<java.lang.String> getOrderedGmlId(int xPartSize, int yPartSize){
		// a SEM that was not read from a file has its entities in memory
		SEMReader reader = filePath == null ? null : new SEMReader(filePath);
		Iterator<Entity> entities = filePath == null ? semObject.getEntities().iterator() : null;
		Map<String,List<Double>> gmlIdCenterMap = new HashMap<>();
		Double minX = Double.MAX_VALUE;
		Double minY = Double.MAX_VALUE;
		Double maxX = -Double.MAX_VALUE;
		Double maxY = -Double.MAX_VALUE;
		while(reader == null ? entities.hasNext() : reader.hasNext()) {
			CityJSON cityJSON = reader == null ? SEMDataObjectFactory.createSEMDataObject(entities.next()).getCityJSON() : reader.next();
			// Indices 0, 1, 3 and 4 of the six-value box are minX, minY, maxX and maxY.
			List<Double> box = cityJSON.calcBoundingBox();
			Double xMin = box.get(0);
			Double yMin = box.get(1);
			Double xMax = box.get(3);
			Double yMax = box.get(4);	
			// Only the first city object's id names the entity.
			String gmlId = cityJSON.getCityObjects(AbstractCityObjectType.class).get(0).getGmlId();
			gmlIdCenterMap.put(gmlId, getCenterFromBox(xMin,yMin,xMax,yMax));
			minX = Math.min(minX, xMin);
			minY = Math.min(minY, yMin);
			maxX = Math.max(maxX, xMax);
			maxY = Math.max(maxY, yMax);		
		}
		Double lengthX = maxX - minX;
		Double lengthY = maxY - minY;
		// If every center shares one x, lengthX is 0, the division below is 0/0 = NaN, and
		// NaN.intValue() is 0, so all entities land in column 0; the same holds for y.
		Double xPartLength = lengthX / xPartSize;
		Double yPartLength = lengthY / yPartSize;
		Map<String,List<String>> map = new HashMap<>();
		for (Map.Entry<String, List<Double>> entry : gmlIdCenterMap.entrySet()) {
			String gmlId = entry.getKey();
			List<Double> center = entry.getValue();
			Double xDouble = center.get(0);
			Double yDouble = center.get(1);
			// Cell index from the center, e.g. minX 0, maxX 160 and 16 parts give a cell length of
			// 10, so a center x of 35 falls in cell 3; a center on the maximum goes in the last cell.
			Double xNum = Math.floor((xDouble - minX) / xPartLength);
			Double yNum = Math.floor((yDouble - minY) / yPartLength);
			// Keys are "column_row"; the clamp keeps a center on the maximum in the last cell.
			String key = "" + Math.min(xNum.intValue(), xPartSize - 1) + "_" + Math.min(yNum.intValue(), yPartSize - 1);
			List<String> list = map.get(key);
			if(list == null) {
				list = new ArrayList<>();
				map.put(key,list);
			}
			list.add(gmlId);
		}
		List<String> res = new ArrayList<>();
		// 按蛇形顺序遍历网格
		for (int i = 0; i < yPartSize; i++) {
			for (int j = 0; j < xPartSize; j++) {
				int temp = j;
				if(i % 2 == 0) {
					temp = xPartSize - 1 - j;
				}
				String key = "" + temp + "_" + i;
				List<String> values = map.get(key);
				if(values != null) {					
					res.addAll(values);	
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns [centerX, centerY], the midpoint of each axis.
	 */
	private List<Double> getCenterFromBox(Double minX, Double minY, Double maxX, Double maxY){
		List<Double> res = new ArrayList<>();
		res.add((minX + maxX) / 2);
		res.add((minY + maxY) / 2);
		return res;
	}
	
}
