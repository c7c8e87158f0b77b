/*
 * Reads, writes, merges and splits CityJSON documents using one Gson instance that carries the
 * citygml4j CityJSON adapters. Merging and splitting both walk each city object's geometries and
 * rebuild their vertex-index arrays through a chain of helpers: changeSolid, changeShells,
 * changeSurface, changeMultiLineString, then changePoints, each level keeping the nesting shape it
 * was given. Only changePoints touches coordinates. It looks up each index in a source vertex list
 * and appends that coordinate to a target list, unless an identical coordinate is already recorded
 * in the shared map. The geometry objects are updated in place through their setters, so the input
 * CityJSON objects are changed as well.
 */
package cn.gartatra.sem.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
import org.citygml4j.cityjson.geometry.AbstractSolidCollectionType;
import org.citygml4j.cityjson.geometry.AbstractSurfaceCollectionType;
import org.citygml4j.cityjson.geometry.GeometryInstanceType;
import org.citygml4j.cityjson.geometry.MultiLineStringType;
import org.citygml4j.cityjson.geometry.MultiPointType;
import org.citygml4j.cityjson.geometry.SolidType;

public class SEMCityjsonUtils {

    private static Gson gson;

    static {
        // Built once when the class loads. The CityJSON adapter factory lets toJson and fromJson
        // handle the citygml4j CityJSON types, and both readCityjson and writeToFile use this
        // instance.
        gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();
    }

    /**
     * @description: merges several CityJSON objects into one, rewriting vertex indices into a shared vertex list
     **/
    static CityJSON combineCityjsons(List<CityJSON> cityJSONs) {
        // Only city objects and the vertex list are put into res; the inputs' other top-level
        // members are not carried over.
        CityJSON res = new CityJSON();
        List<List<Double>> newVertices = res.getVertices();
        // One map serves all inputs and is keyed by coordinate text, so a vertex with the same
        // coordinates in two inputs ends up at a single index in newVertices. For example, if
        // inputs 0 and 1 both hold [1.0, 2.0, 0.0], the lookup for input 1 returns the index given
        // for input 0.
        Map<String, Integer> verticesMap = new HashMap<>();
        for (int i = 0; i < cityJSONs.size(); i++) {
            CityJSON cityJSONi = cityJSONs.get(i);
            Collection<AbstractCityObjectType> acts = cityJSONi.getCityObjects();
            Iterator<AbstractCityObjectType> iterator = acts.iterator();
            // Indices in this input's geometries refer to verticesI, so it is fetched per input,
            // before that input's geometries are rewritten.
            List<List<Double>> verticesI = cityJSONi.getVertices();
            while (iterator.hasNext()) {
                AbstractCityObjectType act = iterator.next();
                List<AbstractGeometryType> agts = act.getGeometry();
                for (int j = 0; j < agts.size(); j++) {
                    AbstractGeometryType agt = agts.get(j);

                    // Each branch replaces the geometry's index arrays with ones that point into
                    // newVertices. A geometry type that matches no branch keeps indices that still
                    // point into its own input.
                    if (agt instanceof SolidType) {
                        SolidType sType = (SolidType) agt;
                        List<List<List<List<Integer>>>> shells = sType.getShells();
                        List<List<List<List<Integer>>>> newShells = changeShells(shells, verticesI, newVertices, verticesMap);
                        sType.setShells(newShells);
                    } else if (agt instanceof AbstractSurfaceCollectionType) {
                        AbstractSurfaceCollectionType ast = (AbstractSurfaceCollectionType) agt;
                        List<List<List<Integer>>> surface = ast.getSurfaces();
                        if (verticesI == null || verticesI.isEmpty()) {
                            System.out.println("空");
                        }
                        List<List<List<Integer>>> newSurface = changeSurface(surface, verticesI, newVertices, verticesMap);
                        ast.setSurfaces(newSurface);
                    } else if (agt instanceof AbstractSolidCollectionType) {
                        AbstractSolidCollectionType ast = (AbstractSolidCollectionType) agt;
                        List<List<List<List<List<Integer>>>>> solids = ast.getSolids();
                        List<List<List<List<List<Integer>>>>> newSolids = changeSolid(solids, verticesI, newVertices, verticesMap);
                        ast.setSolids(newSolids);
                    } else if (agt instanceof MultiLineStringType) {
                        MultiLineStringType mlt = (MultiLineStringType) agt;
                        List<List<Integer>> lineString = mlt.getLineStrings();
                        List<List<Integer>> newLineString = changeMultiLineString(lineString, verticesI, newVertices, verticesMap);
                        mlt.setLineStrings(newLineString);
                    } else if (agt instanceof MultiPointType) {
                        MultiPointType mpt = (MultiPointType) agt;
                        List<Integer> points = mpt.getPoints();
                        List<Integer> newPoints = changePoints(points, verticesI, newVertices, verticesMap);
                        mpt.setPoints(newPoints);
                    } else if (agt instanceof GeometryInstanceType) {
                        GeometryInstanceType git = (GeometryInstanceType) agt;
                        Integer index = git.getReferencePoint();
                        List<Integer> point = new ArrayList<>();
                        point.add(index);
                        List<Integer> newPoints = changePoints(point, verticesI, newVertices, verticesMap);
                        git.setReferencePoint(newPoints.get(0));
                    }

                }
                // The object is added only after all its geometries are rewritten, so res never
                // holds indices that still point into verticesI.
                res.addCityObject(act);
            }
            // The same list object is written back after every input, and it keeps growing across
            // inputs.
            res.setVertices(newVertices);
        }
        return res;
    }

