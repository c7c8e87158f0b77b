/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * Reads the geometries of the .shp file (points, multipoints, lines and polygons, with Z where
 * the file has it; M values are skipped) into JTS geometries, and joins each to its .dbf record.
 */
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.FileDataStore;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.files.ShpFiles;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;

public class ShapefileDataStore implements FileDataStore {
    private final ShpFiles files;
    private Charset charset = StandardCharsets.ISO_8859_1;
    private final GeometryFactory factory = new GeometryFactory();

    public ShapefileDataStore(File shpFile) {
        this.files = new ShpFiles(shpFile);
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public SimpleFeatureSource getFeatureSource() throws IOException {
        // Reads the whole .shp file and any .dbf file into memory on every call and returns a
        // fixed list, whereas GeoTools reads records lazily as the returned collection is
        // iterated.
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(files.get("shp").toPath()));
        DbaseFileReader dbf = files.get("dbf").exists() ? new DbaseFileReader(files, false, charset) : null;
        List<SimpleFeature> features = new ArrayList<>();
        try {
            int position = 100;
            while (position + 8 <= shp.limit()) {
                shp.order(ByteOrder.BIG_ENDIAN);
                int length = shp.getInt(position + 4) * 2;
                shp.order(ByteOrder.LITTLE_ENDIAN);
                shp.position(position + 8);
                Geometry geometry = readGeometry(shp, position + 8 + length);
                Map<String, Object> values = new HashMap<>();
                Object[] record = dbf == null ? null : dbf.readEntry();
                if (record != null) {
                    DbaseFileHeader header = dbf.getHeader();
                    for (int i = 0; i < header.getNumFields(); i++) {
                        values.put(header.getFieldName(i), record[i]);
                    }
                }
                features.add(new SimpleFeature(geometry, values));
                position += 8 + length;
            }
        } finally {
            if (dbf != null) {
                dbf.close();
            }
        }
        return new SimpleFeatureSource(new SimpleFeatureCollection(features));
    }

    /**
     * Does nothing in this stub, because getFeatureSource closes its .dbf reader itself; GeoTools
     * releases the store's resources here.
     */
    @Override
    public void dispose() {
    }

    /** One record's content; end is the offset just past it, which tells whether Z values follow. */
    private Geometry readGeometry(ByteBuffer in, int end) {
        int type = in.getInt();
        boolean z = type == 11 || type == 13 || type == 15 || type == 18;
        switch (type) {
            case 1: case 11: case 21: {
                Coordinate c = new Coordinate(in.getDouble(), in.getDouble());
                if (z) {
                    c.setZ(in.getDouble());
                }
                return factory.createPoint(c);
            }
            case 8: case 18: case 28: {
                in.position(in.position() + 32);
                Coordinate[] points = readPoints(in, in.getInt(), z);
                return factory.createMultiPointFromCoords(points);
            }
            case 3: case 13: case 23: case 5: case 15: case 25: {
                in.position(in.position() + 32);
                int numParts = in.getInt();
                int numPoints = in.getInt();
                int[] parts = new int[numParts + 1];
                for (int i = 0; i < numParts; i++) {
                    parts[i] = in.getInt();
                }
                parts[numParts] = numPoints;
                Coordinate[] points = readPoints(in, numPoints, z);
                List<Coordinate[]> rings = new ArrayList<>();
                for (int i = 0; i < numParts; i++) {
                    rings.add(java.util.Arrays.copyOfRange(points, parts[i], parts[i + 1]));
                }
                if (type % 10 == 3) {
                    LineString[] lines = new LineString[numParts];
                    for (int i = 0; i < numParts; i++) {
                        lines[i] = factory.createLineString(rings.get(i));
                    }
                    return factory.createMultiLineString(lines);
                }
                return polygons(rings);
            }
            default:
                return null;
        }
    }

    /** x and y of each point, then for Z shapes the z range and the z values. */
    private static Coordinate[] readPoints(ByteBuffer in, int count, boolean z) {
        Coordinate[] points = new Coordinate[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Coordinate(in.getDouble(), in.getDouble());
        }
        if (z) {
            in.position(in.position() + 16);
            for (int i = 0; i < count; i++) {
                points[i].setZ(in.getDouble());
            }
        }
        return points;
    }

    /** Clockwise rings are outer rings; each counter-clockwise ring is a hole of the outer ring before it. */
    private Geometry polygons(List<Coordinate[]> rings) {
        List<Polygon> polygons = new ArrayList<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            LinearRing linearRing = factory.createLinearRing(ring);
            // A counter-clockwise ring becomes a hole of the most recent outer ring only, unlike
            // GeoTools, which gives each hole to the outer ring that contains it.
            if (shell != null && Orientation.isCCW(ring)) {
                holes.add(linearRing);
                continue;
            }
            if (shell != null) {
                polygons.add(factory.createPolygon(shell, holes.toArray(new LinearRing[0])));
            }
            shell = linearRing;
            holes = new ArrayList<>();
        }
        if (shell != null) {
            polygons.add(factory.createPolygon(shell, holes.toArray(new LinearRing[0])));
        }
        return factory.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }
}
