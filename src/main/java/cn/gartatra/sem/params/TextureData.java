/*
 * Holds a name, a type, an image id, a wrap mode, a texture type and a border colour list. It adds
 * a field-by-field equality check and a string form built by joining the fields.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.util.List;

public class TextureData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String name;
	
	private String type;
	
	private int imageId;
	
	private String wrapMode;
	
	private String textureType;
	
	private List<Double> borderColor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWrapMode() {
		return wrapMode;
	}

	public void setWrapMode(String wrapMode) {
		this.wrapMode = wrapMode;
	}

	public String getTextureType() {
		return textureType;
	}

	public void setTextureType(String textureType) {
		this.textureType = textureType;
	}

	public List<Double> getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(List<Double> borderColor) {
		this.borderColor = borderColor;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Overloads Object.equals instead of overriding it, so collections and calls through
	 * equals(Object) do not use this method. imageId is not compared. Each field of td is
	 * dereferenced, so a null field in td throws NullPointerException, while a null field in this
	 * object only gives false.
	 */
	public boolean equals(TextureData td) {
		if(td == null) {
			return false;
		}
		if(!td.getBorderColor().equals(this.borderColor)) {
			return false;
		}
		if(!td.getName().equals(this.name)) {
			return false;
		}
		if(!td.getTextureType().equals(this.textureType)) {
			return false;
		}
		if(!td.getType().equals(this.type)) {
			return false;
		}
		if(!td.getWrapMode().equals(this.wrapMode)) {
			return false;
		}
		return true;
	}
	
	/**
	 * No separators are added. A null name or borderColor is written as "null", and imageId is
	 * left out.
	 */
	public String getString() {
		// For name "wall", textureType "specific", wrapMode "none", borderColor null and type
		// "PNG", the result is "wallspecificnonenullPNG".
		return new StringBuilder(String.valueOf(name))
				.append(textureType)
				.append(wrapMode)
				.append(String.valueOf(borderColor))
				.append(type)
				.toString();
	}
	
	
}
