/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * Reads a .dbf file through javadbf, its text decoded with the given charset.
 */
package org.geotools.data.shapefile.dbf;

import com.linuxense.javadbf.DBFReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.shapefile.files.ShpFiles;

public class DbaseFileReader {
    private final DBFReader reader;
    private final DbaseFileHeader header;

    public DbaseFileReader(ShpFiles files, boolean useMemoryMappedBuffer, Charset charset) throws IOException {
        reader = new DBFReader(new FileInputStream(files.get("dbf")), charset);
        List<com.linuxense.javadbf.DBFField> fields = new ArrayList<>();
        for (int i = 0; i < reader.getFieldCount(); i++) {
            fields.add(reader.getField(i));
        }
        header = new DbaseFileHeader(fields);
    }

    public DbaseFileHeader getHeader() {
        return header;
    }

    /** The next record, each value of its field's class; null after the last record. */
    public Object[] readEntry() {
        Object[] values = reader.nextRecord();
        if (values == null) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            Class<?> clazz = header.getFieldClass(i);
            if (values[i] instanceof Number) {
                Number n = (Number) values[i];
                if (clazz == Integer.class) {
                    values[i] = n.intValue();
                } else if (clazz == Long.class) {
                    values[i] = n.longValue();
                } else {
                    values[i] = n.doubleValue();
                }
            }
        }
        return values;
    }

    public void close() {
        reader.close();
    }
}
