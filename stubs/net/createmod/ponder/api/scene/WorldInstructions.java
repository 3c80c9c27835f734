// Stand-in for Ponder's WorldInstructions (not served by any registry): only the members this mod calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Places blocks in the scene's world (held by the scene). */
public class WorldInstructions {
    private final SceneBuilder scene;

    WorldInstructions(SceneBuilder scene) {
        this.scene = scene;
    }

    public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
        scene.blocks.put(pos.immutable(), state);
    }

    public void setBlocks(Selection selection, BlockState state, boolean spawnParticles) {
        for (BlockPos pos : selection.positions()) scene.blocks.put(pos, state);
    }

    public void showSection(Selection selection, Direction fadeInDirection) {
    }
}
