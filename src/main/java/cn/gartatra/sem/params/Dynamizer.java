/*
 * Serializable carrier of a url, a gmlId and raw bytes; the no-argument constructor leaves all
 * three null for the setters to fill.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Dynamizer implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String url;
	
	private String gmlId;
	
	/**
	 * The getter and setter share this array with the caller rather than copying it.
	 */
	private byte[] data;
	
	public Dynamizer() {
	}

	/**
	 * data holds the zipped folder that url names.
	 */
	public Dynamizer(String url, String gmlId, byte[] data) {
		this.url = url;
		this.gmlId = gmlId;
		this.data = data;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getGmlId() {
		return gmlId;
	}

	public void setGmlId(String gmlId) {
		this.gmlId = gmlId;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
