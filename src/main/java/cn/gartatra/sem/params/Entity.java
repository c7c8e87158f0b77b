/*
 * Serializable record of an integer id, a data string, an integer schema and a uuid string; both
 * ints stay 0 until set.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Entity implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private String data;
	
	private int schema;
	
	private String uuid;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getSchema() {
		return schema;
	}

	public void setSchema(int schema) {
		this.schema = schema;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
