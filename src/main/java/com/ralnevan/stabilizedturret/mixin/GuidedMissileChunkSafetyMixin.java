/*
 * Guards the AbstractArrow tick for fire-control missiles and tracked countermeasures. On the
 * client, remote visual copies skip the tick entirely. On the server, tracked countermeasures and
 * flagged fire-control missiles have their horizontal path sampled in the root server level. If a
 * sampled chunk is not loaded, MianbaoMissileCompat advances them without terrain collision, and
 * the native tick is cancelled. Separately, each getBlockState call in the tick goes through
 * AircraftCarrierCollision.ignoresBlock, which can make carrier blocks read as air.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoCountermeasureCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps tracked countermeasures and fire-control missiles from loading chunks synchronously along
 * their flight path, and stops missiles from colliding with their launching carrier.
 */
@Mixin(value = AbstractArrow.class, priority = 2100)
public abstract class GuidedMissileChunkSafetyMixin {

    /**
     * Samples the horizontal columns swept by this tick's displacement, at most 8 blocks apart. If
     * any of them lies in an unloaded chunk of the root level, the entity is advanced without
     * terrain collision and the native tick is skipped. Remote visual copies are not ticked on the
     * client.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void createFireControl$neverSynchronouslyLoadMissilePath(CallbackInfo ci) {
        Entity missile = (Entity) (Object) this;
        Level level = missile.level();

        // Remote visuals are marked in persistent data. Their client tick is cancelled before any
        // other check.
        if (level.isClientSide()
                && missile.getPersistentData().getBoolean("CreateFireControlRemoteVisual")) {
            ci.cancel();
            return;
        }

        // A countermeasure enters this path only while it is also tracked. Untracked ones fall
        // through to the missile checks below.
        if (!level.isClientSide()
                && MianbaoCountermeasureCompat.isCountermeasure(missile)
                && missile.getPersistentData().getBoolean("CreateFireControlCountermeasureTracked")) {
            // The native tick is noted before sampling, so it is recorded even when this tick ends
            // up cancelled.
            MianbaoMissileCompat.noteNativeMissileTick(missile);
            ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            // Without a root server level, the tick is cancelled rather than run natively.
            if (root == null) {
                ci.cancel();
                return;
            }

            Vec3 start = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 movement = MianbaoMissileCompat.getWorldVelocity(missile);
            // Takes one sample per 8 blocks of the larger horizontal velocity component, rounded
            // up, with a minimum of 1. For example, movement (20, y, -5) gives ceil(20 / 8) = 3.
            int samples = Math.max(1, Mth.ceil(
                    Math.max(Math.abs(movement.x), Math.abs(movement.z)) / 8.0D));
            // The loop runs to samples inclusive, so alpha covers 0, 1/3, 2/3 and 1, checking both
            // the start and end columns.
            for (int i = 0; i <= samples; i++) {
                double alpha = (double) i / samples;
                int x = Mth.floor(start.x + movement.x * alpha);
                int z = Mth.floor(start.z + movement.z * alpha);
                // getChunkNow only returns an already loaded chunk and gives null otherwise. x >>
                // 4 turns a block coordinate into a chunk coordinate, negatives included.
                if (root.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                    MianbaoMissileCompat.advanceWithoutRootChunkCollision(missile);
                    // Countermeasures additionally go through applySkippedArrowPhysics before the
                    // native tick is cancelled.
                    MianbaoCountermeasureCompat.applySkippedArrowPhysics(missile);
                    ci.cancel();
                    return;
                }
            }
            // If every sampled chunk is loaded, the native tick runs and the missile checks below
            // are not reached.
            return;
        }

        // Only server-side entities recognised as fire-control missiles continue past this point.
        if (level.isClientSide()
                || !MianbaoAirDefenseCompat.isAnyFireControlMissile(missile)) {
            return;
        }
        boolean cruiseGuided = missile.getPersistentData().getBoolean("CreateFireControlCruiseGuided");
        // Any one of these flags counts as adoption. Missiles without one run the native tick
        // untouched.
        boolean adopted = missile.getPersistentData().getBoolean("CreateFireControlGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAaGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlBallisticGuided")
                || missile.getPersistentData().getBoolean("CreateFireControlRocket")
                || cruiseGuided;
        if (!adopted) return;

        MianbaoMissileCompat.noteNativeMissileTick(missile);
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            ci.cancel();
            return;
        }

        Vec3 start = MianbaoMissileCompat.getWorldPosition(missile);
        Vec3 movement = MianbaoMissileCompat.getWorldVelocity(missile);
        // Uses the same sampling as the countermeasure path, e.g. 3 samples for a horizontal speed
        // of 20.
        int samples = Math.max(1, Mth.ceil(
                Math.max(Math.abs(movement.x), Math.abs(movement.z)) / 8.0D));
        for (int i = 0; i <= samples; i++) {
            double alpha = (double) i / samples;
            int x = Mth.floor(start.x + movement.x * alpha);
            int z = Mth.floor(start.z + movement.z * alpha);
            // Loaded columns are skipped. The first unloaded column ends the tick.
            if (root.getChunkSource().getChunkNow(x >> 4, z >> 4) != null) continue;

            MianbaoMissileCompat.advanceWithoutRootChunkCollision(missile);
            // markCruiseTrailMissed is called only for cruise-guided missiles.
            if (cruiseGuided) {
                MianbaoMissileCompat.markCruiseTrailMissed(missile);
            }
            ci.cancel();
            return;
        }
    }

    /** Treats blocks of the launching carrier as air so the missile does not embed in it. */
    @WrapOperation(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState createFireControl$avoidEmbeddingInLaunchCarrier(Level level, BlockPos pos,
            Operation<BlockState> original) {
        Entity missile = (Entity) (Object) this;
        // Blocks the carrier check ignores come back as air, so the tick's collision logic finds
        // nothing there.
        return AircraftCarrierCollision.ignoresBlock(missile, pos)
                ? Blocks.AIR.defaultBlockState()
                : original.call(level, pos);
    }
}
