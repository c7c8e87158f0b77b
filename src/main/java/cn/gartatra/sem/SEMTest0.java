/*
 * Converts SEM files to CityJSON and back for manual runs. main and test1 read each CityJSON from
 * a SEM file through SEMReader and bake any geometry instance into plain real-coordinate vertices.
 * They then combine the results with CombineCityjsonUtils in batches of up to 1000 and write each
 * batch as UTF-8 JSON through the shared gson. The other methods chain these steps: test12
 * converts every .sem file in a folder, test13 builds one SEM from per-folder CityJSON and writes
 * it back out, and test2 merges a folder of CityJSON files into one.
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
import org.citygml4j.cityjson.feature.GenericCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryObjectType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.joml.Matrix4d;
import org.joml.Vector4d;

public class SEMTest0 {

	// 输出cityjson用的gson
	private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

	public static void main(String[] args) throws FileNotFoundException, IOException {
		// The first argument is the SEM input and the second is the output name, which test1 turns
		// into numbered batch files.
		String semFile = args[0];
		String cityjsonFile = args[1];
		test1(new File(semFile), new File(cityjsonFile));
	}

	public static void test13() throws FileNotFoundException, IOException {
		File file = new File("E:\\data\\dcb\\GMLID_BUI304042_506_59800702\\0062房屋_20240703100527_1");
		File[] files = file.listFiles();
		int i = 0;
		SEM sem = null;
		for (File temp : files) {
			if (temp.isDirectory()) {
				new File(temp, "1.json");
				File outFile = new File(temp, "out.json");
				// The first folder's out.json creates the SEM, which is written to disk and
				// reopened from that path, so the folders that follow are added to the reopened
				// SEM.
				if (i == 0) {
					sem = SEM.fromCityJSON(outFile.getAbsolutePath());
					sem.writeToFile("E:\\cimData\\test.sem");
					sem = new SEM("E:\\cimData\\test.sem");
					i++;
				} else {
					sem.addCityjson(outFile);
				}
			}
		}
		sem.writeToCityJSON("E:\\data\\dcb\\GMLID_BUI304042_506_59800702\\out\\out.json");
	}

	public static void test12(String inPath) throws UnsupportedEncodingException, FileNotFoundException, IOException {
		File file = new File(inPath);
		File[] files = file.listFiles();
		for (File temp : files) {
			if (temp.getName().endsWith(".sem")) {
				// For example, a.sem maps to a.json, which test1 uses only as the base name for
				// its numbered batch files.
				File outFile = new File(temp.getParentFile(), temp.getName().replace(".sem", ".json"));
				test1(temp, outFile);
				System.out.println("!");
			}
		}

	}

	public static void getAllGmlIdTest() {
		SEM sem = new SEM(
				"E:\\Users\\Administrator\\eclipse-workspace\\.metadata\\.plugins\\org.eclipse.wst.server.core\\tmp3\\wtpwebapps\\sedb\\WEB-INF\\upload\\1125083358318900\\A60B.sem");
		sem.getAllId();
	}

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

	public static void test1(File semFile, File outFile)
			throws UnsupportedEncodingException, FileNotFoundException, IOException {
		SEMReader reader = new SEMReader(semFile.getAbsolutePath());
		List<CityJSON> cityJSONs = new ArrayList<CityJSON>();
		while (reader.hasNext()) {
			CityJSON cityJSON = reader.next();

			if (cityJSON.isSetGeometryTemplates()) {
				// Only the first generic city object's first geometry is read, and it is cast to a
				// geometry instance, so a CityJSON with templates is expected to carry its
				// instance there.
				GenericCityObjectType gcot = cityJSON.getCityObjects(GenericCityObjectType.class).get(0);
				GeometryInstanceType git = (GeometryInstanceType) gcot.getGeometry().get(0);
				// The reference point in real coordinates, read before the vertex list is replaced
				List<Double> ref = CombineCityjsonUtils.realVertices(cityJSON).get(git.getReferencePoint());
				List<Double> matrixList = git.getTransformationMatrix();
				// 变换矩阵按行存储，Matrix4d构造参数按列给出
				Matrix4d matrix4d = new Matrix4d(matrixList.get(0), matrixList.get(4), matrixList.get(8),
						matrixList.get(12), matrixList.get(1), matrixList.get(5), matrixList.get(9), matrixList.get(13),
						matrixList.get(2), matrixList.get(6), matrixList.get(10), matrixList.get(14),
						matrixList.get(3), matrixList.get(7), matrixList.get(11), matrixList.get(15));

				List<List<Double>> templatesVertices = cityJSON.getGeometryTemplates().getTemplatesVertices();
				List<List<Double>> newTemplatesVertices = new ArrayList<List<Double>>();
				// Each template vertex is computed as the matrix times (x, y, z, 1) and then
				// shifted by the reference point; with an identity matrix, vertex (1, 2, 3) and
				// reference (100, 200, 10) give (101, 202, 13).
				for (int i = 0; i < templatesVertices.size(); i++) {
					List<Double> point = templatesVertices.get(i);
					Vector4d vector4d = new Vector4d(point.get(0), point.get(1), point.get(2), 1d);
					// JOML's mul stores the product back into vector4d as well as returning it,
					// and the fourth component is not used.
					Vector4d newVector4d = vector4d.mul(matrix4d);
					List<Double> newPoint = new ArrayList<Double>();
					newPoint.add(newVector4d.x + ref.get(0));
					newPoint.add(newVector4d.y + ref.get(1));
					newPoint.add(newVector4d.z + ref.get(2));
					newTemplatesVertices.add(newPoint);
				}
				// The instance matrix is reset to identity because the transform is already baked
				// into the new vertices.
				Double[] identityMatrix = new Double[] { 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0,
						0.0, 1.0 };
				git.setTransformationMatrix(Arrays.asList(identityMatrix));
				cityJSON.getGeometryTemplates().setTemplatesVertices(newTemplatesVertices);

				List<AbstractGeometryObjectType> agots = cityJSON.getGeometryTemplates().getTemplates();
				gcot.unsetGeometry();
				// The template's boundaries index the template vertices, and the object's vertex
				// list is replaced next by the transformed template vertices in the same order, so
				// those indices stay valid.
				gcot.addGeometry(agots.get(git.getTemplate()));
				cityJSON.setVertices(newTemplatesVertices);
				// The vertices are real now, so the transform is not applied again when combining.
				cityJSON.unsetTransform();
				// Removing the templates leaves only plain geometry in the output.
				cityJSON.setGeometryTemplates(null);
			}
			cityJSONs.add(cityJSON);
		}
		System.out.println(cityJSONs.size());
		List<CityJSON> batch = new ArrayList<CityJSON>();
		for (int i = 0; i < cityJSONs.size(); i++) {
			batch.add(cityJSONs.get(i));
			// A batch is flushed at 1000 objects or at the last object, so 2500 objects give
			// batches of 1000, 1000 and 500; an empty list writes no file.
			if (batch.size() == 1000 || i == cityJSONs.size() - 1) {
				CityJSON cityJSON = CombineCityjsonUtils.combineCityJSONs(batch);
				// The name uses i, the index of the batch's last object, so for 2500 objects
				// out.json becomes out999.json, out1999.json and out2499.json.
				File tempFile = new File(outFile.getParentFile(),
						outFile.getName().replace(".json", "") + i + ".json");
				// 使用FileOutputStream和OutputStreamWriter来指定字符编码
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempFile), "utf-8")) {
					String string = gson.toJson(cityJSON);
					string = new String(string.getBytes("utf-8"), "utf-8");
					writer.write(string);
					System.out.println("!!!!!!!!!!");
				}
				batch = new ArrayList<CityJSON>();
			}
		}
	}

	public static void test2(File cityjsonParentFile) throws FileNotFoundException, IOException {
		File[] files = cityjsonParentFile.listFiles();
		List<CityJSON> cityJSONs = new ArrayList<CityJSON>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Every .json file in the folder is read as UTF-8, and the combined CityJSON is
			// written as out.json in the same folder.
			if (file.getName().endsWith(".json")) {
				CityJSON cityJSON = SEMCityjsonUtils.readCityjson(file, "utf-8");
				cityJSONs.add(cityJSON);
			}
		}
		CityJSON cityJSON = CombineCityjsonUtils.combineCityJSONs(cityJSONs);
		SEMCityjsonUtils.writeCityJsonToFile(cityJSON, new File(cityjsonParentFile, "out.json").getAbsolutePath());
	}
}
