/*
 * Records the projectile's position at the head of tick, then redirects the first three Mth.lerp
 * calls in tick, passing axis index 0, 1 or 2 to one shared helper. For stabilized APFSDS rounds
 * the helper interpolates from the recorded start; for everything else it returns the original
 * interpolation.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.cannon.munition.StabilizedApfsdsProjectile;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

/**
 * Uses the projectile's position at the start of the tick for the tracer trail.
 *
 * <p>For stabilized APFSDS projectiles, the first three {@code Mth.lerp} calls in {@code tick} interpolate
 * from the captured tick-start position instead of the previous-tick coordinates. Other projectiles are
 * unaffected.</p>
 */
@Mixin(value = AbstractMediumcannonProjectile.class, remap = false)
public abstract class CbcModernWarfareApfsdsTrailMixin {
    /**
     * Null for any other projectile type, which sends the helper to the original interpolation.
     */
    @Unique private Vec3 stabilizedTurret$trailTickStart;

    @Inject(method = "tick", at = @At("HEAD"), require = 1)
    private void stabilizedTurret$captureTrailTickStart(CallbackInfo ci) {
        stabilizedTurret$trailTickStart = (Object)this instanceof StabilizedApfsdsProjectile projectile
                ? projectile.position() : null;
    }

    /**
     * remap = true because Mth is a Minecraft class, while the target class itself is not
     * remapped. require = 1 fails loading if the call is missing.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(DDD)D",
            ordinal = 0, remap = true), require = 1)
    private double stabilizedTurret$alignTrailX(double fraction, double oldCoordinate, double currentCoordinate) {
        return stabilizedTurret$alignedCoordinate(fraction, oldCoordinate, currentCoordinate, 0);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(DDD)D",
            ordinal = 1, remap = true), require = 1)
    private double stabilizedTurret$alignTrailY(double fraction, double oldCoordinate, double currentCoordinate) {
        return stabilizedTurret$alignedCoordinate(fraction, oldCoordinate, currentCoordinate, 1);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;lerp(DDD)D",
            ordinal = 2, remap = true), require = 1)
    private double stabilizedTurret$alignTrailZ(double fraction, double oldCoordinate, double currentCoordinate) {
        return stabilizedTurret$alignedCoordinate(fraction, oldCoordinate, currentCoordinate, 2);
    }

    /**
     * Returns exactly what the original call would unless this is a stabilized APFSDS round with a
     * recorded start.
     */
    private double stabilizedTurret$alignedCoordinate(double fraction, double oldCoordinate,
                                                      double currentCoordinate, int axis) {
        if ((Object)this instanceof StabilizedApfsdsProjectile) {
            Vec3 tickStart = stabilizedTurret$trailTickStart;
            // Null here means the head hook recorded no position this tick.
            if (tickStart == null) return Mth.lerp(fraction, oldCoordinate, currentCoordinate);
            double startCoordinate = switch (axis) {
                case 0 -> tickStart.x;
                case 1 -> tickStart.y;
                default -> tickStart.z;
            };
            // Fall back to the original interpolation when either end is not finite.
            if (!Double.isFinite(startCoordinate) || !Double.isFinite(currentCoordinate))
                return Mth.lerp(fraction, oldCoordinate, currentCoordinate);
            // Example: with fraction 0.5, start x 10 and current x 14, the result is 12, whatever
            // the old coordinate was.
            return Mth.lerp(fraction, startCoordinate, currentCoordinate);
        }
        return Mth.lerp(fraction, oldCoordinate, currentCoordinate);
    }
}
