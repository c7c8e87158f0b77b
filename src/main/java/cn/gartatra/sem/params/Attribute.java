/*
 * Serializable holder of an integer id and a list of column names.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.util.List;

public class Attribute implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	/**
	 * Stored and returned as the caller's own list, not a copy.
	 */
	private List<String> cols;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<String> getCols() {
		return cols;
	}

	public void setCols(List<String> cols) {
		this.cols = cols;
	}

}
