/*
 * Defines a horizontally facing controller block whose block entity holds all turret, radar and
 * frequency settings. An empty-hand click opens the settings screen: the server reads every
 * setting from the block entity and sends it to the clicking player in one payload. A sneaking
 * click with an empty hand instead toggles binding inspection for that player. A sneaking click
 * with an item assigns the item to the controller's next frequency and reports which one was
 * chosen. Ticking is handed to the block entity's static tick method.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.network.OpenControllerPayload;
import com.ralnevan.stabilizedturret.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class StabilizerControllerBlock extends BaseEntityBlock {
    /**
     * Only the four horizontal directions are allowed; the constructor sets the default to NORTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Returned by codec(), which BaseEntityBlock requires; simpleCodec rebuilds the block from its
     * Properties alone, so no state beyond the properties is serialized.
     */
    public static final MapCodec<StabilizerControllerBlock> CODEC = simpleCodec(StabilizerControllerBlock::new);

    public StabilizerControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The placer's horizontal look direction is reversed so the front faces the player: a
        // player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so this override is what makes the
        // block's JSON model draw.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StabilizerControllerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking with an empty hand toggles inspection. The work runs only on the server with a
        // real ServerPlayer, while the client still returns success so the hand swings.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller) {
                BindingInspectionHandler.toggle(serverPlayer, controller);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller
                && player instanceof ServerPlayer serverPlayer) {
            boolean podTerminalAvailable = controller.hasRemoteTerminal();
            // Argument order must match the OpenControllerPayload constructor exactly. Vectors are
            // split into x, y and z components, and remote head aim is reported only when a pod
            // terminal is available. For each bound device, the per-bearing depression, elevation,
            // speed, reversed flag, head-hidden flag and offset come from getBearingSettings only
            // for YAW and PITCH slots. Other slots get NaN, false and 0.0 instead, and only YAW
            // slots carry real yaw limits, with UNLIMITED used everywhere else.
            PacketDistributor.sendToPlayer(serverPlayer, new OpenControllerPayload(pos,
                    ControllerTracker.controllerSubLevelId(controller),
                    controller.getDepressionLimitDegrees(), controller.getElevationLimitDegrees(),
                    controller.getYawSpeedDegreesPerSecond(), controller.getYawLimits(),
                    controller.getPitchSpeedDegreesPerSecond(),
                    controller.isYawReversed(), controller.isPitchReversed(),
                    controller.isYawBearingHeadHidden(), controller.isPitchBearingHeadHidden(),
                    controller.getThirdPersonHeight(), controller.getViewAimOffsetX(), controller.getViewAimOffsetY(),
                    controller.getYawOffset().x, controller.getYawOffset().y, controller.getYawOffset().z,
                    controller.getPitchOffset().x, controller.getPitchOffset().y, controller.getPitchOffset().z,
                    controller.getScopeOffset().x, controller.getScopeOffset().y, controller.getScopeOffset().z,
                    controller.getScopePreset().ordinal(), controller.isStabilizerEnabled(),
                    controller.isStabilizerReactionEnabled(), controller.getCannonRecoilMagnitude(),
                    controller.isMobileShotCompensationEnabled(), controller.isHeadAimEnabled(),
                    controller.isRemoteHeadAimEnabled() && podTerminalAvailable, podTerminalAvailable,
                    controller.getPodCannonDepressionLimitDegrees(), controller.getPodCannonElevationLimitDegrees(),
                    controller.getRadarRange(), controller.getRadarDepression(), controller.getRadarElevation(),
                    controller.getAaProximityFuseRange(), controller.getRadarHudScale(),
                    controller.getRadarHudX(), controller.getRadarHudY(),
                    controller.getAircraftRadarPresets(), controller.getAircraftRadarSettingsAngles(),
                    controller.getAircraftRadarCaptureAngles(), controller.getAircraftProximityFuseRange(),
                    controller.getAircraftFuseSafetySeconds(),
                    controller.getAircraftRadarMinimumTargetSpeed(),
                    controller.getAircraftRadarHudScale(), controller.getAircraftRadarHudX(),
                    controller.getAircraftRadarHudY(), controller.getRwrRange(), controller.getRwrScale(),
                    controller.isAircraftRocketSalvoMode(),
                    controller.getFrequencyName(0, true), controller.getFrequencyName(0, false),
                    controller.getFrequencyName(1, true), controller.getFrequencyName(1, false),
                    controller.getFrequencyName(2, true), controller.getFrequencyName(2, false),
                    controller.getFrequencyName(3, true), controller.getFrequencyName(3, false),
                    controller.getFrequencyName(4, true), controller.getFrequencyName(4, false),
                    controller.getFrequencyName(5, true), controller.getFrequencyName(5, false),
                    controller.getFrequencyName(6, true), controller.getFrequencyName(6, false),
                    controller.getFrequencyName(7, true), controller.getFrequencyName(7, false),
                    controller.getFrequencyName(8, true), controller.getFrequencyName(8, false),
                    controller.getFrequencyName(9, true), controller.getFrequencyName(9, false),
                    // Frequency slot 14 is not sent.
                    controller.getFrequencyName(10, true), controller.getFrequencyName(10, false),
                    controller.getFrequencyName(11, true), controller.getFrequencyName(11, false),
                    controller.getFrequencyName(12, true), controller.getFrequencyName(12, false),
                    controller.getFrequencyName(13, true), controller.getFrequencyName(13, false),
                    controller.getFrequencyName(15, true), controller.getFrequencyName(15, false),
                    controller.getRemoteKeys(RemoteControllerCompat.Type.NORMAL),
                    controller.getRemoteKeys(RemoteControllerCompat.Type.ADVANCED),
                    controller.getBoundDevices().stream()
                    .map(device -> new OpenControllerPayload.BoundDevice(device.slot().name(), device.index(),
                    // Custom bearings use a fixed translation key instead of the block's own.
                    device.ref().isCustomBearing() ? "block.create_fire_control.custom_bearing"
                            : level.getBlockState(device.ref().pos()).getBlock().getDescriptionId(),
                            device.ref().pos(),
                            device.ref().subLevelId() != null, device.podMode(),
                            device.podOrder(), device.podReversed(),
                            controller.getBearingGroupIndex(device.slot(), device.index()),
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).depression()
                                    : Double.NaN,
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).elevation()
                                    : Double.NaN,
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).speed()
                                    : Double.NaN,
                            (device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH) && controller
                                    .getBearingSettings(device.slot(), device.ref()).reversed(),
                            (device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH) && controller
                                    .getBearingSettings(device.slot(), device.ref()).headHidden(),
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).offset().x : 0.0,
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).offset().y : 0.0,
                            device.slot() == BindingSlot.YAW || device.slot() == BindingSlot.PITCH
                                    ? controller.getBearingSettings(device.slot(), device.ref()).offset().z : 0.0,
                            device.slot() == BindingSlot.YAW
                                    ? controller.getBearingSettings(device.slot(), device.ref()).yawLimits()
                                    : YawLimits.UNLIMITED))
                            .toList(), controller.inputUiState(), controller.isVirtualScopeEnabled(),
                    controller.virtualScopeUnavailableReason()));
        }
        // Success is returned even when no block entity was found and nothing was sent, so the
        // click is never passed on to other handlers.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking with an empty stack reaches this method too, so the inspection toggle is
        // repeated here to behave the same whichever use path runs.
        if (player.isShiftKeyDown() && stack.isEmpty()) {
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                    && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller) {
                BindingInspectionHandler.toggle(serverPlayer, controller);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Without sneaking, the held item is ignored and the click falls through to
        // useWithoutItem, which opens the screen.
        if (!player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StabilizerControllerBlockEntity controller) {
            // assignNextFrequency picks the slot, and its returned number is appended to the
            // translation key, so each slot number needs its own message key.
            int frequency = controller.assignNextFrequency(stack);
            // The true flag shows the message on the action bar instead of in chat.
            player.displayClientMessage(
                    Component.translatable("message.create_fire_control.frequency.assigned." + frequency,
                            stack.getHoverName()), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // createTickerHelper returns a ticker only when the requested type is the controller's
        // type. There is no client-side check here, so tick runs on both logical sides and must
        // handle each itself.
        return createTickerHelper(blockEntityType, ModBlockEntities.STABILIZER_CONTROLLER.get(),
                (lvl, pos, st, be) -> StabilizerControllerBlockEntity.tick(lvl, pos, st, be));
    }
}
