// Stand-in for riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech.MediumcannonBreechBlock (host/library code not served by any registry): only the members this mod calls.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon.breech;

import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MediumcannonBlock;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.MovesWithMediumcannonRecoilBarrel;
import riftyboi.cbcmodernwarfare.cannons.medium_cannon.material.MediumcannonMaterial;

public class MediumcannonBreechBlock extends Block implements MediumcannonBlock, MovesWithMediumcannonRecoilBarrel,
        IBE<MediumcannonBreechBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final MediumcannonMaterial material;

    public MediumcannonBreechBlock(BlockBehaviour.Properties properties, MediumcannonMaterial material) {
        super(properties);
        this.material = material;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public Class<MediumcannonBreechBlockEntity> getBlockEntityClass() {
        return MediumcannonBreechBlockEntity.class;
    }

    /**
     * A fixed null in this stub, so Create's IBE default newBlockEntity, which calls create on
     * this type, cannot make the breech's block entity; the real block returns its registered
     * block entity type.
     */
    @Override
    public BlockEntityType<? extends MediumcannonBreechBlockEntity> getBlockEntityType() {
        return null;
    }

    @Override
    public Direction getFacing(BlockState state) {
        return state.getValue(FACING);
    }

    /** The breech closes the back of the cannon, so it only connects on its facing side. */
    @Override
    public boolean canConnectToSide(BlockState state, Direction side) {
        return side == this.getFacing(state);
    }

    @Override
    public MediumcannonMaterial getMediumcannonMaterialInLevel(LevelAccessor level, BlockState state, BlockPos pos) {
        return this.material;
    }

    @Override
    public BlockState getMovingState(BlockState state) {
        return state;
    }
}
