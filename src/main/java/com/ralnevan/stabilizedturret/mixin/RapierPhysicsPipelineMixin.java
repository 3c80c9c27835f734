/*
 * Intercepts the collision query that RapierPhysicsPipeline makes while adding a kinematic
 * contraption, so BearingStabilizer can veto collision for each contraption.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.bearing.BearingStabilizer;

import dev.ryanhcode.sable.api.sublevel.KinematicContraption;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * With remap disabled, Mixin uses the target class and descriptors exactly as written instead of
 * looking them up in a name mapping.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class RapierPhysicsPipelineMixin {

    // Contraptions flagged by the bearing stabilizer are added to the pipeline without collision.
    @Redirect(
            method = "add(Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;)V",
            at = @At(value = "INVOKE", target = "Ldev/ryanhcode/sable/api/sublevel/KinematicContraption;sable$shouldCollide()Z")
    )
    private boolean stabilizedTurret$disableBoundCannonCollision(final KinematicContraption contraption) {
        // The original result is kept and ANDed, so the stabilizer can only turn collision off and
        // never on: true and a disable flag of true gives false.
        return contraption.sable$shouldCollide() && !BearingStabilizer.shouldDisableContraptionCollision(contraption);
    }
}
