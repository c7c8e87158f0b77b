/*
 * Declares an empty public class with no fields or methods.
 */
package cn.gartatra.sem.model;

public class SEMFeatureCollection {
}
