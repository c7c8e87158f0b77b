/*
 * Converts a parsed CityJSON model into a GeoJSON text and can write that text to a file. Each
 * city object becomes a Feature map. Its geometry is built by resolving CityJSON vertex indices
 * against the model's shared vertices list, nesting index lists into point, line and polygon
 * coordinate lists. The features are wrapped in a FeatureCollection unless there is exactly one,
 * and a crs member carries the metadata reference system. The plain maps are serialized by a Gson
 * instance that has an adapter for LngLatAlt, while a second Gson with the citygml4j adapter
 * factory reads CityJSON in main.
 */
package cn.gartatra.cityjson.geojson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.geometry.AbstractGeometryType;
import org.citygml4j.cityjson.geometry.CompositeSurfaceType;
import org.citygml4j.cityjson.geometry.GeometryTypeName;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.geojson.Crs;
import org.geojson.LngLatAlt;

public class CityJSONToGeojson {
    /**
     * Reader configured with the citygml4j adapter factory; in this class only main uses it, to
     * deserialize the input file into a CityJSON object.
     */
    private static  Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    /**
     * Writer for the nested maps and lists; positions are LngLatAlt objects, so their JSON form
     * comes from LngLatAltAdapter.
     */
    private static  Gson geoGson = new GsonBuilder().registerTypeAdapter(LngLatAlt.class, new LngLatAltAdapter()).create();
    /**
     * cityJson转geoJson
     * @param cityJSON
     * @param outFile
     */
    public static void changeCityJsonToGeoJson(CityJSON cityJSON, File outFile){
        // Builds the whole string in memory before writing; write errors are caught and printed
        // inside writeGeojsonToFile, so this method returns normally even if the file was not
        // written.
        String str = changeCityJsonToGeoJson(cityJSON);
       writeGeojsonToFile(str, outFile);
    }

    /**
     * cityJson转geoJson
     * @param cityjson
     * @return
     */
    public static String changeCityJsonToGeoJson(CityJSON cityjson){
        Collection<AbstractCityObjectType> acots = cityjson.getCityObjects();
        Iterator<AbstractCityObjectType> iterator = acots.iterator();
        List<Map<String, Object>> features = new ArrayList<>();
        while(iterator.hasNext()){
            AbstractCityObjectType acot = iterator.next();
            // Every feature gets the same global vertex list because CityJSON geometries hold
            // indices into it rather than coordinates.
            Map<String, Object> feature = changeCityObjectToFeature(acot, cityjson.getVertices());
            features.add(feature);
        }
        Map<String, Object> map = new HashMap<>();
        // The reference system value is stored under the key "name" in the crs properties.
        map.put("name", cityjson.getMetadata().getReferenceSystem());
        Crs crs = new Crs();
        crs.setProperties(map);
        Map<String, Object> res = new HashMap<>();
        // Exactly one feature yields a bare Feature object; zero features give a FeatureCollection
        // with an empty features array.
        if(features.size() == 1){
            // The feature's own members (id, geometry, properties) sit at the top level.
            res.putAll(features.get(0));
            res.put("crs", crs);
        }else{
            res.put("type", "FeatureCollection");
            res.put("features", features);
            res.put("crs", crs);
        }

        // HashMap iteration order is unspecified, so member order in the output is not fixed.
        return geoGson.toJson(res);
    }


    /**
     * cityobject转换成geojson的feature或FeatureCollection的feature
     * @param acot
     * @param vertices
     * @return
     */
    private static Map<String, Object> changeCityObjectToFeature(AbstractCityObjectType acot, List<List<Double>> vertices){
        Map<String, Object> res = new HashMap<>();
        res.put("id",acot.getGmlId());
        // One GeoJSON geometry is produced per CityJSON geometry entry, so an object with several
        // entries (for example several LODs) yields several.
        List<Map<String, Object>> featureList = changeGeometryToGeoJsonObject(acot.getGeometry(), vertices);
        res.put("properties", acot.getAttributes().getExtensionAttributes());
        res.put("type", "Feature");
        // A single geometry is used directly; otherwise, including an empty list, the geometries
        // are wrapped in a GeometryCollection.
        if(featureList.size() == 1){
            res.put("geometry", featureList.get(0));
        }else{
            Map<String, Object> temp = new HashMap<>();
            temp.put("type", "GeometryCollection");
            temp.put("geometries", featureList);
            res.put("geometry", temp);
        }
        return res;
    }

    /**
     * 辅助函数，解析几何实体
     * @param agts
     * @param vertices
     * @return
     */
    private static List<Map<String, Object>> changeGeometryToGeoJsonObject(List<AbstractGeometryType> agts, List<List<Double>> vertices){
        List<Map<String, Object>> res = new ArrayList<>();
        for(int i =0; i<agts.size(); i++){
            AbstractGeometryType agt = agts.get(i);
            res.add(changeGeometryToGeoJsonObject(agt, vertices));
        }
        return res;
    }