    /**
     * @description: splits a CityJSON into one CityJSON per city object, each with its own vertex list
     **/
    public static List<CityJSON> splitCityjson(CityJSON cityJSON) {
        Collection<AbstractCityObjectType> acts = cityJSON.getCityObjects();
        List<CityJSON> cityJSONs = new ArrayList<>();
        List<List<Double>> vertices = cityJSON.getVertices();
        // Each city object gets its own vertex list and its own map, so indices in every result
        // start at 0. A coordinate shared by two objects is stored once in each of their results.
        for (AbstractCityObjectType act : acts) {
            CityJSON temp = new CityJSON();
            List<AbstractGeometryType> agts = act.getGeometry();
            List<List<Double>> newVertices = new ArrayList<>();
            Map<String, Integer> verticesMap = new HashMap<>();
            // All geometries of one object share newVertices and verticesMap, so a vertex used by
            // two of them is stored only once.
            for (int i = 0; i < agts.size(); i++) {
                AbstractGeometryType agt = agts.get(i);
                if (agt instanceof SolidType) {
                    SolidType sType = (SolidType) agt;
                    List<List<List<List<Integer>>>> shells = sType.getShells();
                    List<List<List<List<Integer>>>> newShells = changeShells(shells, vertices, newVertices, verticesMap);
                    sType.setShells(newShells);
                    // setVertices is repeated after every geometry with the same list. An object
                    // with no geometries never reaches any of these calls.
                    temp.setVertices(newVertices);
                } else if (agt instanceof AbstractSurfaceCollectionType) {
                    AbstractSurfaceCollectionType ast = (AbstractSurfaceCollectionType) agt;
                    List<List<List<Integer>>> surface = ast.getSurfaces();
                    List<List<List<Integer>>> newSurfaces = changeSurface(surface, vertices, newVertices, verticesMap);
                    ast.setSurfaces(newSurfaces);
                    temp.setVertices(newVertices);
                } else if (agt instanceof AbstractSolidCollectionType) {
                    AbstractSolidCollectionType ast = (AbstractSolidCollectionType) agt;
                    List<List<List<List<List<Integer>>>>> solids = ast.getSolids();
                    List<List<List<List<List<Integer>>>>> newSolids = changeSolid(solids, vertices, newVertices, verticesMap);
                    ast.setSolids(newSolids);
                    temp.setVertices(newVertices);

                } else if (agt instanceof MultiLineStringType) {
                    MultiLineStringType mlt = (MultiLineStringType) agt;
                    List<List<Integer>> lineString = mlt.getLineStrings();
                    List<List<Integer>> newLineString = changeMultiLineString(lineString, vertices, newVertices, verticesMap);
                    mlt.setLineStrings(newLineString);
                    temp.setVertices(newVertices);

                } else if (agt instanceof MultiPointType) {
                    MultiPointType mpt = (MultiPointType) agt;
                    List<Integer> points = mpt.getPoints();
                    temp.setVertices(newVertices);
                    List<Integer> newPoints = changePoints(points, vertices, newVertices, verticesMap);
                    mpt.setPoints(newPoints);
                    temp.setVertices(newVertices);

                } else {
                    GeometryInstanceType git = (GeometryInstanceType) agt;
                    int index = git.getReferencePoint();
                    List<Integer> point = new ArrayList<>();
                    point.add(index);
                    List<Integer> newPoint = changePoints(point, vertices, newVertices, verticesMap);
                    git.setReferencePoint(newPoint.get(0));
                    temp.setVertices(newVertices);
                }
            }
            // The transform is copied because the vertices are carried over unchanged, so each
            // part still needs the same transform to read its coordinates.
            temp.setTransform(cityJSON.getTransform());
            temp.addCityObject(act);
            cityJSONs.add(temp);
        }
        return cityJSONs;
    }

    public static void writeCityJsonToFile(CityJSON cityJSON, String path) {
        writeToFile(cityJSON, path);
    }

