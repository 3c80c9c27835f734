// Stand-in for net.minecraft.client.Camera (host/library code not served by any registry): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A position and yaw/pitch; the look, up and left vectors follow from the rotation. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera at the entity's eyes with its view angles; a detached camera sits 4 blocks behind. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.detached = detached;
        setRotation(entity.getYRot() + (mirrored ? 180.0F : 0.0F), mirrored ? -entity.getXRot() : entity.getXRot());
        setPosition(entity.getEyePosition());
        if (detached) setPosition(position.subtract(new Vec3(getLookVector()).scale(4.0D)));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F),
                -xRot * ((float) Math.PI / 180.0F), 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return rotation.transform(new Vector3f(0.0F, 0.0F, -1.0F));
    }

    public Vector3f getUpVector() {
        return rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }

    public Vector3f getLeftVector() {
        return rotation.transform(new Vector3f(-1.0F, 0.0F, 0.0F));
    }

    public boolean isDetached() {
        return detached;
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
