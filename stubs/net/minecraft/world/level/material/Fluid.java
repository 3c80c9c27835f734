// Stand-in for Minecraft's Fluid (not served by any registry): a fluid kind with its tags and its block.
package net.minecraft.world.level.material;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final FluidState defaultState;
    private final Set<TagKey<Fluid>> tags;
    private final Supplier<BlockState> legacyBlock;

    protected Fluid(Set<TagKey<Fluid>> tags, Supplier<BlockState> legacyBlock) {
        this.tags = tags;
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this, true);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    BlockState legacyBlock() {
        return legacyBlock.get();
    }
}
