/*
 * Empty common base for every geometry that a feature can hold.
 */
package cn.gartatra.sem.model;

public abstract class AbstractGeometry {

}
