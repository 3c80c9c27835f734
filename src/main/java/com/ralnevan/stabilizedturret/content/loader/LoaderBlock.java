package com.ralnevan.stabilizedturret.content.loader;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The loaders' block: horizontal-facing, drawn by its block entity's animated renderer. Right-click
 * with a supported cartridge loads one round; a loaded loader goes off when a projectile or an
 * explosion hits it.
 */
public abstract class LoaderBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected LoaderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The animated model is drawn by the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Hands one round to this loader's block entity; false when it takes none. */
    protected abstract boolean insertRound(BlockEntity blockEntity, ItemStack round);

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!LoaderAmmunition.isSupported(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && insertRound(level.getBlockEntity(pos), stack.copyWithCount(1))) {
            stack.consume(1, player);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        // Cannon shells set off a loaded loader where they strike (CbcProjectileMzLoaderDetonationMixin);
        // any other projectile does it here.
        if (!MzLoaderDetonation.isCbcProjectile(projectile)) MzLoaderDetonation.tryDetonate(level, hit.getBlockPos());
    }

    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // A loaded loader caught in an explosion goes off; an empty one is destroyed as usual.
        if (!MzLoaderDetonation.tryDetonateByExplosion(level, pos)) super.onBlockExploded(state, level, pos, explosion);
    }
}
