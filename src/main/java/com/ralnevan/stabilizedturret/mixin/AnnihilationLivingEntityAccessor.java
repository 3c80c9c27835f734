/*
 * Exposes LivingEntity's private dead flag for reading through a Mixin-generated accessor.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface AnnihilationLivingEntityAccessor {

	@Accessor("dead")
	boolean stabilizedTurret$hasDied();
}
