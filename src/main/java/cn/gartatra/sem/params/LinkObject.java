/*
 * Serializable record of an id, an integer type, a Blob payload, a location string and an entityId
 * integer.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.sql.Blob;

public class LinkObject implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private int type;
	
	/**
	 * java.sql.Blob does not extend Serializable, so serializing this object needs data to be null
	 * or a serializable Blob implementation.
	 */
	private Blob data;
	
	private String location;
	
	private int entityId;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Blob getData() {
		return data;
	}

	public void setData(Blob data) {
		this.data = data;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

}
