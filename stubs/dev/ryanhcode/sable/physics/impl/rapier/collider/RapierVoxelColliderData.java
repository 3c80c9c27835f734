// Stand-in for Sable's RapierVoxelColliderData (not served by any registry): only the members this mod calls.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Collision boxes and material of one kind of voxel. */
public class RapierVoxelColliderData {
    private final double friction;
    private final double volume;
    private final double restitution;
    private final List<Vector3d[]> boxes = new ArrayList<>();

    public RapierVoxelColliderData(double friction, double volume, double restitution) {
        this.friction = friction;
        this.volume = volume;
        this.restitution = restitution;
    }

    public void clearBoxes() {
        boxes.clear();
    }

    /** Adds a box given by two corners in block units. */
    public void addBox(Vector3dc min, Vector3dc max) {
        boxes.add(new Vector3d[]{new Vector3d(min), new Vector3d(max)});
    }

    public List<Vector3d[]> boxes() {
        return boxes;
    }

    public double friction() {
        return friction;
    }

    public double volume() {
        return volume;
    }

    public double restitution() {
        return restitution;
    }
}
