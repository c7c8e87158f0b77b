/*
 * Builds a SEMDataObject from an Entity: schema 1 goes to CityjsonSEMData.formEntity with its
 * data, and every other schema yields null.
 */
package cn.gartatra.sem.tools;

import cn.gartatra.sem.params.Entity;

public class SEMDataObjectFactory {

    public static SEMDataObject createSEMDataObject(Entity entity){
        int schema = entity.getSchema();
        if(schema == 1){
            return CityjsonSEMData.formEntity(entity.getData());
        }
        return null;
    }
}
