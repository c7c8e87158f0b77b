/*
 * Holds dataset metadata as plain fields with getters and setters. The metadata standard name and
 * version start as fixed strings that callers may replace.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.util.List;

public class MetadataData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String name;

	private String datasetTitle;

	private String datasetReferenceDate;

	private String geographicLocation;

	private String referenceSystem;
	
	private List<Double> geographicalExtent;
	// "ISO 19115 - Geographic Information - Metadata",
	private String metadataStandard = "ISO\u00a019115\u00a0-\u00a0Geographic\u00a0Information\u00a0-\u00a0Metadata";
	// "ISO 19115:2014(E)"
	private String metadataStandardVersion = "ISO 19115:2014(E)";
	// pointOfContact
	private DatasetPointOfContact datasetPointOfContact;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDatasetTitle() {
		return datasetTitle;
	}

	public void setDatasetTitle(String datasetTitle) {
		this.datasetTitle = datasetTitle;
	}

	public String getDatasetReferenceDate() {
		return datasetReferenceDate;
	}

	public void setDatasetReferenceDate(String datasetReferenceDate) {
		this.datasetReferenceDate = datasetReferenceDate;
	}

	public String getGeographicLocation() {
		return geographicLocation;
	}

	public void setGeographicLocation(String geographicLocation) {
		this.geographicLocation = geographicLocation;
	}

	public String getReferenceSystem() {
		return referenceSystem;
	}

	public void setReferenceSystem(String referenceSystem) {
		this.referenceSystem = referenceSystem;
	}

	/**
	 * Returns the stored list itself, so any change made through it also changes this object.
	 */
	public List<Double> getGeographicalExtent() {
		return geographicalExtent;
	}

	public void setGeographicalExtent(List<Double> geographicalExtent) {
		this.geographicalExtent = geographicalExtent;
	}

	public String getMetadataStandard() {
		return metadataStandard;
	}

	/**
	 * Passing null replaces the default, and nothing here restores it afterwards.
	 */
	public void setMetadataStandard(String metadataStandard) {
		this.metadataStandard = metadataStandard;
	}

	public String getMetadataStandardVersion() {
		return metadataStandardVersion;
	}

	public void setMetadataStandardVersion(String metadataStandardVersion) {
		this.metadataStandardVersion = metadataStandardVersion;
	}

	public DatasetPointOfContact getDatasetPointOfContact() {
		return datasetPointOfContact;
	}

	public void setDatasetPointOfContact(DatasetPointOfContact datasetPointOfContact) {
		this.datasetPointOfContact = datasetPointOfContact;
	}
	
	
	
}