    /**
     * 辅助函数，对具体几何实体进行转换
     * @param agt
     * @param vertices
     * @return
     */
    private static Map<String, Object> changeGeometryToGeoJsonObject(AbstractGeometryType agt, List<List<Double>> vertices){
        GeometryTypeName gtn = agt.getType();
        String type = gtn.getValue();
        Map<String, Object> res = new HashMap<>();
        // Matching is case-insensitive on the type name. Any type other than these four returns
        // null, which is added to the caller's list as a null entry.
        switch (type.toLowerCase()){
            case "multilinestring":
                MultiLineStringType mlst = (MultiLineStringType) agt;
                res.put("type", "MultiLineString");
                res.put("coordinates",changeMultiLineStringTypeToCoordinates(mlst.getLineStrings(), vertices));
                return res;
            case "multipoint":
                MultiPointType mpt = (MultiPointType)agt;
                res.put("type", "MultiPoint");
                res.put("coordinates",changeMultiPointTypeToCoordinates(mpt.getPoints(), vertices));
                return res;
            case "multisurface":
                MultiSurfaceType mst = (MultiSurfaceType)agt;
                // MultiSurface and CompositeSurface both map to MultiPolygon. Each surface is a
                // list of rings and each ring is a list of vertex indices, e.g. surface
                // [[0,1,2,3]] gives one polygon with one ring of four positions.
                res.put("type", "MultiPolygon");
                res.put("coordinates", changePolygonTypeToCoordinates(mst.getSurfaces(), vertices));
                return res;
            case "compositesurface":
                res.put("type", "MultiPolygon");
                CompositeSurfaceType cst = (CompositeSurfaceType)agt;
                res.put("coordinates", changePolygonTypeToCoordinates(cst.getSurfaces(), vertices));
                return res;
            default:
                return null;
        }
    }

    /**
     * 辅助函数，对MultiPointType转换
     * @param indexList
     * @param vertices
     * @return
     */
    private static List<LngLatAlt> changeMultiPointTypeToCoordinates(List<Integer> indexList, List<List<Double>> vertices){
        List<LngLatAlt> res = new ArrayList<>();
        for(int i =0; i<indexList.size(); i++){
            // Each index selects a vertex, which must have at least three values. For example,
            // index 5 with vertices[5] = [10.0, 20.0, 3.5] gives LngLatAlt(10.0, 20.0, 3.5).
            List<Double> point = vertices.get(indexList.get(i));
            LngLatAlt lla = new LngLatAlt(point.get(0),point.get(1),point.get(2));
            res.add(lla);
        }
        return res;
    }

    /**
     * 辅助函数，对MultiLineStringType转换
     * @param indexList
     * @param vertices
     * @return
     */
    private static List<List<LngLatAlt>> changeMultiLineStringTypeToCoordinates(List<List<Integer>> indexList, List<List<Double>> vertices){
        List<List<LngLatAlt>> res = new ArrayList<>();
        for(int i =0; i<indexList.size(); i++){
            // Each line string is an index list, so the point conversion is reused per line,
            // adding one nesting level.
            res.add(changeMultiPointTypeToCoordinates(indexList.get(i), vertices));
        }
        return res;
    }

    /**
     * 辅助函数，对PolygonType转换
     * @param indexList
     * @param vertices
     * @return
     */
    private static List<List<List<LngLatAlt>>> changePolygonTypeToCoordinates(List<List<List<Integer>>> indexList, List<List<Double>> vertices){
        List<List<List<LngLatAlt>>> res = new ArrayList<>();
        for(int i =0; i<indexList.size(); i++){
            // Each surface is a list of rings, so the line conversion is reused per surface,
            // adding the polygon nesting level.
            res.add(changeMultiLineStringTypeToCoordinates(indexList.get(i), vertices));
        }
        return res;
    }

    /**
     * 写geojson文件
     * @param str
     * @param outFile
     */
    private static void writeGeojsonToFile(String str, File outFile){
        try {
            // try-with-resources closes the writer even when writing fails; FileOutputStream
            // replaces any existing content.
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(outFile), "utf-8")){
                str = new String(str.getBytes("UTF-8"),"utf-8");
                writer.write(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the conversion once on fixed input and output paths. The second call rebuilds the
     * GeoJSON string and discards it.
     */
    public static void main(String[] args) {
        //输入文件
        File file = new File("E:\\download\\sem-tool-1689319940433\\0082JSGX.json");
        File parent = file.getParentFile();
        // Creates the input file's parent directory if it does not exist.
        if(!parent.exists()){
            parent.mkdirs();
        }
        CityJSON cityJSON = null;
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            cityJSON = gson.fromJson(reader, CityJSON.class);
            changeCityJsonToGeoJson(cityJSON, new File("E:\\download\\sem-tool-1689319940433\\geo.json"));
            changeCityJsonToGeoJson(cityJSON);
            System.out.println("!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
