// Stand-in for Minecraft's Fluids (not served by any registry): empty, water and lava.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of(), () -> Blocks.AIR.defaultBlockState());
    public static final FlowingFluid WATER = new FlowingFluid(Set.of(FluidTags.WATER), () -> Blocks.WATER.defaultBlockState());
    public static final FlowingFluid LAVA = new FlowingFluid(Set.of(FluidTags.LAVA), () -> Blocks.LAVA.defaultBlockState());
}
