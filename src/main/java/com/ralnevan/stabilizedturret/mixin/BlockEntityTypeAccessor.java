/*
 * Allows the final validBlocks set of a BlockEntityType to be replaced. @Mutable removes the final
 * modifier so the generated setter can assign a whole new set.
 */
package com.ralnevan.stabilizedturret.mixin;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntityType.class)
public interface BlockEntityTypeAccessor {

	@Mutable
	@Accessor("validBlocks")
	void stabilizedTurret$setValidBlocks(Set<Block> validBlocks);
}
