/*
 * Holds an ordered list of prebuilt LodTemplate objects; unlike GeometryTemplates, it takes them
 * ready-made and allows replacing the whole list.
 */
package cn.gartatra.sem.model;

import java.util.ArrayList;
import java.util.List;

public class Templates {
    List<LodTemplate> lodTemplates =new ArrayList<LodTemplate>();

    public List<LodTemplate> getLodTemplates() {
        return lodTemplates;
    }

    public void setLodTemplates(List<LodTemplate> lodTemplates) {
        this.lodTemplates = lodTemplates;
    }

    public void addLodTemplates(LodTemplate lodTemplate) {
        lodTemplates.add(lodTemplate);
    }
}
