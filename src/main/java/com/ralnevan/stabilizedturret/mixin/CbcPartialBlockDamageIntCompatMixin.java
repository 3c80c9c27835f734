/*
 * Adds an int overload of PartialBlockDamageManager.damageBlock that widens the damage to float
 * and forwards to the existing float method with the same position, state and level; for example,
 * 5 becomes 5.0f. The result is returned unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

import rbasamoyai.createbigcannons.base.PartialBlockDamageManager;

@Mixin(value = PartialBlockDamageManager.class, remap = false)
public abstract class CbcPartialBlockDamageIntCompatMixin {

	@Shadow
	public abstract boolean damageBlock(BlockPos pos, float damage, BlockState state, Level level);

	@Unique
	public boolean damageBlock(BlockPos pos, int damage, BlockState state, Level level) {
		return this.damageBlock(pos, (float) damage, state, level);
	}
}
