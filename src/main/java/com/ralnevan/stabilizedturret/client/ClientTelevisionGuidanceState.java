/*
 * Runs the client side of television missile guidance. When the server asks for it, the camera
 * switches to third-person-back and rides the missile entity, mouse input steers a yaw and
 * elevation, and the resulting unit direction is sent to the server. accept enters or leaves the
 * mode. tick finds the missile, seeds the direction from its motion, and sends the direction when
 * it changed or at least five game ticks have passed since the last send. restore clears every
 * field and gives the camera back to the player with the camera type that was in use before entry.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.TelevisionGuidanceInputPayload;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientTelevisionGuidanceState {
    private static boolean active;
    /**
     * Saved only on first entry and cleared after being put back, so it always holds the
     * pre-guidance camera type.
     */
    private static CameraType previousCameraType;
    private static UUID missileId;
    private static boolean directionInitialized;
    private static float missileYaw;
    private static float elevation;
    private static boolean directionDirty;
    /**
     * Long.MIN_VALUE means nothing has been sent yet in this session.
     */
    private static long lastDirectionSendTick = Long.MIN_VALUE;
    private static int remainingTicksAtEntry;
    /**
     * Together with remainingTicksAtEntry, this gives the countdown without storing a per-tick
     * value.
     */
    private static long entryGameTick;

    public static void accept(final boolean requested, final UUID requestedMissileId,
            final int requestedRemainingTicks) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (requested) {
            // A repeated request while already active would otherwise save THIRD_PERSON_BACK as
            // the type to return to.
            if (!active) previousCameraType = minecraft.options.getCameraType();
            active = true;
            missileId = requestedMissileId;
            // Each request starts steering from scratch, even for a new missile id in an active
            // session.
            directionInitialized = false;
            directionDirty = false;
            lastDirectionSendTick = Long.MIN_VALUE;
            remainingTicksAtEntry = Math.max(0, requestedRemainingTicks);
            entryGameTick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else {
            restore();
        }
    }

    public static void tick() {
        if (!active) return;
        // While the weapon view is active, guidance leaves the camera and the sending untouched.
        if (ClientWeaponViewState.isActive()) return;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            restore();
            return;
        }

        // The long-range remote visual is preferred. Failing that, rendered entities are scanned
        // for the missile's UUID.
        Entity missile = MissileLongRangeEffects.getRemoteVisual(missileId);
        if (missile == null && missileId != null) {
            for (final Entity entity : minecraft.level.entitiesForRendering()) {
                if (missileId.equals(entity.getUUID())) {
                    missile = entity;
                    break;
                }
            }
        }
        // The camera moves only onto a live missile. When none is found, it stays where it is, but
        // any direction already set is still sent.
        if (missile != null && !missile.isRemoved()) {
            minecraft.setCameraEntity(missile);
            if (!directionInitialized) initializeDirection(missile);
        }
        if (directionInitialized) {
            final long tick = minecraft.level.getGameTime();
            // Sends when input changed the direction, when nothing has been sent yet, or as a
            // keep-alive. With a send at tick 100 and no input, the next send is at tick 105.
            if (directionDirty || lastDirectionSendTick == Long.MIN_VALUE
                    || tick - lastDirectionSendTick >= 5L) sendDirection(tick);
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static Entity getMissileVisual() {
        if (!active || missileId == null) return null;
        Entity missile = MissileLongRangeEffects.getRemoteVisual(missileId);
        if (missile != null && !missile.isRemoved()) return missile;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return null;
        for (final Entity entity : minecraft.level.entitiesForRendering()) {
            if (missileId.equals(entity.getUUID()) && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public static boolean hasDirection() {
        return active && directionInitialized;
    }

    public static float getCameraYaw() {
        // missileYaw grows toward +x, while Minecraft yaw grows toward -x, so the sign is flipped.
        // Elevation is likewise positive upward, whereas Minecraft pitch is positive downward.
        return -missileYaw;
    }

    public static float getCameraPitch() {
        return -elevation;
    }

    public static double getRemainingSeconds() {
        final Minecraft minecraft = Minecraft.getInstance();
        final long elapsed = minecraft.level == null ? 0L
            : Math.max(0L, minecraft.level.getGameTime() - entryGameTick);
        // Elapsed time is capped at Integer.MAX_VALUE before the int cast so it cannot wrap
        // negative, and the result never drops below 0.
        final int remaining = Math.max(0, remainingTicksAtEntry
            - (int) Math.min(Integer.MAX_VALUE, elapsed));
        // Halving and flooring, then dividing by 10, gives whole tenths of a second at 20 ticks
        // per second. For example, 45 ticks gives floor(22.5) / 10 = 2.2.
        return Math.floor(remaining / 2.0) / 10.0;
    }

    /// Applies one frame of in-world mouse delta to the missile direction.
    /// Returns whether the input was consumed by guidance.
    public static boolean turn(final double yawDelta, final double pitchDelta) {
        if (!active) return false;
        if (!directionInitialized) {
            // Lazy setup here checks only the remote visual; the full entity scan is left to tick.
            final Entity missile = MissileLongRangeEffects.getRemoteVisual(missileId);
            if (missile != null && !missile.isRemoved()) initializeDirection(missile);
        }
        // While guidance is active, input counts as used even before a direction exists or when it
        // is negligible, so mouse motion never reaches the player.
        if (!directionInitialized) return true;
        if (Math.abs(yawDelta) < 1.0e-7 && Math.abs(pitchDelta) < 1.0e-7) return true;
        // Each unit of mouse delta turns 0.15 degrees, so a yaw delta of 10 lowers missileYaw by
        // 1.5. Elevation stays within ±89.9 so the horizontal part of the direction never
        // vanishes.
        missileYaw -= (float) yawDelta * 0.15f;
        elevation = Mth.clamp(elevation - (float) pitchDelta * 0.15f, -89.9f, 89.9f);
        directionDirty = true;
        return true;
    }

    private static void initializeDirection(final Entity missile) {
        final Vec3 velocity = missile.getDeltaMovement();
        if (velocity.lengthSqr() > 1.0e-8) {
            // Yaw is atan2(x, z) in degrees and elevation is the climb angle. Velocity (1, 0, 0)
            // gives yaw 90 and elevation 0; (1, 1, 0) gives elevation 45.
            missileYaw = (float) (Mth.atan2(velocity.x, velocity.z) * Mth.RAD_TO_DEG);
            elevation = (float) (Mth.atan2(velocity.y, velocity.horizontalDistance())
                * Mth.RAD_TO_DEG);
        } else {
            missileYaw = missile.getYRot();
            elevation = missile.getXRot();
        }
        directionInitialized = true;
        // Marking the direction dirty makes the next tick send it at once.
        directionDirty = true;
    }

    private static Vec3 direction() {
        final double yaw = missileYaw * Mth.DEG_TO_RAD;
        final double pitch = elevation * Mth.DEG_TO_RAD;
        final double horizontal = Math.cos(pitch);
        // This is the inverse of initializeDirection. Yaw 90 with elevation 0 gives (1, 0, 0), and
        // the vector always has unit length.
        return new Vec3(Math.sin(yaw) * horizontal, Math.sin(pitch),
            Math.cos(yaw) * horizontal);
    }

    private static void sendDirection(final long tick) {
        final Vec3 direction = direction();
        PacketDistributor.sendToServer(new TelevisionGuidanceInputPayload(
            direction.x, direction.y, direction.z
        ));
        directionDirty = false;
        lastDirectionSendTick = tick;
    }

    private static void restore() {
        final Minecraft minecraft = Minecraft.getInstance();
        active = false;
        missileId = null;
        directionInitialized = false;
        directionDirty = false;
        lastDirectionSendTick = Long.MIN_VALUE;
        remainingTicksAtEntry = 0;
        entryGameTick = 0L;
        // The camera type is restored only once, because previousCameraType is cleared afterwards;
        // a second restore leaves the options alone.
        if (minecraft.player != null) minecraft.setCameraEntity(minecraft.player);
        if (previousCameraType != null) {
            minecraft.options.setCameraType(previousCameraType);
            previousCameraType = null;
        }
    }

    private ClientTelevisionGuidanceState() {}
}
