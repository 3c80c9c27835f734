// Stand-in for Minecraft's FlowingFluid (not served by any registry): a fluid that a LiquidBlock holds.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class FlowingFluid extends Fluid {
    protected FlowingFluid(Set<TagKey<Fluid>> tags, Supplier<BlockState> legacyBlock) {
        super(tags, legacyBlock);
    }

    public FluidState getSource(boolean falling) {
        return defaultFluidState();
    }
}
