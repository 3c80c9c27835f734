/*
 * Mirrors motor settings and removal of Rapier constraint handles into SableServoConstraints,
 * keyed by the handle instance, so the stabilizer side can see what each joint's motor was last
 * set to.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.SableServoConstraints;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RapierConstraintHandle.class, remap = false)
public abstract class RapierServoConstraintMixin {
    /**
     * Runs after setMotor returns, so the recorded target velocity, position, stiffness and force
     * cap match what the handle has just applied.
     */
    @Inject(method = "setMotor", at = @At("RETURN"))
    private void createFireControl$rememberMotor(
            ConstraintJointAxis axis,
            double targetVel,
            double targetPos,
            double stiffness,
            boolean maxForceEnabled,
            double maxForce,
            CallbackInfo ci
    ) {
        SableServoConstraints.motor(this, axis, targetVel, targetPos, stiffness, maxForceEnabled, maxForce);
    }

    /**
     * Runs before the handle's own removal so the stored entry is dropped while the handle still
     * exists.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void createFireControl$forgetConstraint(CallbackInfo ci) {
        SableServoConstraints.removed(this);
    }
}
