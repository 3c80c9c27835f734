/*
 * Wraps Camera.setup so that, after the whole original body and its injections finish, an active
 * weapon view takes over orientation and position. Otherwise the third-person aim state is
 * captured from the finished camera. Three injections inside setup share two per-frame fields. The
 * head injection clears them. The injection just before the max-zoom call records the unclipped
 * position when the camera is detached and Sable zoom applies outside optical view. The tail
 * injection then places the camera at the desired distance from that anchor. The wrapper's finally
 * block clears the fields again so nothing carries into the next frame.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.ClientAimState;
import com.ralnevan.stabilizedturret.client.ClientWeaponViewState;
import com.ralnevan.stabilizedturret.client.SableCameraZoomCompat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.mixinhelpers.camera.new_camera_types.SableCameraTypes;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts the camera after setup for weapon views and third-person turret aiming.
 *
 * <p>An active weapon view overrides the camera orientation and position. Otherwise, when Sable
 * zoom is eligible, the camera is placed at the desired distance from the position captured before
 * the max-zoom probe, plus the third-person height offset.</p>
 */
@Mixin(value = Camera.class, priority = 400)
public abstract class CameraPositionMixin {
    @Shadow private Quaternionf rotation;
    @Shadow private Vector3f forwards;
    @Shadow private Vector3f up;
    @Shadow private Vector3f left;
    @Shadow private float yRot;
    @Shadow private float xRot;
    @Shadow private float roll;
    @Shadow private boolean detached;
    @Shadow protected abstract void setPosition(Vec3 position);

    // Camera position captured just before the max-zoom probe, used to place the camera without collision clipping.
    @Unique private Vec3 stabilizedTurret$unclippedAnchor;

    /**
     * Set together with the anchor, and the tail injection acts only when both are set.
     */
    @Unique private boolean stabilizedTurret$restoreCollisionFreePosition;

    @WrapMethod(method = "setup")
    private void stabilizedTurret$captureCompletedAimFrame(BlockGetter level, Entity cameraEntity,
            boolean detached, boolean mirrored, float partialTick, Operation<Void> original) {
        try {
            original.call(level, cameraEntity, detached, mirrored, partialTick);
            if (ClientWeaponViewState.isActive()) {
                // Rebuild the camera basis from the weapon view's yaw and pitch and move it to the weapon view position.
                yRot = ClientWeaponViewState.yaw();
                xRot = ClientWeaponViewState.pitch();
                roll = 0f;
                // Degrees become radians, yaw is subtracted from pi and pitch is negated. With yaw
                // 0 and pitch 0, rotating (0,0,-1) then yields forwards along +Z.
                rotation.rotationYXZ((float)Math.PI - yRot * ((float)Math.PI / 180f),
                        -xRot * ((float)Math.PI / 180f), 0f);
                // The direction vectors are rebuilt from the new rotation so anything reading them
                // agrees with the overridden angles.
                forwards.set(0.0f, 0.0f, -1.0f).rotate(rotation);
                up.set(0.0f, 1.0f, 0.0f).rotate(rotation);
                left.set(-1.0f, 0.0f, 0.0f).rotate(rotation);
                // Forcing detached makes the camera report itself as third-person for this frame.
                this.detached = true;
                setPosition(ClientWeaponViewState.cameraPosition(partialTick));
                // Returning skips third-person aim capture, but the finally block still clears the
                // per-frame fields.
                return;
            }
            // Runs after every injection in setup, so it sees the final position, including any
            // collision-free placement.
            ClientAimState.captureThirdPersonAimCamera((Camera)(Object)this, cameraEntity, null, partialTick);
        } finally {
            stabilizedTurret$unclippedAnchor = null;
            stabilizedTurret$restoreCollisionFreePosition = false;
        }
    }

    @Inject(method = "setup", at = @At("HEAD"))
    private void stabilizedTurret$resetCollisionFreeCapture(BlockGetter level, Entity cameraEntity, boolean detached,
            boolean mirrored, float partialTick, CallbackInfo ci) {
        // Clears state at the start of the original body, before the anchor capture below can run.
        stabilizedTurret$unclippedAnchor = null;
        stabilizedTurret$restoreCollisionFreePosition = false;
    }

    /**
     * require = 1 makes applying the mixin fail if setup has no getMaxZoom call.
     */
    @Inject(
            method = "setup",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F", shift = At.Shift.BEFORE),
            require = 1)
    private void stabilizedTurret$captureUnclippedAnchor(BlockGetter level, Entity cameraEntity, boolean detached,
            boolean mirrored, float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (detached && SableCameraZoomCompat.isEligible(minecraft) && !ClientAimState.isOpticalView()) {
            // At this point setup has not yet used the max-zoom result to move the camera, so this
            // position is unclipped.
            stabilizedTurret$unclippedAnchor = ((Camera)(Object)this).getPosition();
            stabilizedTurret$restoreCollisionFreePosition = true;
        }
    }

    @Inject(method = "setup", at = @At("TAIL"), require = 1)
    private void stabilizedTurret$applyCollisionFreePositionLast(BlockGetter level, Entity cameraEntity, boolean detached,
            boolean mirrored, float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = (Camera)(Object)this;

        if (stabilizedTurret$restoreCollisionFreePosition && stabilizedTurret$unclippedAnchor != null
                && SableCameraZoomCompat.isEligible(minecraft) && !ClientAimState.isOpticalView()) {
            // 4.0 is passed as the requested distance, and the result replaces whatever clipped
            // distance setup used.
            float distance = SableCameraZoomCompat.desiredDistance(minecraft, camera, 4.0F, partialTick);
            Vector3f look = camera.getLookVector();
            // Steps back along the look vector from the anchor. For example, look (0,0,1),
            // distance 6 and height 1.5 give anchor + (0, 1.5, -6).
            Vec3 finalPosition = stabilizedTurret$unclippedAnchor.add(
                    -look.x * distance,
                    -look.y * distance + ClientAimState.getThirdPersonHeight(),
                    -look.z * distance);
            setPosition(finalPosition);
        } else if (!ClientAimState.isOpticalView() && ClientAimState.isActive()
                && minecraft.options.getCameraType() == SableCameraTypes.SUB_LEVEL_VIEW_UNLOCKED
                && ClientAimState.getThirdPersonHeight() != 0.0D) {
            // Without an anchor, in Sable's unlocked sub-level view during active aiming, only the
            // height offset is added on top of setup's position.
            setPosition(camera.getPosition().add(0.0D, ClientAimState.getThirdPersonHeight(), 0.0D));
        }
    }
}
