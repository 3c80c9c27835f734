/*
 * Sends the server-side state of fire-control missiles to players in the same root level, and
 * tells them when a missile is gone. broadcast skips missiles handled by
 * MathematicalMissileManager, tracked countermeasures, non-fire-control missiles and those without
 * any adoption flag. It throttles rockets into tick slots, then builds a payload with world
 * position, velocity, rotation, the Df26 flag and game time. The payload goes only to players
 * within the sync distance. remove has no distance limit.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.network.MissileRemoteRemovalPayload;
import com.ralnevan.stabilizedturret.network.MissileRemoteStatePayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

public final class MianbaoMissileRemoteSync {
    /**
     * Squared distance; the square root is 20,000 blocks.
     */
    private static final double MAX_SYNC_DISTANCE_SQR = 400_000_000.0D;

    public static void broadcast(Entity missile) {
        if (MathematicalMissileManager.contains(missile)) {
            return;
        }
        if (missile == null || missile.level().isClientSide()) {
            return;
        }
        boolean countermeasure = MianbaoCountermeasureCompat.isCountermeasure(missile)
                && missile.getPersistentData().getBoolean("CreateFireControlCountermeasureTracked");
        if (countermeasure) {
            // Tracked countermeasures are not synchronised from here.
            return;
        }
        if (!countermeasure
                && !MianbaoAirDefenseCompat.isAnyFireControlMissile(missile)) {
            return;
        }
        // Any one of these persistent flags counts as adopted by fire control.
        boolean adopted = missile.getPersistentData().getBoolean("CreateFireControlGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAaGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlBallisticGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlRocket");
        if (!adopted && !countermeasure) {
            return;
        }
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            return;
        }
        // Rockets send only every interval ticks, where interval is ceil(active rockets / 24) and
        // at least 2. For example, 100 rockets give (100 + 23) / 24 = 5, so each rocket sends on
        // one tick in five. Its slot comes from its UUID hash, which spreads rockets across ticks.
        if (MianbaoRocketPodCompat.isRocket(missile)) {
            int activeRockets = Math.max(1, MianbaoRocketPodProjectileHandler.activeRocketCount());
            int interval = Math.max(2,
                    (activeRockets + MAX_ROCKET_SYNCS_PER_TICK - 1)
                            / MAX_ROCKET_SYNCS_PER_TICK);
            // floorMod keeps the slot non-negative when the hash code is negative.
            int slot = Math.floorMod(missile.getUUID().hashCode(), interval);
            if (Math.floorMod(root.getGameTime(), interval) != slot) {
                return;
            }
        }
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
        Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(missile);
        // Without a render rotation, the +Y axis is turned onto the velocity direction; a
        // near-zero velocity keeps +Y, which gives the identity rotation.
        if (rotation == null) {
            Vec3 direction = velocity.lengthSqr() < 1.0e-8
                    ? new Vec3(0.0D, 1.0D, 0.0D)
                    : velocity.normalize();
            rotation = new Quaternionf().rotationTo(new org.joml.Vector3f(0.0F, 1.0F, 0.0F),
                    new org.joml.Vector3f((float) direction.x, (float) direction.y,
                            (float) direction.z));
        }
        MissileRemoteStatePayload payload = new MissileRemoteStatePayload(
                missile.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType()),
                position.x, position.y, position.z, velocity.x, velocity.y, velocity.z,
                rotation.x, rotation.y, rotation.z, rotation.w,
                MianbaoBallisticMissileCompat.isDf26(missile), root.getGameTime());
        // The distance is measured between world positions, so missiles and players inside
        // sub-levels are compared in root-level coordinates.
        for (ServerPlayer player : root.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) == root
                    && MianbaoMissileCompat.getWorldPosition(player).distanceToSqr(position)
                            <= MAX_SYNC_DISTANCE_SQR) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Unlike broadcast, there is no type, flag or distance check here: every player in the
     * missile's root level gets the removal.
     */
    public static void remove(Entity missile) {
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            return;
        }
        MissileRemoteRemovalPayload payload = new MissileRemoteRemovalPayload(
                root.dimension().location(), missile.getUUID());
        for (ServerPlayer player : root.getServer().getPlayerList().getPlayers()) {
            if (MianbaoMissileCompat.getRootServerLevel(player) == root) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private MianbaoMissileRemoteSync() {
    }

    /**
     * Used by broadcast to work out the rocket send interval.
     */
    private static final int MAX_ROCKET_SYNCS_PER_TICK = 24;
}
