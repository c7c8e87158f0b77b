/*
 * Pairs an integer id with its TextureData, which is held in the field param, and hands the string
 * form over to it.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;

public class Texture implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private TextureData param;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public TextureData getParam() {
		return param;
	}

	public void setParam(TextureData param) {
		this.param = param;
	}
	
	/**
	 * Throws NullPointerException if param is unset.
	 */
	public String getString() {
		return param.getString();
	}
	
	
}
