/*
 * A mesh base tagged with the TETRAMESH geometry type, adding nothing.
 */
package cn.gartatra._3d.geometry;

public class TetraMesh extends MeshBase {
    public TetraMesh() {
        super(GeometryType.TETRAMESH);
    }
}
