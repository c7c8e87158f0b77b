/*
 * Serializable holder of an integer id and a data string with plain getters and setters.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Templates implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private String data;
	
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

}
