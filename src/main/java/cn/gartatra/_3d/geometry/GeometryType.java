package cn.gartatra._3d.geometry;

public enum GeometryType {
    /**
     * Held by Geometry only until a subclass constructor sets its own type.
     */
    UNSPECIFIED,
    /** Point cloud geometry type. */
    POINTCLOUD,
    /** Voxel grid geometry type. */
    VOXELGRID,
    /** Octree geometry type. */
    OCTREEE,
    /** Lineset geometry type. */
    LINESET,
    /** Mesh base geometry type. */
    MESHBASE,
    /** Triangle mesh geometry type. */
    TRIANGLEMESH,
    /** Half-edge triangle mesh geometry type. */
    HALFEDGETRIANGLEMESH,
    /** Image geometry type. */
    IMAGE,
    /** RGB image geometry type. */
    RGBIMAGE,
    /** Tetra mesh geometry type. */
    TETRAMESH,
    /** Oriented bounding box geometry type. */
    ORIENTEDBOUNDINGBOX,
    /** Axis aligned bounding box geometry type. */
    AXISALIGNEDBOUNGINGBOX;
}
