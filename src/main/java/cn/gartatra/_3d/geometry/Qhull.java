/*
 * Declares an empty class with no fields or methods.
 */
package cn.gartatra._3d.geometry;

public class Qhull {
}
