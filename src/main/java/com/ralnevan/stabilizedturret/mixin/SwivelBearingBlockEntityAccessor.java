/*
 * Exposes private swivel bearing state to the stabilizer, namely the constraint handle, the target
 * angle, the last target angle and the default locking option, plus its removeHandle method.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;

import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
public interface SwivelBearingBlockEntityAccessor {
    /**
     * The getter and setter share the "handle" field, so a handle set here is the one the bearing
     * uses afterward.
     */
    @Accessor("handle")
    RotaryConstraintHandle stabilizedTurret$getConstraintHandle();

    @Accessor("handle")
    void stabilizedTurret$setConstraintHandle(RotaryConstraintHandle handle);

    /**
     * Target angle in degrees, read and written through the same field.
     */
    @Accessor("targetAngleDegrees")
    double stabilizedTurret$getTargetAngleDegrees();

    @Accessor("targetAngleDegrees")
    void stabilizedTurret$setTargetAngleDegrees(double angle);

    /**
     * Write-only, so the last target angle can be set together with the target angle.
     */
    @Accessor("lastTargetAngleDegrees")
    void stabilizedTurret$setLastTargetAngleDegrees(double angle);

    /**
     * Exposes the scroll behaviour holding the bearing's default locking setting.
     */
    @Accessor("lockedDefaultOption")
    ScrollOptionBehaviour<SwivelBearingBlockEntity.LockingSetting> stabilizedTurret$getLockedDefaultOption();

    /**
     * Calls the bearing's own removeHandle rather than only clearing the field.
     */
    @Invoker("removeHandle")
    void stabilizedTurret$removeConstraintHandle();
}
