// Stand-in for Create's BlockStressValues (not served by any registry): only the members this mod calls.
package com.simibubi.create.api.stress;

import net.minecraft.world.level.block.Block;

/** Stress capacity added by generator blocks, in stress units per rpm; the stand-in knows no values. */
public final class BlockStressValues {
    private BlockStressValues() {
    }

    public static double getCapacity(Block block) {
        return 0;
    }
}
