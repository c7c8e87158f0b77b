/*
 * Pairs an integer id with its MaterialData and hands the string form over to that data.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Material implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private MaterialData data;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public MaterialData getData() {
		return data;
	}

	public void setData(MaterialData data) {
		this.data = data;
	}
	
	/**
	 * Requires data to be set, because a null data makes this throw NullPointerException.
	 */
	public String getString() {
		return data.getString();
	}
	
	
}
