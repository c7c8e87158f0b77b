/*
 * Command-line conversion from a .sem file to CityJSON files: main reads each entity through
 * SEMReader, turns quantized vertices and a first geometry instance into plain coordinates, then
 * combines the entities in batches of up to 1000 and writes each batch to its own file. The other
 * static methods are hand-run variants: a CityJSON to .sem round trip, a per-folder loop over .sem
 * files, building one SEM from many CityJSON files, and combining a folder of CityJSON files.
 */
package cn.gartatra.sem;

import cn.gartatra.cityjson.utils.CombineCityjsonUtils;
import cn.gartatra.sem.tools.SEMCityjsonUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.GenericCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.joml.Matrix4d;
import org.joml.Vector4d;

public class SEMTest {
	/**
	 * Serializes the combined batches with the CityJSON adapters.
	 */
	private static Gson gson = new GsonBuilder()
			.registerTypeAdapterFactory(new CityJSONTypeAdapterFactory())
			.create();
	/**
	 * args[0] is the .sem input, args[1] the base name of the JSON outputs.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		
		String semFile = args[0];
		String cityjsonFile = args[1];
		test1(new File(semFile), new File(cityjsonFile));
		
	}
	
	/**
	 * The first subfolder's out.json becomes a .sem that is reopened from disk, each later
	 * out.json is appended to it, and the whole is exported; which folder comes first follows
	 * listFiles order, which is unspecified.
	 */
	public static void test13() throws FileNotFoundException, IOException {
		File file = new File("E:\\data\\dcb\\GMLID_BUI304042_506_59800702\\0062房屋_20240703100527_1");
		File[] files = file.listFiles();
		int i = 0;
		SEM sem = null;
		for (File temp : files) {
			if (temp.isDirectory()) {
				new File(temp, "1.json");
				File outFile = new File(temp, "out.json");
				if(i == 0) {
					sem = SEM.fromCityJSON(outFile.getAbsolutePath());
					sem.writeToFile("E:\\cimData\\test.sem");
					sem = new SEM("E:\\cimData\\test.sem");
					i++;
				}else {
					sem.addCityjson(outFile);
				}
			}
		}
		sem.writeToCityJSON("E:\\data\\dcb\\GMLID_BUI304042_506_59800702\\out\\out.json");
		
	}
	
