/*
 * A variant of the Yuushya medium-cannon barrel that differs only in its codec and in the block
 * entity type it creates; facing, state properties, connection and material all come from the
 * parent.
 */
package com.ralnevan.stabilizedturret.content.cannon.compat;

import com.mojang.serialization.MapCodec;
import com.yuushya.modelling.registries.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The barrel made from a Yuushya show block; it keeps the show block entity. */
public class YuushyaShowMediumCannonBarrelBlock extends YuushyaMediumCannonBarrelBlock {
    /**
     * A codec of its own, so decoding yields this subclass rather than the parent barrel.
     */
    public static final MapCodec<YuushyaShowMediumCannonBarrelBlock> CODEC = simpleCodec(YuushyaShowMediumCannonBarrelBlock::new);

    public YuushyaShowMediumCannonBarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Replaces the parent's item block entity type with the show block entity type. The
        // position and state are passed through unchanged.
        return BlockEntityRegistry.SHOW_BLOCK_ENTITY.get().create(pos, state);
    }
}
