// Stand-in for the flight-control mod's IntegratedSailBlock (not served by any registry): only the members this mod calls.
package ace.flight.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A sail block; FACING is the direction its surface faces. */
public class IntegratedSailBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public IntegratedSailBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
