/*
 * Gson type adapter that writes a GeoJSON position as a three-element JSON array in longitude,
 * latitude, altitude order, or as JSON null for a null position.
 */
package cn.gartatra.cityjson.geojson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.geojson.LngLatAlt;

public class LngLatAltAdapter extends TypeAdapter<LngLatAlt> {
    @Override
    public void write(JsonWriter out, LngLatAlt value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // For example a position at longitude 116.4, latitude 39.9, altitude 0.0 is written as
            // [116.4,39.9,0.0].
            out.beginArray();
            out.value(value.getLongitude());
            out.value(value.getLatitude());
            out.value(value.getAltitude());
            out.endArray();
        }
    }

    @Override
    public LngLatAlt read(JsonReader in) throws IOException {
        return null;
    }
}
