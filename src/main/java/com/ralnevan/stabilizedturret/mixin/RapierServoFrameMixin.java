/*
 * Records the frames, locked axes and limits applied to generic Rapier constraint handles in
 * SableServoConstraints. Each hook fires after the original setter returns and passes the handle
 * itself as the key, so the stored copy tracks the latest value set on that joint.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.SableServoConstraints;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.generic.RapierGenericConstraintHandle;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RapierGenericConstraintHandle.class, remap = false)
public abstract class RapierServoFrameMixin {
    /**
     * The boolean true marks this as the first body's frame; setFrame2 passes false.
     */
    @Inject(method = "setFrame1", at = @At("RETURN"))
    private void createFireControl$rememberFirstFrame(
            Vector3dc position,
            Quaterniondc orientation,
            CallbackInfo ci
    ) {
        SableServoConstraints.frame(this, true, position, orientation);
    }

    @Inject(method = "setFrame2", at = @At("RETURN"))
    private void createFireControl$rememberSecondFrame(
            Vector3dc position,
            Quaterniondc orientation,
            CallbackInfo ci
    ) {
        SableServoConstraints.frame(this, false, position, orientation);
    }

    /**
     * Stores the whole array of locked axes given to this call.
     */
    @Inject(method = "lockAxes", at = @At("RETURN"))
    private void createFireControl$rememberLockedAxes(ConstraintJointAxis[] axes, CallbackInfo ci) {
        SableServoConstraints.lockedAxes(this, axes);
    }

    /**
     * Stores the lower and upper bounds for one axis; limits on other axes are passed by separate
     * calls.
     */
    @Inject(method = "setLimit", at = @At("RETURN"))
    private void createFireControl$rememberLimit(
            ConstraintJointAxis axis,
            double lower,
            double upper,
            CallbackInfo ci
    ) {
        SableServoConstraints.limit(this, axis, lower, upper);
    }
}
