/*
 * Defines a horizontal-facing console block that forwards players to the screen of a display bound
 * in its block entity. On use, the server resolves that display and tries to reserve the console
 * for the player. It then either reports, as an action-bar message, why it cannot open, or sends a
 * payload that opens the console screen on that player's client. Rotation and mirroring only turn
 * FACING.
 */
package com.ralnevan.stabilizedturret.content.display;

import com.ralnevan.stabilizedturret.network.OpenConnectedDisplayConsolePayload;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Console that opens the control screen of its bound display for one player at a time.
 */
public final class ConnectedDisplayConsoleBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ConnectedDisplayConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(ConnectedDisplayConsoleBlock::new);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConnectedDisplayConsoleBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Gives up only when the block entity is missing or of another type.
        if (!(level.getBlockEntity(pos) instanceof ConnectedDisplayConsoleBlockEntity console)) {
            return InteractionResult.PASS;
        }
        // Binding and control checks run on the server alone, which holds the binding and the
        // current user.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            ConnectedDisplayBlockEntity display = console.resolveDisplay();
            if (display == null) {
                player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.display_console.not_bound"), true);
            } else if (!console.tryAcquireControl(serverPlayer)) {
                player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.display_console.in_use"), true);
            } else {
                // The payload is built from both the console and the resolved display, so the
                // screen opens with the display's current state.
                PacketDistributor.sendToPlayer(serverPlayer,
                    OpenConnectedDisplayConsolePayload.from(console, display));
            }
        }
        // Success is returned on both sides even when a message was shown instead, so the click
        // never passes to other interactions.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror implies for the current facing,
        // then applied through rotate.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
