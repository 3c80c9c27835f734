/*
 * Caps getFlickerScore at GAS_TURBINE_FLICKER_LIMIT for gas turbine block entities. Every other
 * kinetic block entity keeps Create's score.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.turbine.GasTurbineBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caps the flicker score reported by gas turbine block entities.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class GasTurbineKineticBlockEntityMixin {

    /** Highest flicker score a gas turbine may report. */
    private static final int GAS_TURBINE_FLICKER_LIMIT = 120;

    /**
     * At RETURN the computed score can be read and replaced. For example, 200 becomes 120, while
     * 40 stays 40.
     */
    @Inject(method = "getFlickerScore", at = @At("RETURN"), cancellable = true, remap = false)
    private void stabilizedTurret$capGasTurbineFlickerScore(CallbackInfoReturnable<Integer> callback) {
        // The cast through Object allows the instanceof test against the turbine subclass.
        if ((Object) this instanceof GasTurbineBlockEntity) {
            callback.setReturnValue(Math.min(callback.getReturnValue(), GAS_TURBINE_FLICKER_LIMIT));
        }
    }
}
