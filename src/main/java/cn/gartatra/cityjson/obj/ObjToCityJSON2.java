/*
 * Reads triangle meshes from an OBJ file, shifts them all by one caller-given offset and converts
 * them into CityJSON of a single city object type, spatial reference id and LOD. The file variant
 * copies referenced images next to the output and then serializes the result with the shared Gson
 * instance. The package-private overload can assign a given gml id when the result holds one city
 * object.
 */
package cn.gartatra.cityjson.obj;

import cn.gartatra._3d.geometry.TriangleMesh;
import cn.gartatra._3d.obj.ObjUtils;
import cn.gartatra.cityjson.trianglemesh.TriangleMeshToCityJson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.joml.Vector3d;

public class ObjToCityJSON2 {
	/**
	 * Shared by every write; the registered factory lets Gson serialize citygml4j's CityJSON model
	 * types.
	 */
	private static Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
	
	CityJSON objToCityJSON(File file, Number lod, String type, Point3d p, int srId, String gmlid) throws IOException {
		CityJSON cityJSON = objToCityJSON(file, lod, type, p, srId);
		// The id is set only when exactly one city object came out and gmlid is non-null;
		// otherwise the conversion is returned untouched.
		if(cityJSON.getCityObjects().size() == 1 && gmlid != null ) {
			AbstractCityObjectType acot =  cityJSON.getCityObjects(AbstractCityObjectType.class).get(0);
			acot.setGmlId(gmlid);
			
			// Clearing and re-adding registers the renamed object afresh in the city object
			// collection.
			cityJSON.unsetCityObjects();
			cityJSON.addCityObject(acot);
		}
		return cityJSON;
	}
	
	public static CityJSON objToCityJSON(File file, Number lod, String type, Point3d p, int srId) throws IOException {
		Map<String, TriangleMesh> map = ObjUtils.readTriFromObjFile(file);
		// All meshes are translated by the same vector built from p, so p must not be null.
		for(TriangleMesh tm : map.values()) {
			tm.translate(new Vector3d(p.x, p.y, p.z), true);
		}
		return TriangleMeshToCityJson.triangleMeshToCityJson(map, type, srId, lod);
	}
	
	public static void objToCityJSONFile(File file, Number lod, String type, Point3d p, int srId, File out) throws IOException {
		CityJSON cityJSON = objToCityJSON(file, lod, type, p, srId);
		
		/**
		 * image写入，修改后的路径随cityjson写出
		 */
		if(cityJSON.isSetAppearance())
			ObjToCityJSON.writeImageToFile(cityJSON.getAppearance(), out.getParentFile(), file.getParentFile());
		
		ObjToCityJSON2.writeToFile(cityJSON, out);
	}
	
	 /**
	  * Creates missing parent folders and deletes any existing file first; an exception while
	  * serializing or writing is printed, not rethrown.
	  */
	 static void writeToFile(CityJSON cityJSON, File out) throws IOException {
	     File parent = out.getParentFile();
	     // null for a bare file name, which needs no folder
	     if (parent != null && !parent.exists()) {
	         parent.mkdirs();
	     }
	     if (out.exists()) {
	         out.delete();
	     }
	     try (Writer writer = new OutputStreamWriter(new FileOutputStream(out), "utf-8")) {
	    	
	    	 String str = gson.toJson(cityJSON);
	    	 str = new String(str.getBytes("UTF-8"), "utf-8");
	         writer.write(str);
	     }catch (Exception e){
	         e.printStackTrace();
	     }
	     System.out.println("!");
	 }
}
