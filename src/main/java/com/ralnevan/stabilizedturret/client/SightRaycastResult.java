/*
 * Carries the outcome of an aim ray: the point it ends at, whether it struck something, and either
 * the world hit or a LOD terrain hit. withLodFallback replaces a miss with a LOD terrain hit that
 * lies ahead of the origin. surfaceNormal reads the normal from whichever hit source is present.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.client.compat.VoxyLodRaycaster;
import com.ralnevan.stabilizedturret.content.controller.AimRayLimits;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

record SightRaycastResult(
        Vec3 target,
        boolean hit,
        @Nullable HitResult rawResult,
        @Nullable VoxyLodRaycaster.RayHit lodHit
) {
    SightRaycastResult(Vec3 target, boolean hit, @Nullable HitResult rawResult) {
        this(target, hit, rawResult, null);
    }

    /**
     * A block hit yields the unit step of the struck face, so UP gives (0, 1, 0). Otherwise the
     * LOD hit computes its own normal from the ray direction. A miss yields null.
     */
    @Nullable Vec3 surfaceNormal(Vec3 direction) {
        if (!hit) return null;
        if (rawResult instanceof BlockHitResult block) {
            Direction face = block.getDirection();
            return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        }
        return lodHit == null ? null : lodHit.surfaceNormal(direction);
    }

    SightRaycastResult withLodFallback(
            Vec3 origin,
            Vec3 direction,
            Supplier<VoxyLodRaycaster.@Nullable RayHit> query
    ) {
        // A real hit takes precedence, so the query runs only on a miss. A LOD point that fails
        // AimRayLimits.isForwardTarget leaves the miss unchanged.
        if (hit) return this;
        VoxyLodRaycaster.RayHit terrain = query.get();
        if (terrain == null
                || !AimRayLimits.isForwardTarget(origin, direction, terrain.point())) {
            return this;
        }
        return new SightRaycastResult(terrain.point(), true, null, terrain);
    }

    @Nullable public HitResult rawResult() { return rawResult; }

    @Nullable public VoxyLodRaycaster.RayHit lodHit() { return lodHit; }
}
