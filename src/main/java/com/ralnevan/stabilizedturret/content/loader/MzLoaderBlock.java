/*
 * Provides the MZ variant of LoaderBlock, binding facing, cartridge use and detonation to
 * MzLoaderBlockEntity. It creates that entity, passes each round from useItemOn to it, and ticks
 * it on the server only.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The MZ loader. */
public class MzLoaderBlock extends LoaderBlock {
    /**
     * Used by codec() below; it rebuilds the block from its properties.
     */
    public static final MapCodec<MzLoaderBlock> CODEC = simpleCodec(MzLoaderBlock::new);

    public MzLoaderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MzLoaderBlockEntity(pos, state);
    }

    @Override
    protected boolean insertRound(BlockEntity blockEntity, ItemStack round) {
        // A missing or foreign block entity makes this false, so the player's stack is left
        // unchanged.
        return blockEntity instanceof MzLoaderBlockEntity loader && loader.insertRound(round);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Only server levels tick; createTickerHelper returns null when the type is not MZ_LOADER.
        return level.isClientSide ? null
                : createTickerHelper(blockEntityType, ModBlockEntities.MZ_LOADER.get(), MzLoaderBlockEntity::serverTick);
    }
}
