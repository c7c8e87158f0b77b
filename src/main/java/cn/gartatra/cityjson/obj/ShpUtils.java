/*
 * Reads the features of a shapefile into ShpInfo records, each holding the first vertex of the
 * feature's geometry and a map of its attribute values. readDbf runs first to learn each DBF
 * column's name and type label. setShpInfo then looks up each of those columns on every feature
 * and converts the value according to that label. Without a DBF file no attributes are collected,
 * and every record carries an empty map.
 */
package cn.gartatra.cityjson.obj;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geotools.data.FileDataStore;
import org.geotools.data.FileDataStoreFinder;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.dbf.DbaseFileHeader;
import org.geotools.data.shapefile.dbf.DbaseFileReader;
import org.geotools.data.shapefile.files.ShpFiles;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.data.simple.SimpleFeatureSource;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.postgis.PGgeometry;
import org.postgis.Point;

public class ShpUtils {
	/**
	 * Returns one ShpInfo per feature in iteration order; the charset is applied to the store
	 * before features are read, so text attributes decode with it.
	 */
	public static List<ShpInfo> readShp(File shpFile, File dbfFile, Charset charset) throws IOException, SQLException{
    	List<DbfEntity> dbfEntities = readDbf(dbfFile, charset);
    	
    	List<ShpInfo> res = new ArrayList<ShpInfo>();
        FileDataStore dataStore = null;
        SimpleFeatureIterator features = null;
        
        try {
        	dataStore = FileDataStoreFinder.getDataStore(shpFile);
        	((ShapefileDataStore)dataStore).setCharset(charset);
            SimpleFeatureSource featureSource = dataStore.getFeatureSource();
            SimpleFeatureCollection featureCollection = featureSource.getFeatures();
            
            features = featureCollection.features();
            
            while (features.hasNext()) {
                SimpleFeature feature = features.next();

                ShpInfo shp = setShpInfo(feature, dbfEntities);
                
                res.add(shp);
                
            }
            
            return res;
        } catch (Exception e) {
        	// Errors propagate unchanged; on both paths the finally clause closes the iterator and
        	// disposes the data store.
        	throw e;
        } finally {
        	if(features != null)
            features.close();
        	
            if(dataStore != null)
            dataStore.dispose();
        }
	}
	
	private static ShpInfo setShpInfo(SimpleFeature feature, List<DbfEntity> dbfEntities) throws SQLException {
		// The default geometry's text form is parsed by PostGIS, which declares SQLException when
		// it cannot parse it. Only the first point of the geometry is kept, so for a polygon the
		// position is its first vertex.
		PGgeometry pg = new PGgeometry(feature.getDefaultGeometry().toString());
        Point p = pg.getGeometry().getFirstPoint();
        
        Map<String, Object> extraField = new HashMap<String, Object>();
        
        for(DbfEntity dbf : dbfEntities) {
        	// Columns are matched to feature properties by name; a column missing on the feature
        	// or holding null is left out of the map.
        	Property prop = feature.getProperty(dbf.getProp());
        	
        	if(prop != null && prop.getValue() != null) {
	        	String type = dbf.getType();
	        	// Only the labels double, integer and date get special handling. Long and boolean
	        	// columns, like string ones, are stored as the value's toString, e.g. a long 42
	        	// becomes the string "42".
	        	if(type.toLowerCase().equals("double")) {
	        		Double d = Double.valueOf(prop.getValue().toString());
		        	extraField.put(dbf.getProp(), d);
	        	} else if(dbf.getType().equals("integer")) {
	        		Integer i = Integer.valueOf(prop.getValue().toString());
	        		extraField.put(dbf.getProp(), i);
	        	} else if(dbf.getType().equals("date")) {
	        		// Date columns are stored as text in the pattern below; the property value
	        		// must be a java.util.Date for the cast to succeed.
	        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        		Date date = (Date) prop.getValue();
	        		String dateStr = sdf.format(date);
	        		extraField.put(dbf.getProp(), dateStr);
	        	} else {
		        	extraField.put(dbf.getProp(), prop.getValue().toString());
	        	}
        	}
        }
        //给ShpInfo赋值
        return new ShpInfo(p.getX(), p.getY(), p.getZ(), extraField);
        
	}
	
    /**
     * Maps each DBF column to a lowercase type label. Returns no columns when the file is null or
     * absent. On an IOException the error is printed and the columns gathered so far are returned,
     * possibly none.
     */
    private static List<DbfEntity> readDbf(File dbfFile, Charset charset) throws IOException {
    	if(dbfFile == null || !dbfFile.exists())
    		return new ArrayList<DbfEntity>();
    	
    	List<DbfEntity> res = new ArrayList<DbfEntity>();
        DbaseFileReader reader = null;
        try {
            reader = new DbaseFileReader(new ShpFiles(dbfFile), false, charset);
            DbaseFileHeader header = reader.getHeader();

            // Labels depend on the exact field class, so subclasses are not matched; any class not
            // listed, such as String, becomes string.
            int columnNum = header.getNumFields();
            for (int i = 0; i < columnNum; i++) {
                Class clazz = header.getFieldClass(i);
                String field = header.getFieldName(i);
                
                if (clazz == Double.class) {
                	res.add(new DbfEntity(field,"double"));
                } else if (clazz == Long.class) {
                	res.add(new DbfEntity(field,"long"));
                } else if (clazz == Boolean.class) {
                	res.add(new DbfEntity(field,"boolean"));
                } else if(clazz == Date.class) {
                	res.add(new DbfEntity(field,"date"));
				}  else if(clazz == Integer.class) {
					res.add(new DbfEntity(field,"integer"));
				} else {
                	res.add(new DbfEntity(field,"string"));
                }
            }
            return res;
        } catch (IOException e) {
           e.printStackTrace();
        } finally {
        	if(reader != null)
            reader.close();
        }
		// Reached only after an IOException was caught and printed.
		return res;
	}

    
}
