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
    private float roll;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    /** Added to the camera by Sable's camera zoom: how far a ship-seat camera is zoomed out. */
    private float sable$zoomAmount;

    /** Places the camera at the entity's eyes with its view angles; a detached camera sits 4 blocks behind. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.detached = detached;
        setRotation(entity.getYRot() + (mirrored ? 180.0F : 0.0F), mirrored ? -entity.getXRot() : entity.getXRot());
        setPosition(entity.getEyePosition());
        if (detached) setPosition(position.subtract(new Vec3(getLookVector()).scale(getMaxZoom(4.0F))));
    }

    /** Added to the camera by Sable's camera zoom: sets the zoom within Sable's limits. */
    public void sable$setZoomAmount(float zoom) {
        this.sable$zoomAmount = Math.max(-1.0F, Math.min(4.0F, zoom));
    }

    /** How far back a detached camera may sit: nothing blocks it here. */
    protected float getMaxZoom(float maxZoom) {
        return maxZoom;
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F),
                -xRot * ((float) Math.PI / 180.0F), 0.0F);
        rotation.transform(0.0F, 0.0F, -1.0F, forwards);
        rotation.transform(0.0F, 1.0F, 0.0F, up);
        rotation.transform(-1.0F, 0.0F, 0.0F, left);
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
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public boolean isDetached() {
        return detached;
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
