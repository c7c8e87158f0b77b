/*
 * Converts GeoJSON text holding a Feature or a FeatureCollection into a citygml4j CityJSON model.
 * Jackson parses the text, and each feature becomes one city object whose type comes from the
 * caller's type name. Its properties are split into standard CityJSON attributes and extension
 * attributes, and its geometry becomes a multi-point, multi-line-string or multi-surface. Each
 * conversion creates one vertex list and one coordinate-to-index map and passes both down every
 * call, so geometries refer to vertices only by index and identical coordinates share one entry.
 * The EPSG code from the CRS name is written to the metadata.
 */
package cn.gartatra.cityjson.geojson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.citygml4j.cityjson.CityJSON;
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
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.MultiSurfaceType;
import org.citygml4j.cityjson.metadata.MetadataType;
import org.geojson.Crs;
import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.GeoJsonObject;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.MultiLineString;
import org.geojson.MultiPoint;
import org.geojson.MultiPolygon;
import org.geojson.Point;
import org.geojson.Polygon;

public class GeojsonToCityJSON {

    /**
     * Applies the same type name and lod to every city object and geometry it builds. Returns null
     * after printing the stack trace when Jackson cannot map or parse the text.
     */
    public static CityJSON GeojsonToCityJson(String geojsonStr, String cityObjectType, Number lod) {


        try {
            GeoJsonObject geoJsonObject = new ObjectMapper().readValue(geojsonStr, GeoJsonObject.class);
            // Shared by all features of this call: vertices holds [lon, lat, alt] triples in
            // insertion order, and map gives each coordinate key its index in that list.
            List<List<Double>> vertices = new ArrayList<>();
            Map<String, Integer> map = new HashMap<>();

            CityJSON cityJSON = new CityJSON();
            //解析坐标系
            Crs crs = geoJsonObject.getCrs();
            // Reads the "name" member of the CRS properties only when both the CRS and its
            // properties exist, so GeoJSON without a crs member keeps the 4326 default.
            Object srs = crs != null && crs.getProperties() != null ? crs.getProperties().get("name") : null;
            Integer epsgCode = 4326;//默认4326
            if (srs != null) {
                String srString = (String) srs;
                // Takes the code after "::", for example "urn:ogc:def:crs:EPSG::3857" splits into
                // two parts and gives 3857. A name without "::" keeps 4326, and a non-numeric
                // second part makes Integer.valueOf throw NumberFormatException, which neither
                // catch clause handles.
                String[] strings = srString.split("::");
                if (strings.length > 1) {
                    epsgCode = Integer.valueOf(strings[1]);
                }
            }


            // Any other top-level GeoJSON object, such as a bare geometry, adds no city objects,
            // but metadata and an empty vertex list are still set.
            if (geoJsonObject instanceof Feature) {
                Feature feature = (Feature) geoJsonObject;
                cityJSON.addCityObject(transformFeatureToAbstractCityObject(feature, cityObjectType, vertices, map, lod));


            } else if (geoJsonObject instanceof FeatureCollection) {
                cityJSON.setCityObjects(transformFeatureCollectionToAbstractCityObject((FeatureCollection) geoJsonObject, cityObjectType, vertices, map, lod));
            }
            MetadataType mt = new MetadataType();

            mt.setReferenceSystem(epsgCode);
            cityJSON.setMetadata(mt);
            // Set only after all city objects are built, because building their geometries is what
            // fills this list.
            cityJSON.setVertices(vertices);
            return cityJSON;
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static List<AbstractCityObjectType> transformFeatureCollectionToAbstractCityObject(FeatureCollection featureCollection, String type, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<AbstractCityObjectType> res = new ArrayList<>();
        // Passes the same vertices and map for every feature, so a coordinate used by two features
        // gets one index.
        for (Feature feature : featureCollection) {
            res.add(transformFeatureToAbstractCityObject(feature, type, vertices, map, lod));
        }
        return res;
    }

    private static AbstractCityObjectType transformFeatureToAbstractCityObject(Feature feature, String type, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        String id = feature.getId();
        // A feature without an id gets a random UUID as its identifier.
        AbstractCityObjectType abstractCityObjectType = createAbstractCityObjectType(type, id);

        //解析Properties，存到Attributes
        Attributes attributes = abstractCityObjectType.newAttributes();
        // Attributes must be created through the city object so they belong to it before they are
        // filled.
        setCityjsonAttr(attributes, feature.getProperties());

        //解析几何
        GeoJsonObject geoJsonObject = feature.getGeometry();
        abstractCityObjectType.addGeometry(transformGeoJsonObjectToAbstractGeometry(geoJsonObject, vertices, map, lod));
        return abstractCityObjectType;
    }

    /**
     * Removes each recognised key from the given properties map once it is used, so the final loop
     * copies only the remaining keys into extension attributes.
     */
    private static void setCityjsonAttr(Attributes attr, Map<String, Object> map) {
        // Null or empty-string values are skipped and keep their key, so they end up as extension
        // attributes.
        Object clazz = map.get("class");
        if (clazz != null && !clazz.equals("")) {
            attr.setClazz((String) clazz);
            map.remove("class");
        }
        Object creationDateStr = map.get("creationDate");
        if (creationDateStr != null && !creationDateStr.equals("")) {
            // A date string matching neither supported pattern yields null, which is still set and
            // its key removed.
            LocalDate creationDate = getZonedDateTimeFromStr((String) creationDateStr);
            attr.setCreationDate(creationDate);
            map.remove("creationDate");
        }
        Object description = map.get("description");
        if (description != null && !description.equals("")) {
            attr.setDescription((String) description);
            map.remove("description");
        }
        Object function = map.get("function");
        if (function != null && !function.equals("")) {
            attr.setFunction((String) function);
            map.remove("function");
        }
        Object name = map.get("name");
        if (name != null && !name.equals("")) {
            attr.setName((String) name);
            map.remove("name");
        }
        Object terminationDateStr = map.get("terminationDate");
        if (terminationDateStr != null && !terminationDateStr.equals("")) {
            LocalDate terminationDate = getZonedDateTimeFromStr((String) terminationDateStr);
            attr.setTerminationDate(terminationDate);
            map.remove("terminationDate");
        }
        Object usage = map.get("usage");
        if (usage != null && !usage.equals("")) {
            attr.setUsage((String) usage);
            map.remove("usage");
        }
        // Adds to any extension attributes already present instead of replacing them.
        Map<String, Object> extMap = attr.getExtensionAttributes();
        if (extMap == null) {
            extMap = new HashMap<>();
        }
        for (String key : map.keySet()) {
            Object value = map.get(key);
            extMap.put(key, value);
        }
        attr.setExtensionAttributes(extMap);
    }

    //依次尝试 "yyyy-MM-dd HH:mm:ss" 和 "yyyy/MM/dd HH:mm:ss"，都失败返回null
    private static LocalDate getZonedDateTimeFromStr(String str) {
        // For example "2023-07-14 09:30:00" parses here, while "2023/07/14 09:30:00" fails and is
        // retried below. A date-only string such as "2023-07-14" fails both patterns.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date creationDate = null;
        try {
            creationDate = sdf.parse(str);
            // Parsing and converting both use the system default zone, so the calendar day from
            // the string is kept, e.g. the example above gives 2023-07-14.
            ZonedDateTime zonedDateTime = creationDate.toInstant().atZone(ZoneId.systemDefault());
            return zonedDateTime.toLocalDate();
        } catch (ParseException e) {


            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                creationDate = sdf1.parse(str);
                ZonedDateTime zonedDateTime = creationDate.toInstant().atZone(ZoneId.systemDefault());
                return zonedDateTime.toLocalDate();
            } catch (ParseException ex) {
                return null;
            }
        }
    }


    /**
     * Returns null for any geometry not listed here, such as a GeometryCollection, or for a
     * feature without geometry.
     */
    private static AbstractGeometryType transformGeoJsonObjectToAbstractGeometry(GeoJsonObject geoJsonObject, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        if (geoJsonObject instanceof Point) {
            return transformPointToMultiPoint((Point) geoJsonObject, vertices, map, lod);
        } else if (geoJsonObject instanceof LineString) {
            // Checked before MultiPoint, which LineString extends in geojson-jackson.
            return transformLineStringToMultiLineString((LineString) geoJsonObject, vertices, map, lod);
        } else if (geoJsonObject instanceof MultiPoint) {
            return transformPointsToMultiPoint((MultiPoint) geoJsonObject, vertices, map, lod);
        } else if (geoJsonObject instanceof MultiLineString) {
            return transformMultiLineStringToMultiLineString((MultiLineString) geoJsonObject, vertices, map, lod);
        } else if (geoJsonObject instanceof Polygon) {
            return transformPolygonToMultiSurfaceType((Polygon) geoJsonObject, vertices, map, lod);
        } else if (geoJsonObject instanceof MultiPolygon) {
            return transformMultiPolygonToMultiSurfaceType((MultiPolygon) geoJsonObject, vertices, map, lod);
        }
        return null;
    }

    //MultiPointType
    private static MultiPointType transformPointToMultiPoint(Point point, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        LngLatAlt lla = point.getCoordinates();
        MultiPointType mpt = new MultiPointType();
        mpt.setLod(lod);
        // A Point becomes a multi-point with exactly one vertex index.
        Integer index = transformLngLatAltToInteger(lla, vertices, map);
        mpt.addPoint(index);
        return mpt;
    }

    private static MultiPointType transformPointsToMultiPoint(MultiPoint multiPoint, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<LngLatAlt> llas = multiPoint.getCoordinates();
        MultiPointType mpt = new MultiPointType();
        mpt.setLod(lod);
        List<Integer> points = transformLngLatAltsToIntegerList(llas, vertices, map);
        mpt.setPoints(points);
        return mpt;
    }

    //MultiLineStringType
    private static MultiLineStringType transformLineStringToMultiLineString(LineString lineString, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<LngLatAlt> llas = lineString.getCoordinates();
        MultiLineStringType mlst = new MultiLineStringType();
        mlst.setLod(lod);
        List<Integer> points = transformLngLatAltsToIntegerList(llas, vertices, map);
        mlst.addLineString(points);
        return mlst;
    }

    private static MultiLineStringType transformMultiLineStringToMultiLineString(MultiLineString multilineString, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<List<LngLatAlt>> llas = multilineString.getCoordinates();
        MultiLineStringType mlst = new MultiLineStringType();
        mlst.setLod(lod);
        List<List<Integer>> lineStrings = transformLngLatAltsListToIntegerLists(llas, vertices, map);
        mlst.setLineStrings(lineStrings);
        return mlst;
    }

    //MultiSurfaceType
    private static MultiSurfaceType transformPolygonToMultiSurfaceType(Polygon polygon, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<List<LngLatAlt>> llas = polygon.getCoordinates();
        MultiSurfaceType mst = new MultiSurfaceType();
        mst.setLod(lod);
        List<List<Integer>> surface = transformLngLatAltsListToIntegerLists(llas, vertices, map);
        // A closed ring A, B, C, A on fresh vertices becomes [0, 1, 2, 0], because the closing
        // coordinate reuses the index of the first.
        mst.addSurface(surface);
        return mst;
    }

    private static MultiSurfaceType transformMultiPolygonToMultiSurfaceType(MultiPolygon multiPolygon, List<List<Double>> vertices, Map<String, Integer> map, Number lod) {
        List<List<List<LngLatAlt>>> llas = multiPolygon.getCoordinates();
        MultiSurfaceType mst = new MultiSurfaceType();
        mst.setLod(lod);

        // Each polygon of the MultiPolygon becomes one surface, with each of its rings becoming a
        // list of vertex indices.
        List<List<List<Integer>>> multiSurface = transformMultiPolygonLngLatAltsListToIntegerLists(llas, vertices, map);
        mst.setSurfaces(multiSurface);
        return mst;
    }

    //辅助函数
    //三层列表转Integer
    private static List<List<List<Integer>>> transformMultiPolygonLngLatAltsListToIntegerLists(List<List<List<LngLatAlt>>> llasList, List<List<Double>> vertices, Map<String, Integer> map) {
        List<List<List<Integer>>> res = new ArrayList<>();
        for (int i = 0; i < llasList.size(); i++) {
            List<List<LngLatAlt>> llas = llasList.get(i);
            res.add(transformLngLatAltsListToIntegerLists(llas, vertices, map));
        }
        return res;
    }

    /**
     * Keeps the outer and inner list order, so ring and line order survive the conversion.
     */
    private static List<List<Integer>> transformLngLatAltsListToIntegerLists(List<List<LngLatAlt>> llasList, List<List<Double>> vertices, Map<String, Integer> map) {
        List<List<Integer>> res = new ArrayList<>();
        for (int i = 0; i < llasList.size(); i++) {
            List<LngLatAlt> llas = llasList.get(i);
            res.add(transformLngLatAltsToIntegerList(llas, vertices, map));
        }
        return res;
    }


    /**
     * Returns one vertex index per position, in the same order, repeating an index when a
     * coordinate repeats.
     */
    private static List<Integer> transformLngLatAltsToIntegerList(List<LngLatAlt> llas, List<List<Double>> vertices, Map<String, Integer> map) {
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < llas.size(); i++) {
            LngLatAlt lla = llas.get(i);
            res.add(transformLngLatAltToInteger(lla, vertices, map));
        }
        return res;
    }

