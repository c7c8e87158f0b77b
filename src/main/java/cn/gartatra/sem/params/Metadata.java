/*
 * Serializable pair of a version string and a nested MetadataData object, both held by reference.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Metadata implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String version;
	
	private MetadataData metadata;
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public MetadataData getMetadata() {
		return metadata;
	}

	public void setMetadata(MetadataData metadata) {
		this.metadata = metadata;
	}

}