    static void writeToFile(CityJSON cityJSON, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // null for a bare file name
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing file is removed before the new content is written.
        if (file.exists()) {
            file.delete();
        }

        // Any failure while opening, serializing or writing is caught and printed rather than
        // thrown. The caller then gets no exception and may be left with a missing or partial
        // file.
        try (
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");) {
            String str = gson.toJson(cityJSON);
            str = new String(str.getBytes("UTF-8"), "utf-8");
            writer.write(str);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * CharsetName must be a charset that InputStreamReader accepts, or an IOException is thrown. A
     * missing file throws FileNotFoundException, and try-with-resources closes the reader either
     * way.
     */
    public static CityJSON readCityjson(File file, String CharsetName) throws FileNotFoundException, IOException {
        File parent = file.getParentFile();
        // null for a bare file name
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (
                JsonReader reader = new JsonReader(
                        new InputStreamReader(new FileInputStream(file), CharsetName));) {
            return gson.fromJson(reader, CityJSON.class);
        }
    }

    /**
     * @description: solid collections
     **/
    static List<List<List<List<List<Integer>>>>> changeSolid(List<List<List<List<List<Integer>>>>> solid,
                                                              List<List<Double>> verticesI,
                                                              List<List<Double>> verticesAll,
                                                              Map<String, Integer> verticesMap) {
        // Each solid is a list of shells, so each one goes to changeShells; the result has one
        // entry per input solid, in the same order.
        List<List<List<List<List<Integer>>>>> newSolid = new ArrayList<>();
        for (int i = 0; i < solid.size(); i++) {
            List<List<List<List<Integer>>>> shells = changeShells(solid.get(i), verticesI, verticesAll, verticesMap);
            newSolid.add(shells);
        }
        return newSolid;
    }

    /**
     * @description: shells
     **/
    static List<List<List<List<Integer>>>> changeShells(List<List<List<List<Integer>>>> shells,
                                                         List<List<Double>> verticesI,
                                                         List<List<Double>> verticesAll,
                                                         Map<String, Integer> verticesMap) {
        // A shell is a list of surfaces, so it is handed whole to changeSurface.
        List<List<List<List<Integer>>>> newShells = new ArrayList<>();
        for (int i = 0; i < shells.size(); i++) {
            List<List<List<Integer>>> shell = shells.get(i);
            List<List<List<Integer>>> newShell = changeSurface(shell, verticesI, verticesAll, verticesMap);
            newShells.add(newShell);
        }
        return newShells;
    }

    /**
     * @description: AbstractSurface
     **/
    static List<List<List<Integer>>> changeSurface(List<List<List<Integer>>> multiSurface, List<List<Double>> verticesI,
                                                    List<List<Double>> verticesAll, Map<String, Integer> verticesMap) {
        // Each surface is a list of rings, and each ring is a list of vertex indices, so a surface
        // is mapped the same way as a multi-line-string.
        List<List<List<Integer>>> newMultiSurface = new ArrayList<>();
        for (int j = 0; j < multiSurface.size(); j++) {
            List<List<Integer>> surface = multiSurface.get(j);
            List<List<Integer>> newSurface = changeMultiLineString(surface, verticesI, verticesAll, verticesMap);
            newMultiSurface.add(newSurface);
        }
        return newMultiSurface;
    }

    /**
     * @description: MultiLineString
     **/
    static List<List<Integer>> changeMultiLineString(List<List<Integer>> multiMultiLineString,
                                                      List<List<Double>> verticesI, List<List<Double>> verticesAll,
                                                      Map<String, Integer> verticesMap) {
        // Each inner list is one ring or line string of indices; an empty inner list comes back
        // empty.
        List<List<Integer>> newMultiMultiLineString = new ArrayList<>();
        for (int k = 0; k < multiMultiLineString.size(); k++) {
            List<Integer> points = multiMultiLineString.get(k);
            List<Integer> newPoints = changePoints(points, verticesI, verticesAll, verticesMap);
            newMultiMultiLineString.add(newPoints);
        }
        return newMultiMultiLineString;
    }

    /**
     * @description: maps point indices into verticesAll, reusing vertices with the same coordinates
     **/
    static List<Integer> changePoints(List<Integer> points, List<List<Double>> verticesI, List<List<Double>> verticesAll,
                                       Map<String, Integer> verticesMap) {
        // Worked example: with verticesAll empty, verticesI = [[0,0,0],[1,0,0]] and points
        // [1,0,1], index 1 becomes 0 and index 0 becomes 1. The repeated 1 then finds "[1.0, 0.0,
        // 0.0]" in the map and becomes 0 again, so the result is [0,1,0].
        List<Integer> newPoints = new ArrayList<>();
        for (int l = 0; l < points.size(); l++) {
            Integer index = points.get(l);
            // An index outside verticesI throws IndexOutOfBoundsException.
            List<Double> point = verticesI.get(index);
            // The key is the coordinate list's toString text, so only coordinates that print
            // identically are merged; 1.0 and 1.0000001 stay separate.
            if (verticesMap.get(point.toString()) != null) {
                newPoints.add(verticesMap.get(point.toString()));
            } else {
                // The new index is the size taken before the append, so it points at the
                // coordinate about to be added. This holds only while verticesAll and verticesMap
                // change together.
                Integer newIndex = verticesAll.size();
                newPoints.add(newIndex);
                verticesMap.put(point.toString(), newIndex);
                // The source coordinate list itself is appended, so verticesAll and verticesI
                // share that list object.
                verticesAll.add(point);
            }
        }
        return newPoints;
    }

}
