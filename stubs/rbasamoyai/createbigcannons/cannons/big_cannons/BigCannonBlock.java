// Stand-in for Create Big Cannons' big-cannon blocks (host code not served by any registry): a cannon block (breech, chamber or barrel) facing along the bore.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class BigCannonBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    private static final BlockEntityType<BigCannonBlockEntity> TYPE =
            new BlockEntityType<>((pos, state) -> new BigCannonBlockEntity(BigCannonBlock.TYPE, pos, state), Set.of(), null);

    public BigCannonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The stub does not override getStateForPlacement, so a placed block keeps the default state,
     * which faces down. The Create Big Cannons blocks choose their facing when placed.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return TYPE.create(pos, state);
    }
}
