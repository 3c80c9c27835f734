/*
 * A block whose only behaviour is carrying a WirelessSignalProcessorBlockEntity. It creates that
 * entity for each placed block and renders as an ordinary model. On the server it installs a
 * ticker that runs WirelessSignalProcessorBlockEntity.serverTick, so any per-tick processor work
 * happens there and never on the client.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The processor that wireless controllers pair with; its block entity restores stored wires. */
public class WirelessSignalProcessorBlock extends BaseEntityBlock {
    /**
     * Built from the properties constructor and returned by codec(), so the block type can be
     * serialized.
     */
    public static final MapCodec<WirelessSignalProcessorBlock> CODEC = simpleCodec(WirelessSignalProcessorBlock::new);

    public WirelessSignalProcessorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so this override is needed for the
        // block's baked model to be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WirelessSignalProcessorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Clients get no ticker. createTickerHelper returns null when the requested type is not
        // WIRELESS_SIGNAL_PROCESSOR, so only this processor's entity is ticked.
        return level.isClientSide ? null
                : createTickerHelper(blockEntityType, ModBlockEntities.WIRELESS_SIGNAL_PROCESSOR.get(),
                        WirelessSignalProcessorBlockEntity::serverTick);
    }
}
