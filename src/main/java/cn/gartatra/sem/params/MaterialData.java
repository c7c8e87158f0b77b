/*
 * Holds a name, three Double values, three lists of Doubles and a Boolean flag, and getString
 * joins them all into one string. The wrapper types let each value stay null when it is unset.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.util.List;

public class MaterialData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String name;
	
	private Double ambientIntensity;
	
	private List<Double> diffuseColor;
	
	private List<Double> emissiveColor;
	
	private List<Double> specularColor;
	
	private Double shiness;
	
	private Double transparency;
	
	private Boolean isSmooth;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getAmbientIntensity() {
		return ambientIntensity;
	}

	public void setAmbientIntensity(Double ambientIntensity) {
		this.ambientIntensity = ambientIntensity;
	}

	public List<Double> getDiffuseColor() {
		return diffuseColor;
	}

	/**
	 * The setter keeps the caller's list itself, so later changes to that list show up in
	 * getString.
	 */
	public void setDiffuseColor(List<Double> diffuseColor) {
		this.diffuseColor = diffuseColor;
	}

	public List<Double> getEmissiveColor() {
		return emissiveColor;
	}

	public void setEmissiveColor(List<Double> emissiveColor) {
		this.emissiveColor = emissiveColor;
	}

	public List<Double> getSpecularColor() {
		return specularColor;
	}

	public void setSpecularColor(List<Double> specularColor) {
		this.specularColor = specularColor;
	}

	public Double getShiness() {
		return shiness;
	}

	public void setShiness(Double shiness) {
		this.shiness = shiness;
	}

	public Double getTransparency() {
		return transparency;
	}

	public void setTransparency(Double transparency) {
		this.transparency = transparency;
	}

	public Boolean getIsSmooth() {
		return isSmooth;
	}

	public void setIsSmooth(Boolean isSmooth) {
		this.isSmooth = isSmooth;
	}

	/**
	 * Fields are joined with no separators between them. A null field is written as "null".
	 */
	public String getString() {
		// String.valueOf turns a null name into "null" before it reaches the builder, where new
		// StringBuilder(null) would throw instead. Each list is appended through its toString, so
		// name "m", ambientIntensity 0.2, diffuseColor [1.0, 0.5, 0.0] and every other field null
		// give "m0.2[1.0, 0.5, 0.0]nullnullnullnullnull".
		return new StringBuilder(String.valueOf(name))
				.append(ambientIntensity)
				.append(diffuseColor)
				.append(emissiveColor)
				.append(specularColor)
				.append(shiness)
				.append(transparency)
				.append(isSmooth).toString();
	}
	
	
	
	
}
