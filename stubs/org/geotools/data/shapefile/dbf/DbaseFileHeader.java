/*
 * Stand-in for GeoTools (not served by Maven Central): only the members that
 * cn.gartatra.cityjson.obj.ShpUtils calls, written for this project.
 * The fields of a .dbf file, as read by javadbf.
 */
package org.geotools.data.shapefile.dbf;

import com.linuxense.javadbf.DBFField;

import java.util.Date;
import java.util.List;

public class DbaseFileHeader {
    private final List<DBFField> fields;

    DbaseFileHeader(List<DBFField> fields) {
        this.fields = fields;
    }

    public int getNumFields() {
        return fields.size();
    }

    public String getFieldName(int i) {
        return fields.get(i).getName();
    }

    /**
     * The Java class of the field's values: a whole number of under 10 digits is an Integer, a
     * longer one a Long, a number with decimals a Double, a date a Date, a logical a Boolean, and
     * the rest String.
     */
    public Class<?> getFieldClass(int i) {
        DBFField field = fields.get(i);
        switch (field.getType()) {
            case NUMERIC:
                if (field.getDecimalCount() == 0) {
                    return field.getLength() < 10 ? Integer.class : Long.class;
                }
                return Double.class;
            case FLOATING_POINT:
            case DOUBLE:
            case CURRENCY:
                return Double.class;
            case LONG:
            case AUTOINCREMENT:
                return Integer.class;
            case DATE:
                return Date.class;
            case LOGICAL:
                return Boolean.class;
            default:
                return String.class;
        }
    }
}
