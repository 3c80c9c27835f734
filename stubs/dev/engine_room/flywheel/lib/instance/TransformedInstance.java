// Stand-in for Flywheel's TransformedInstance (not served by any registry): only the members this mod calls.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;

/** An instance placed by a pose matrix; the stand-in holds the pose, light and visibility. */
public class TransformedInstance implements Instance {
    public final Matrix4f pose = new Matrix4f();
    public int blockLight;
    public int skyLight;
    public boolean visible = true;
    public boolean deleted;

    public TransformedInstance light(int blockLight, int skyLight) {
        this.blockLight = blockLight;
        this.skyLight = skyLight;
        return this;
    }

    public TransformedInstance setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public TransformedInstance setIdentityTransform() {
        pose.identity();
        return this;
    }

    public TransformedInstance translate(Vec3i offset) {
        return translate(offset.getX(), offset.getY(), offset.getZ());
    }

    public TransformedInstance translate(double x, double y, double z) {
        pose.translate((float) x, (float) y, (float) z);
        return this;
    }

    /** Rotates about the block centre, around the given axis. */
    public TransformedInstance rotateCenteredDegrees(float degrees, Direction.Axis axis) {
        float radians = (float) Math.toRadians(degrees);
        pose.translate(0.5f, 0.5f, 0.5f);
        switch (axis) {
            case X -> pose.rotateX(radians);
            case Y -> pose.rotateY(radians);
            case Z -> pose.rotateZ(radians);
        }
        pose.translate(-0.5f, -0.5f, -0.5f);
        return this;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
