/*
 * Converts the .obj files found directly inside a directory into CityJSON models with one shared
 * LOD, type, reference system and offset, then merges them into a single model. The second method
 * builds that merged model and writes its texture images and JSON next to the given output file.
 */
package cn.gartatra.cityjson.obj;

import cn.gartatra.cityjson.utils.CityJSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.citygml4j.cityjson.CityJSON;

public class ObjFiles2CityJSON {
	public static CityJSON objFilesToCityJSON( File dirFile, Number lod,String type,
            Integer srId, Double offsetX, Double offsetY, Double offsetZ) throws IOException {
		//获得输入路径下所有文件
		File[] files = dirFile.listFiles();
		List<CityJSON> cityJSONs = new ArrayList<>();
		for(int i = 0;i<files.length;i++) {
			File file = files[i];
			if(file.getName().endsWith(".obj")) {
				//分别转成cityjson
				ObjToCityJSON otc = new ObjToCityJSON();
				// A new converter is made per file and given no object id; the three offsets
				// become one Point3d passed to each conversion.
				CityJSON cityJSON = otc.objToCityJSON(file, lod, type,
			            new Point3d(offsetX, offsetY, offsetZ),srId,null);
				cityJSONs.add(cityJSON);
			} else if(file.isDirectory()) {
				File[] files2 = file.listFiles();
				for(int j = 0;j<files2.length;j++) {
					File file1 = files2[j];
					
				}
			}
		}
		//将cityjson合并
		return CityJSONUtils.combineCityJSONs(cityJSONs);
	}
	
	public static void objFilesToCityJSONFile( File dirFile, Number lod,String type,
            Integer srId, Double offsetX, Double offsetY, Double offsetZ, File out ) throws IOException {
		CityJSON cityJSON = objFilesToCityJSON(dirFile, lod, type, srId, offsetX, offsetY, offsetZ);
        // Images are written first, given the output's parent folder as target and the input
        // directory as source, then the merged JSON itself.
        if (cityJSON.isSetAppearance()) {
            ObjToCityJSON.writeImageToFile(cityJSON.getAppearance(), out.getParentFile(), dirFile);
        }
        ObjToCityJSON.writeToFile(cityJSON, out);
	}
}
