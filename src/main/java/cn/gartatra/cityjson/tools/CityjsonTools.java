/*
 * Converts CityJSON, given as a file or as an object plus a map of image bytes, to KMZ or to OBJ,
 * and turns an OBJ file into a CityJSON model bundled with its texture bytes. The conversions
 * themselves are delegated. The methods here choose the target, decide the OBJ output layout, and
 * shift or collect data around the calls. The shorter overloads pass null for lod and gml id.
 */
package cn.gartatra.cityjson.tools;

import cn.gartatra._3d.geometry.Image;
import cn.gartatra._3d.geometry.Material;
import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.dae.CityjsonToKMZ;
import cn.gartatra.cityjson.trianglemesh.CityJsonToTriangleMesh;
import cn.gartatra.cityjson.trianglemesh.TriangleMeshToCityJson;
import cn.gartatra.cityjson.utils.CityJSONModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.joml.Matrix4d;
import org.joml.Vector3d;

public class CityjsonTools {
	/**
	 * Targets accepted by the fromCityJSON methods.
	 */
	public static enum FileFormatType{KMZ, OBJ};

	/**
	 * cityjson 转换
	 * @param cityjsonFile
	 * @param outFile
	 * @param formatType
	 * @param lod
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void fromCityJSON(File cityjsonFile, File outFile, FileFormatType formatType, Number lod, String gmlId) throws FileNotFoundException, IOException {
		switch (formatType) {
		case KMZ:
			CityjsonToKMZ.cityjsonFileToKMZ(cityjsonFile.getAbsolutePath(), outFile.getAbsolutePath(), gmlId, lod);
			break;
		case OBJ:
			Map<String, TriangleMesh> map = CityJsonToTriangleMesh.cityJsonFileToTriangleMesh(cityjsonFile, gmlId, lod);

			// A name ending exactly in ".obj" means one OBJ holding all meshes, e.g. out/house.obj
			// is written with base name house in folder out. Any other name, including one ending
			// in ".OBJ", is treated as a folder that gets one OBJ per mesh, named by its map key.
			if(outFile.getName().endsWith(".obj")) {
				ObjUtils.changeTriangleMeshsToObjFile(map, outFile.getParent(), outFile.getName().replace(".obj", ""));
			}else {
				for(Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
					// Each mesh is wrapped in its own single-entry map, so the writer emits it as
					// a separate file.
					Map<String,  TriangleMesh> temp = new HashMap<>();
					String key = entry.getKey();
					TriangleMesh value = entry.getValue();
					temp.put(key, value);
					ObjUtils.changeTriangleMeshsToObjFile(temp, outFile.getAbsolutePath(), key);
				}
			}
		default:
			break;
		}
	}

	/**
	 * cityjson 转换
	 * @param cityjsonFile
	 * @param outFile
	 * @param formatType
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void fromCityJSON(File cityjsonFile, File outFile, FileFormatType formatType) throws FileNotFoundException, IOException {
		// lod and gmlId go through as null; what null selects is decided by the converters.
		CityjsonTools.fromCityJSON(cityjsonFile, outFile, formatType, null, null);
	}

	/**
	 * cityjson 转换
	 * @param cityJSON cityJSON对象
	 * @param imageBytes image -> byte[] 集合
	 * @param outFile
	 * @param lod
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void fromCityJSON(CityJSON cityJSON, Map<String, byte[]> imageBytes, File outFile, Number lod, String gmlId, FileFormatType formatType) throws FileNotFoundException, IOException {
		switch (formatType) {
		case KMZ:
			CityjsonToKMZ.cityjsonToKMZ(cityJSON, imageBytes, outFile.getAbsolutePath(), gmlId, lod);
			break;
		case OBJ:
			// Same layout rule as the file-based overload; here image data is handed to the
			// converter as imageBytes.
			Map<String, TriangleMesh> map = CityJsonToTriangleMesh.cityJsonToTriangleMesh(cityJSON, imageBytes, gmlId, lod);

			if(outFile.getName().endsWith(".obj")) {
				ObjUtils.changeTriangleMeshsToObjFile(map, outFile.getParent(), outFile.getName().replace(".obj", ""));
			}else {
				for(Map.Entry<String, TriangleMesh> entry : map.entrySet()) {
					Map<String,  TriangleMesh> temp = new HashMap<>();
					String key = entry.getKey();
					TriangleMesh value = entry.getValue();
					temp.put(key, value);
					ObjUtils.changeTriangleMeshsToObjFile(temp, outFile.getAbsolutePath(), key);
				}
			}
		default:
			break;
		}
	}

	/**
	 * cityjson 转换
	 * @param cityJSON cityJSON对象
	 * @param imageBytes image -> byte[] 集合
	 * @param outFile
	 * @param formatType
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void fromCityJSON(CityJSON cityJSON, Map<String, byte[]> imageBytes, File outFile, FileFormatType formatType) throws FileNotFoundException, IOException {
		CityjsonTools.fromCityJSON(cityJSON, imageBytes, outFile, null, null, formatType);
	}
	
	/**
	 * obj 转换为 cityjson
	 * @param objFile
	 * @param lod
	 * @param cityobjectType
	 * @param point
	 * @param srId
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static CityJSONModel objToCityJSON(File objFile, Number lod, String cityobjectType, Point3d point, int srId, List<String> groupNames) throws FileNotFoundException, IOException {
		Map<String, TriangleMesh> map = ObjUtils.readTriFromObjFile(objFile, groupNames);
		// With a null point the meshes keep their OBJ coordinates. Otherwise a pure translation is
		// applied, e.g. point (100, 200, 5) moves vertex (1, 2, 3) to (101, 202, 8).
		if(point != null) {
			Matrix4d matrix4d = new Matrix4d();
			matrix4d.translate(new Vector3d(point.x, point.y, point.z));

			for (TriangleMesh tm : map.values()) {
				tm.transform(matrix4d);
			}
		}
		CityJSON cityJSON = TriangleMeshToCityJson.triangleMeshToCityJson(map, cityobjectType, srId, lod);
		
		// Gathers the albedo image bytes of every material used by a mesh with per-triangle
		// material ids, keyed by image.map. Meshes without such ids and null materials add
		// nothing, and a repeated key keeps the bytes seen last.
		Map<String, byte[]> imageMap = new HashMap<>();
		for(TriangleMesh tm : map.values()) {
			if(tm.hasTriangleMaterialIds()) {
				Map<String, Material> temp = tm.getMaterials();
				for(Material mat : temp.values()) {
					if(mat == null)
						continue;
					
					Image image = mat.albedo;
					if(image != null) {
						imageMap.put(image.map, image.bytes);
					}
				}
			}
		}
		
		// The image map has the same shape as the imageBytes parameter of the object-based
		// fromCityJSON overloads.
		return new CityJSONModel(cityJSON, imageMap);
	}
	
	
	
}
