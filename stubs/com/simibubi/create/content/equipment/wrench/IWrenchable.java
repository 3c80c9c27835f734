// Stand-in for Create's IWrenchable (not served by any registry): only the members this mod calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block that reacts to the wrench; by default it does not. */
public interface IWrenchable {
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Plays the sound of a block being wrenched off; the stand-in plays nothing. */
    static void playRemoveSound(Level world, BlockPos pos) {
    }
}
