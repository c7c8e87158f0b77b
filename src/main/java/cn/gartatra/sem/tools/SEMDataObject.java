/*
 * Abstract SEM data that converts to an Entity, exposes its CityJSON and accepts added metadata.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.Entity;

import org.citygml4j.cityjson.CityJSON;
import org.citygml4j.cityjson.metadata.MetadataType;

public abstract class SEMDataObject {

    public abstract Entity toEntity();

    public abstract CityJSON getCityJSON();

    public abstract void addMetadata(MetadataType metadataType);
}
