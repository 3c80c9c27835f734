/*
 * Mixin accessor that exposes VoxelShape's private shape field, the discrete voxel grid behind a
 * shape.
 */
package com.ralnevan.stabilizedturret.copypoly.mixin;

import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VoxelShape.class)
public interface VoxelShapeAccessor {

	@Accessor("shape")
	DiscreteVoxelShape fireControl$polyhedronVoxels();
}
