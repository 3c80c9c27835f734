/*
 * Defines the transponder block, which stores its facing and indicator light in the block state
 * and keeps its data in an IffTransponderBlockEntity. When placed, the block faces the player who
 * placed it, and its indicator starts OFF. On the server, a right-click sends the clicking player
 * a payload with the block's position, sub-level id and current channel. Its block entity ticks on
 * the server only, through serverTick.
 */
package com.ralnevan.stabilizedturret.content.iff;

import com.ralnevan.stabilizedturret.network.OpenIffTransponderPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal-facing IFF transponder. The indicator shows whether friendly transponders on its
 * channel are detected; right-click opens the channel screen.
 */
public class IffTransponderBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Stored as a block-state property, so each indicator value is its own state, named by
     * getSerializedName below.
     */
    public static final EnumProperty<Indicator> INDICATOR = EnumProperty.create("indicator", Indicator.class);
    /**
     * Builds the block from its properties alone; codec() returns it.
     */
    public static final MapCodec<IffTransponderBlock> CODEC = simpleCodec(IffTransponderBlock::new);

    /** OFF while no channel is set, GREEN while a friend is detected, RED otherwise. */
    public enum Indicator implements StringRepresentable {
        OFF, GREEN, RED;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the state names as off, green and red under any default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public IffTransponderBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement changes only FACING, so a newly placed transponder always starts
        // with its indicator OFF.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(INDICATOR, Indicator.OFF));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or the setValue calls in the constructor would
        // fail on an unknown property.
        builder.add(FACING, INDICATOR);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal look direction is reversed so the front faces the placer; for
        // example, a player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock otherwise renders nothing, so the plain baked block model is requested
        // here.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new IffTransponderBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The server side acts only when the player is a ServerPlayer and the block entity here is
        // a transponder; otherwise nothing is sent.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof IffTransponderBlockEntity transponder) {
            // Sent only to the clicking player, carrying the current channel.
            PacketDistributor.sendToPlayer(serverPlayer,
                    new OpenIffTransponderPayload(pos, transponder.subLevelId(), transponder.getChannel()));
        }
        // Returns success on the client and consume on the server, whether or not a payload was
        // sent.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // Clients get no ticker; createTickerHelper yields null unless the type is
        // IFF_TRANSPONDER.
        return level.isClientSide ? null
                : createTickerHelper(blockEntityType, ModBlockEntities.IFF_TRANSPONDER.get(), IffTransponderBlockEntity::serverTick);
    }
}
