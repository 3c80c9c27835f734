/*
 * Hooks the Rapier physics pipeline of one server level to keep SableServoConstraints in step with
 * constraint and body lifecycles and to run servo planning each physics tick. Constraint creation
 * reports the new handle, body removal and rope creation signal changes before they happen, and
 * dispose clears everything stored for the level. Articulated servos are planned together
 * immediately before the Rapier step, so the motor targets they set are used by that same step.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;
import com.ralnevan.stabilizedturret.content.bearing.SableServoConstraints;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class RapierServoPlanningMixin {
    /**
     * The pipeline's own level, used as the key for all stored constraint state.
     */
    @Shadow
    @Final
    private ServerLevel level;

    /**
     * At return the created handle is available from the callback and is recorded with both bodies
     * and the configuration.
     */
    @Inject(method = "addConstraint", at = @At("RETURN"))
    private void createFireControl$rememberConstraint(
            PhysicsPipelineBody bodyA,
            PhysicsPipelineBody bodyB,
            PhysicsConstraintConfiguration<?> config,
            CallbackInfoReturnable<PhysicsConstraintHandle> cir
    ) {
        SableServoConstraints.created(level, bodyA, bodyB, config, cir.getReturnValue());
    }

    /**
     * Runs before the sub-level body is removed, so joints attached to it can be checked while
     * they still exist.
     */
    @Inject(method = "remove(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V", at = @At("HEAD"))
    private void createFireControl$checkAutomaticJointRemoval(ServerSubLevel subLevel, CallbackInfo ci) {
        SableServoConstraints.bodyRemoving(level, subLevel);
    }

    /**
     * Runs before a rope is added.
     */
    @Inject(method = "addRope", at = @At("HEAD"))
    private void createFireControl$checkInternalJoints(
            RopePhysicsObject rope,
            CallbackInfoReturnable<RopeHandle> cir
    ) {
        SableServoConstraints.internalJointsCreated(level);
    }

    /**
     * Injected at the Rapier3D.step call inside physicsTick, so planning sees the state left by
     * the previous step and uses the same time step.
     */
    @Inject(
            method = "physicsTick",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;step(JD)V")
    )
    private void createFireControl$planTogether(double timeStep, CallbackInfo ci) {
        BearingStabilizer.planArticulatedServos(SubLevelPhysicsSystem.get(level), timeStep);
    }

    /**
     * Runs at the start of dispose so no state for this level outlives the pipeline.
     */
    @Inject(method = "dispose", at = @At("HEAD"))
    private void createFireControl$forgetLevel(CallbackInfo ci) {
        SableServoConstraints.clear(level);
    }
}
