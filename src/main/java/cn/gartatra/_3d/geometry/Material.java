/*
 * Describes a surface material: scalar base factors with defaults (roughness 1.0, reflectance 0.5,
 * transparency and the other factors 0.0), colour values as MaterialParameter, one optional Image
 * per texture channel, and name-keyed maps for extra scalar and image parameters. Object-typed
 * fields start as null, and baseColor is the only field with an accessor pair.
 */
package cn.gartatra._3d.geometry;

import java.util.Map;

public class Material {
    public MaterialParameter baseColor;
    public Double transparency = 0.0;
    public MaterialParameter emissiveColor;
    public MaterialParameter specularColor;
    public Double baseMetallic = 0.0;
    public Double baseRoughness = 1.0;
    public Double baseReflectance = 0.5;
    public Double baseClearCoat =  0.0;
    public Double baseClearCoatRoughness = 0.0;
    public Double baseAnisotropy = 0.0;

    public Image albedo;
    public Image normalMap;
    public Image ambientOcclusion;
    public Image metallic;
    public Image roughness;
    public Image relectance;
    public Image clearCoat;
    public Image clearCoatRoughness;
    public Image anisotropy;

    public Map<String, MaterialParameter> floatParameters;

    public Map<String,Image> additionMap;

    public MaterialParameter getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(MaterialParameter baseColor) {
        this.baseColor = baseColor;
    }
}
