/*
 * Exposes Create's getAxisModifier from RotationPropagator as a static call taking a kinetic block
 * entity and a face.
 */
package com.ralnevan.stabilizedturret.mixin.bearing.custom;

import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = RotationPropagator.class, remap = false)
public interface RotationPropagatorAccessor {
    @Invoker("getAxisModifier")
    static float createFireControl$getAxisModifier(KineticBlockEntity source, Direction face) {
        // Mixin replaces this body with a call to the target method, so the error is reached only
        // if the invoker is not applied.
        throw new AssertionError();
    }
}
