/*
 * Wraps a citygml4j CityJSON model. formEntity parses a JSON string into the model, and toEntity
 * serializes the model back into an Entity. Both go through one shared Gson set up with the
 * CityJSON type adapter factory. The metadata methods replace or strip the metadata block.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.Entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.CityJSONTypeAdapterFactory;
import org.citygml4j.cityjson.feature.AbstractCityObjectType;
import org.citygml4j.cityjson.metadata.MetadataType;

public class CityjsonSEMData extends SEMDataObject {

	private CityJSON cityjson = new CityJSON();
	
	private static Gson gson = new GsonBuilder()
    .registerTypeAdapterFactory(new CityJSONTypeAdapterFactory())
    .create();

	
	@Override
	public CityJSON getCityJSON() {
		return cityjson;
	}
	
	/**
	 * Parsing happens here, and malformed JSON makes Gson throw JsonSyntaxException.
	 */
	private CityjsonSEMData(String SEMDataString) {
		cityjson = gson.fromJson(SEMDataString, CityJSON.class);
	}
	
	public CityjsonSEMData(CityJSON cityJSON) {
		this.cityjson = cityJSON;
	}
	
	public static CityjsonSEMData formEntity(String SEMDataString) {
		
		CityjsonSEMData csd = new CityjsonSEMData(SEMDataString);
		
		return csd;
	}
	
	@Override
	public Entity toEntity() {
		Entity entity= new Entity();
		
		String string = gson.toJson(cityjson);
		
		entity.setData(string);
		
		// The get(0) below needs at least one city object in the model.
		List<AbstractCityObjectType> acots = cityjson.getCityObjects(AbstractCityObjectType.class);
		
		// the first city object's id identifies the entity
		String gmlid = acots.get(0).getGmlId();
		
		entity.setSchema(1);
		
		entity.setUuid(gmlid);
		
		return entity;
	}

	@Override
	public void addMetadata(MetadataType metadataType) {
		cityjson.setMetadata(metadataType);
	}
	
	/**
	 * Works on the CityJSON that is passed in, not on this object's own model. It returns the
	 * removed metadata's toString, or null when no metadata was set.
	 */
	public String removeMetadata(CityJSON cityJSON) {
		if (cityJSON.isSetMetadata()) {
			MetadataType metadata = cityJSON.getMetadata();
			cityJSON.setMetadata(null);
			return metadata.toString();
		} else {
			return null;
		}
	}

	

	
	
}
