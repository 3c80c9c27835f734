// Stand-in for rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler (host/library code not served by any registry): only the members this mod calls.
package rbasamoyai.createbigcannons.block_armor_properties;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockArmorPropertiesHandler {
    /** Hardness from the block's destroy speed, toughness from its explosion resistance. */
    private static final BlockArmorPropertiesProvider DEFAULT = new BlockArmorPropertiesProvider() {
        @Override
        public double hardness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return Math.max(0.0F, state.getDestroySpeed(level, pos));
        }

        @Override
        public double toughness(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return state.getBlock().getExplosionResistance();
        }

        @Override
        public List<BlockState> containedBlockStates(Level level, BlockState state, BlockPos pos, boolean recurse) {
            return List.of(state);
        }
    };

    public static BlockArmorPropertiesProvider getProperties(BlockState state) {
        return getProperties(state.getBlock());
    }

    public static BlockArmorPropertiesProvider getProperties(Block block) {
        // The block argument is ignored, so every block gets this default here; Create Big Cannons
        // instead looks up armor properties set per block from data packs.
        return DEFAULT;
    }

    private BlockArmorPropertiesHandler() {
    }
}