    //返回坐标在vertices中的下标，相同坐标只存一次
    private static Integer transformLngLatAltToInteger(LngLatAlt lla, List<List<Double>> vertices, Map<String, Integer> map) {

        // Boxed values are used because the key is built by string concatenation below.
        Double lat = lla.getLatitude();
        Double lon = lla.getLongitude();
        Double alt = lla.getAltitude();

        // A NaN altitude is stored as 0.0, so a 2D position and the same position at altitude 0
        // share one vertex.
        if (alt.isNaN()) {
            alt = 0.0;
        }

        Integer index = 0;
        // The key lists latitude first, but the stored vertex is [lon, lat, alt]. Matching is by
        // exact text of the doubles, so 39.9 and 39.90000001 become separate vertices.
        String key = lat + "," + lon + "," + alt;
        Integer value = map.get(key);
        if (value == null) {
            //没找到，新建
            index = vertices.size();
            List<Double> pos = new ArrayList<>();
            pos.add(lon);
            pos.add(lat);
            pos.add(alt);
            vertices.add(pos);
            map.put(key, index);
        } else {
            //找到了，使用LngLatAlt对应的Index
            index = value;
        }
        return index;
    }

    //根据类型名创建城市对象，未知类型默认为CityFurniture
    private static AbstractCityObjectType createAbstractCityObjectType(String type, String gmlId) {
        // The UUID is also used when a feature has no id, because the caller passes the feature id
        // straight through.
        if (gmlId == null) {
            gmlId = UUID.randomUUID().toString();
        }
        if (type == null) {
            return new CityFurnitureType(gmlId);
        }
        // Matching is case-insensitive, so "Building", "BUILDING" and "building" all give a
        // BuildingType.
        switch (type.toLowerCase()) {
            case "buildingpart":
                return new BuildingPartType(gmlId);
            case "building":
                return new BuildingType(gmlId);
            case "cityfurniture":
                return new CityFurnitureType(gmlId);
            case "bridge":
                return new BridgeType(gmlId);
            case "buildingroom":
                return new BuildingRoomType(gmlId);
            case "waterbody":
                return new WaterBodyType(gmlId);
            case "landuse":
                return new LandUseType(gmlId);
            case "railway":
                return new RailwayType(gmlId);
            case "road":
                return new RoadType(gmlId);
            case "solitaryvegetationobject":
                return new SolitaryVegetationObjectType(gmlId);
            case "tinrelief":
                return new TINReliefType(gmlId);
            case "transportsquare":
                return new TransportSquareType(gmlId);
            case "tunnel":
                return new TunnelType(gmlId);
            case "cityobjectgroup":
                return new CityObjectGroupType(gmlId);
            case "buildinginstallation":
                return new BuildingInstallationType(gmlId);
            case "genericcityobject":
                return new GenericCityObjectType(gmlId);
            default:
                return new CityFurnitureType(gmlId);
        }
    }

    /**
     * Manual run: reads a GeoJSON file with Gson, turns it back into a JSON string and converts it
     * as buildings at lod 1.0, printing "!" when the conversion returns.
     */
    public static void main(String[] args) {
        File file1 = new File("E:\\download\\sem-tool-1689319940433\\geo.json");
        Gson gson = new Gson();// 定义Gson对象
        try {
            JsonParser parser1 = new JsonParser();  //创建json解析器
            JsonElement jsonElement1 = parser1.parse(new FileReader(file1));  //创建jsonElement
            String str = gson.toJson(jsonElement1);// JSON格式转字符串
            GeojsonToCityJSON g = new GeojsonToCityJSON();
            g.GeojsonToCityJson(str, "building", 1.0);
            System.out.println("!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
