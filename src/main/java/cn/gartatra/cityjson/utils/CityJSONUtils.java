/*
 * Copies attribute values from a map keyed by city object id onto the matching objects of a
 * CityJSON model, and forwards merging and splitting of models to CombineCityjsonUtils and
 * SplitCityjsonUtils. insertAttr looks up each id, makes sure the object has an Attributes holder,
 * then hands that object's map to setCityjsonAttr. setCityjsonAttr fills the standard fields first
 * and puts every remaining entry into the extension attributes. Date strings are parsed by
 * getZonedDateTimeFromStr, which tries two patterns in turn.
 */
package cn.gartatra.cityjson.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.feature.Attributes;

public class CityJSONUtils {

    private static Gson gson = new GsonBuilder().registerTypeAdapterFactory(new CityJSONTypeAdapterFactory()).create();

    public static void insertAttr(CityJSON cityJSON, Map<String, Map<String, Object>> map) {
        for (String gmlId : map.keySet()) {
            AbstractCityObjectType cityObject = cityJSON.getCityObject(gmlId);
            // Ids with no matching city object are skipped silently, so their values are not
            // applied anywhere.
            if (cityObject == null) {
                continue;
            }

            Attributes attr = cityObject.getAttributes();
            if (attr == null) {
                attr = cityObject.newAttributes();
            }
            Map<String, Object> attrs = map.get(gmlId);
            if (attrs != null) {
                setCityjsonAttr(attr, attrs);
            }
        }
    }

    /**
     * Mutates the caller's map: each standard key it applies is removed, so only leftover keys
     * reach the extension step. A standard key holding a non-String value throws
     * ClassCastException on the cast.
     */
    private static void setCityjsonAttr(Attributes attr, Map<String, Object> map) {
        // class
        Object clazz = map.get("class");
        // A null or empty value is not applied and not removed, so an empty "class" entry ends up
        // as an extension attribute with value "".
        if (clazz != null && !clazz.equals("")) {
            attr.setClazz((String) clazz);
            map.remove("class");
        }

        // creationDate
        Object creationDateStr = map.get("creationDate");
        // If neither date pattern matches, the parser returns null, and that null is passed to
        // setCreationDate.
        if (creationDateStr != null && !creationDateStr.equals("")) {
            LocalDate creationDate = getZonedDateTimeFromStr((String) creationDateStr);
            attr.setCreationDate(creationDate);
            map.remove("creationDate");
        }

        // description
        Object description = map.get("description");
        if (description != null && !description.equals("")) {
            attr.setDescription((String) description);
            map.remove("description");
        }

        // function
        Object function = map.get("function");
        if (function != null && !function.equals("")) {
            attr.setFunction((String) function);
            map.remove("function");
        }

        // name
        Object name = map.get("name");
        if (name != null && !name.equals("")) {
            attr.setName((String) name);
            map.remove("name");
        }

        // terminationDate
        Object terminationDateStr = map.get("terminationDate");
        if (terminationDateStr != null && !terminationDateStr.equals("")) {
            LocalDate terminationDate = getZonedDateTimeFromStr((String) terminationDateStr);
            attr.setTerminationDate(terminationDate);
            map.remove("terminationDate");
        }

        // usage
        Object usage = map.get("usage");
        if (usage != null && !usage.equals("")) {
            attr.setUsage((String) usage);
            map.remove("usage");
        }

        // remaining entries become extension attributes
        Map<String, Object> extMap = attr.getExtensionAttributes();
        // New entries are merged into any existing extension map; a key already present is
        // overwritten by the new value.
        if (extMap == null) {
            extMap = new HashMap<>();
        }
        for (String key : map.keySet()) {
            Object value = map.get(key);
            extMap.put(key, value);
        }
        attr.setExtensionAttributes(extMap);

    }

    /**
     * Parses with the pattern first, converts the instant to the system default time zone and
     * keeps only the date, so "2021-03-05 14:20:00" gives 2021-03-05. A date-only string like
     * "2021-03-05" matches neither pattern and yields null.
     */
    private static LocalDate getZonedDateTimeFromStr(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date creationDate = null;
        try {
            creationDate = sdf.parse(str);
            ZonedDateTime zonedDateTime = creationDate.toInstant().atZone(ZoneId.systemDefault());
            return zonedDateTime.toLocalDate();
        } catch (ParseException e) {
            // fall back to slash-separated format
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                creationDate = sdf1.parse(str);
                ZonedDateTime zonedDateTime = creationDate.toInstant().atZone(ZoneId.systemDefault());
                return zonedDateTime.toLocalDate();
            } catch (ParseException e1) {
                return null;
            }

        }

    }

    /**
     * Overloads that delegate to CombineCityjsonUtils, one without and one with a CombineModel.
     */
    public static CityJSON combineCityJSONs(List<CityJSON> cityJSONs) {
        return CombineCityjsonUtils.combineCityJSONs(cityJSONs);
    }

    public static CityJSON combineCityJSONs(List<CityJSON> cityJSONs, CombineModel combineModel) {
        return CombineCityjsonUtils.combineCityJSONs(cityJSONs, combineModel);
    }

    /**
     * Delegates extracting or splitting by id to SplitCityjsonUtils.
     */
    public static CityJSON getCityJsonByGmlId(CityJSON cityJSON, String gmlId) {
        return SplitCityjsonUtils.getCityJSONByGmlId(cityJSON, gmlId);
    }

    public static Map<String, CityJSON> splitCityJsonByGmlId(CityJSON cityJSON) {
        return SplitCityjsonUtils.splitCityJSONByGmlId(cityJSON);
    }

}
