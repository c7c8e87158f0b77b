/*
 * Contract for a feature collection that can write itself to a SEM file.
 */
package cn.gartatra.sem.model;

import cn.gartatra.sem.model.Exception.SEMModelException;

import java.io.File;

public interface AbstractFeatureCollection {
    void writeToSEMFile(File file) throws SEMModelException;
}