	/**
	 * Converts every .sem in the folder through test1, e.g. "a.sem" gives files named
	 * "a<index>.json" beside it.
	 */
	public static void test12(String inPath) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		File file = new File(inPath);
		File[] files = file.listFiles();
		for (File temp : files) {
			if (temp.getName().endsWith(".sem")) {
				File outFile = new File(temp.getParentFile(), temp.getName().replace(".sem", ".json"));
				test1(temp, outFile);
				System.out.println("!");
			}
		}
	}
	
	public static void getAllGmlIdTest() {
		SEM sem = new SEM("E:\\Users\\Administrator\\eclipse-workspace\\.metadata\\.plugins\\org.eclipse.wst.server.core\\tmp3\\wtpwebapps\\sedb\\WEB-INF\\upload\\1125083358318900\\A60B.sem");
		sem.getAllId();
	}
	
	/**
	 * Round trip: CityJSON to .sem, then back to indexed JSON files through test1.
	 */
	public static void test() {
		SEM sem = SEM.fromCityJSON("E:\\data\\dcb\\0.json");
		sem.writeToFile("E:\\data\\dcb\\0.sem");
		File semFile = new File("E:\\data\\dcb\\0.sem");
		File outFile = new File("E:\\data\\dcb\\0out.json");
		try {
			test1(semFile, outFile);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entities are all held in memory first, then written in batches, each batch combined into one
	 * CityJSON.
	 */
	public static void test1(File semFile, File outFile)
			throws UnsupportedEncodingException, FileNotFoundException, IOException {
		SEMReader reader = new SEMReader(semFile.getAbsolutePath());
		List<CityJSON> cityJSONs = new ArrayList<>();
		while(reader.hasNext()) {
			CityJSON cityJSON = reader.next();
			// Quantized vertices become real coordinates, v * scale + translate; e.g. 1000 with
			// scale 0.001 and translate 500 gives 501.0. A missing scale or translate defaults to
			// 1 or 0.
			if(cityJSON.isSetTransform()) {
				cityJSON.setVertices(CombineCityjsonUtils.realVertices(cityJSON));
				// The vertices are real now, so the transform is not applied again when combining.
				cityJSON.unsetTransform();
			}
			// Only the first GenericCityObject and its first geometry are flattened; that geometry
			// must be a GeometryInstanceType or the cast throws.
			if(cityJSON.isSetGeometryTemplates()) {
				
				for (AbstractCityObjectType cityObject : cityJSON.getCityObjects()) {
					System.out.println(cityObject.getType());
				}
				GenericCityObjectType gcot = cityJSON.getCityObjects(GenericCityObjectType.class).get(0);
				GeometryInstanceType git = (GeometryInstanceType) gcot.getGeometry().get(0);
				
				// The reference point indexes the vertex list, which is already real here.
				int rp = git.getReferencePoint();
				List<Double> referenceVertex = cityJSON.getVertices().get(rp);
				List<Double> matrixList = git.getTransformationMatrix(); 
				// The list is read row-major while Matrix4d takes columns, so elements 0, 4, 8 and
				// 12 form its first column.
				Matrix4d matrix4d = new Matrix4d(matrixList.get(0), matrixList.get(4), matrixList.get(8),
						matrixList.get(12), matrixList.get(1), matrixList.get(5), matrixList.get(9), matrixList.get(13),
						matrixList.get(2), matrixList.get(6), matrixList.get(10), matrixList.get(14), matrixList.get(3),
						matrixList.get(7), matrixList.get(11), matrixList.get(15));
				
				List<List<Double>> templatesVertices = cityJSON.getGeometryTemplates().getTemplatesVertices();
				List<List<Double>> newTemplatesVertices = new ArrayList<>();
				for (int i = 0; i < templatesVertices.size(); i++) {
					List<Double> point = templatesVertices.get(i);
					Vector4d vector4d  = new Vector4d(point.get(0), point.get(1), point.get(2), 1.0);
					// Computes matrix times vertex and then adds the reference point, e.g. an
					// identity matrix, template vertex (1,2,3) and reference (100,200,0) give
					// (101,202,3).
					Vector4d newVector4d = vector4d.mul(matrix4d, new Vector4d());
					List<Double> newPoint = new ArrayList<>();
					Double xTemp = referenceVertex.get(0);
					Double yTemp = referenceVertex.get(1);
					Double zTemp = referenceVertex.get(2);
					newPoint.add(newVector4d.x + xTemp);
					newPoint.add(newVector4d.y + yTemp);
					newPoint.add(newVector4d.z + zTemp);
					newTemplatesVertices.add(newPoint);
				}
				
				// The placement is now part of the vertices, so the instance keeps an identity
				// matrix.
				Double[] identityMatrix = new Double[] {1.0,0.0,0.0,0.0, 0.0,1.0,0.0,0.0, 0.0,0.0,1.0,0.0, 0.0,0.0,0.0,1.0};
				git.setTransformationMatrix(Arrays.asList(identityMatrix));
				cityJSON.getGeometryTemplates().setTemplatesVertices(newTemplatesVertices);
				List<AbstractGeometryObjectType> agots = cityJSON.getGeometryTemplates().getTemplates();
				// The template geometry replaces the instance; its boundaries index template
				// vertices, which become the object's own vertex list below, so the indices stay
				// valid and the templates can be dropped.
				gcot.unsetGeometry();
				cityJSON.unsetTransform();
				gcot.addGeometry(agots.get(git.getTemplate()));
				cityJSON.setVertices(newTemplatesVertices);
				cityJSON.setGeometryTemplates(null);
				List<Double> bbox = cityJSON.calcBoundingBox();
				System.out.println(bbox);
				cityJSON.removeDuplicateVertices();
			}
			
			cityJSONs.add(cityJSON);
		}
		System.out.println(cityJSONs.size());
		List<CityJSON> batch = new ArrayList<>();
		for (int i = 0; i < cityJSONs.size(); i++) {
			
			batch.add(cityJSONs.get(i));
			// A batch is written at 1000 entities or at the last one, e.g. 2500 entities give
			// batches ending at indices 999, 1999 and 2499.
			if (batch.size() == 1000 || i == cityJSONs.size() - 1) {
				CityJSON cityJSON = CombineCityjsonUtils.combineCityJSONs(batch);
				// The index of the batch's last entity goes into the name, e.g. "out.json" and i =
				// 999 give "out999.json".
				File tempFile = new File(outFile.getParentFile(), outFile.getName().replace(".json", "") + i + ".json");
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "utf-8")) {
					// Vertices repeated across the combined entities are removed before writing.
					cityJSON.removeDuplicateVertices();
					List<Double> bbox = cityJSON.calcBoundingBox();
					System.out.println(bbox);
					String string = gson.toJson(cityJSON);
					string = new String(string.getBytes("utf-8"), "utf-8");
					writer.write(string);
					System.out.println("!!!!!!!!!!");
				}
				batch = new ArrayList<>();
			}
		}
	}
	
	/**
	 * Combines every .json in the folder into one out.json written to the same folder.
	 */
	public static void test2(File cityjsonParentFile) throws FileNotFoundException, IOException {
		File[] files = cityjsonParentFile.listFiles();
		List<CityJSON> cityJSONs = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.getName().endsWith(".json")) {
				CityJSON cityJSON = SEMCityjsonUtils.readCityjson(file,"utf-8");
				cityJSONs.add(cityJSON);
			}
		}
		CityJSON cityJSON = CombineCityjsonUtils.combineCityJSONs(cityJSONs);
		SEMCityjsonUtils.writeCityJsonToFile(cityJSON,new File(cityjsonParentFile,"out.json").getAbsolutePath());
	}

}
