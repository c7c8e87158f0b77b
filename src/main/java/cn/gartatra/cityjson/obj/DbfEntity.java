package cn.gartatra.cityjson.obj;

/**
 * A .dbf column: its name and its type label ("double", "long", "boolean", "date", "integer" or
 * "string").
 */
public class DbfEntity {
    private String prop;
    private String type;

    public DbfEntity(String prop, String type) {
        this.prop = prop;
        this.type = type;
    }

    public String getProp() {
        return prop;
    }

    public String getType() {
        return type;
    }
}
