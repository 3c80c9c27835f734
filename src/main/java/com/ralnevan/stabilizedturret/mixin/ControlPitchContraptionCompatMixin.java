package com.ralnevan.stabilizedturret.mixin;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;

/**
 * Adds a two-argument recoil overload that forwards to the three-argument variant, using the
 * cannon's position as the recoil point.
 */
@Mixin(value = ControlPitchContraption.class, remap = false)
public interface ControlPitchContraptionCompatMixin {

    /**
     * Callers that pass only the force get the cannon entity's current position as the recoil
     * point before the three-argument onRecoil runs.
     */
    @Unique
    default void onRecoil(Vec3 recoilForce, AbstractContraptionEntity cannon) {
        ((ControlPitchContraption) this).onRecoil(recoilForce, cannon.position(), cannon);
    }
}
