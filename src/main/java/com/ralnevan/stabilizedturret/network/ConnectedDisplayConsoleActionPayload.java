/*
 * Sends one console action from the client to the connected display that a console controls. It
 * carries the console position, an optional sub-level id, the action, and two doubles whose
 * meaning depends on the action. Those are a range for the range setters, or values passed with
 * map point and cancel actions. It also carries an optional target id with a living flag. On the
 * server the handler resolves the console, settles control, resolves the display and dispatches
 * the action. It then sends the player a fresh console payload built from the console and display,
 * so their screen shows the result.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayConsoleBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ConnectedDisplayConsoleActionPayload(
        BlockPos consolePos,
        UUID consoleSubLevelId,
        Action action,
        double first,
        double second,
        UUID targetId,
        boolean targetLiving) implements CustomPacketPayload {

    /**
     * Sent as a varint ordinal, so the order of constants is the wire format and must match on
     * both sides.
     */
    public enum Action {
        SELECT_CANNON,
        SELECT_AIR_DEFENSE,
        SELECT_CRUISE,
        CYCLE_CRUISE_TYPE,
        TOGGLE_CRUISE_MULTI,
        SET_RADAR_RANGE,
        SET_DEFENSE_RANGE,
        SET_PROXIMITY_RANGE,
        TOGGLE_AUTOMATIC_ATTACK,
        TOGGLE_AUTOMATIC_DEFENSE,
        FIRE,
        CLEAR_TARGET,
        MAP_POINT,
        CANCEL_MAP_POINT,
        RELEASE_CONTROL,
        SELECT_BALLISTIC,
        CYCLE_BALLISTIC_TYPE
    }

    public static final Type<ConnectedDisplayConsoleActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "connected_display_console_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConnectedDisplayConsoleActionPayload> STREAM_CODEC =
            StreamCodec.of(ConnectedDisplayConsoleActionPayload::write, ConnectedDisplayConsoleActionPayload::read);

    /**
     * For actions without arguments: both doubles are zero, there is no target, and the living
     * flag is false.
     */
    public static ConnectedDisplayConsoleActionPayload simple(
            BlockPos consolePos,
            UUID consoleSubLevelId,
            Action action) {
        return new ConnectedDisplayConsoleActionPayload(
                consolePos, consoleSubLevelId, action, 0.0D, 0.0D, null, false);
    }

    /**
     * Nullable ids are each written behind a presence flag, and the reader must follow the same
     * field order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, ConnectedDisplayConsoleActionPayload payload) {
        buffer.writeBlockPos(payload.consolePos);
        buffer.writeBoolean(payload.consoleSubLevelId != null);
        if (payload.consoleSubLevelId != null) {
            buffer.writeUUID(payload.consoleSubLevelId);
        }
        buffer.writeVarInt(payload.action.ordinal());
        buffer.writeDouble(payload.first);
        buffer.writeDouble(payload.second);
        buffer.writeBoolean(payload.targetId != null);
        if (payload.targetId != null) {
            buffer.writeUUID(payload.targetId);
        }
        buffer.writeBoolean(payload.targetLiving);
    }

    private static ConnectedDisplayConsoleActionPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos consolePos = buffer.readBlockPos();
        UUID consoleSubLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
        // This rejects indices outside the enum before indexing into it. With 17 constants, only 0
        // to 16 are accepted; anything else throws and aborts decoding this payload.
        int actionIndex = buffer.readVarInt();
        if (actionIndex < 0 || actionIndex >= Action.values().length) {
            throw new IllegalArgumentException("Invalid connected display console action");
        }
        double first = buffer.readDouble();
        double second = buffer.readDouble();
        UUID targetId = buffer.readBoolean() ? buffer.readUUID() : null;
        boolean targetLiving = buffer.readBoolean();
        return new ConnectedDisplayConsoleActionPayload(
                consolePos,
                consoleSubLevelId,
                Action.values()[actionIndex],
                first,
                second,
                targetId,
                targetLiving);
    }

    public static void handle(ConnectedDisplayConsoleActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Non-server senders and NaN or infinite doubles are dropped before anything is
            // resolved, so range setters and map handlers only ever get finite values.
            if (!(context.player() instanceof ServerPlayer player)
                    || !Double.isFinite(payload.first) || !Double.isFinite(payload.second)) {
                return;
            }
            // Console lookup and its checks live in the state-request payload; a null result ends
            // the request.
            ConnectedDisplayConsoleBlockEntity console =
                    RequestConnectedDisplayConsoleStatePayload.resolveConsole(
                            player, payload.consolePos, payload.consoleSubLevelId);
            if (console == null) {
                return;
            }
            // Release is handled before the build and control checks, so a player can give up
            // control even without build permission. No state is sent back for it.
            if (payload.action == Action.RELEASE_CONTROL) {
                console.releaseControl(player);
                return;
            }
            // Every other action needs build permission and refreshControl returning true for this
            // player.
            if (!player.mayBuild() || !console.refreshControl(player)) {
                return;
            }

            ConnectedDisplayBlockEntity display = console.resolveDisplay();
            if (display == null) {
                return;
            }
            // Range actions use only the first value; the map point and cancel actions pass both
            // values with the target id and living flag.
            switch (payload.action) {
                case SELECT_CANNON ->
                        display.selectWeapon(ConnectedDisplayBlockEntity.WeaponCategory.CANNON);
                case SELECT_AIR_DEFENSE ->
                        display.selectWeapon(ConnectedDisplayBlockEntity.WeaponCategory.AIR_DEFENSE);
                case SELECT_CRUISE ->
                        display.selectWeapon(ConnectedDisplayBlockEntity.WeaponCategory.CRUISE);
                case SELECT_BALLISTIC ->
                        display.selectWeapon(ConnectedDisplayBlockEntity.WeaponCategory.BALLISTIC);
                case CYCLE_CRUISE_TYPE -> display.cycleCruiseMissileType();
                case TOGGLE_CRUISE_MULTI -> display.toggleCruiseMultiSelect();
                case CYCLE_BALLISTIC_TYPE -> display.cycleBallisticMissileType();
                case SET_RADAR_RANGE -> display.setRadarRange(payload.first);
                case SET_DEFENSE_RANGE -> display.setAutomaticMissileDefenseRange(payload.first);
                case SET_PROXIMITY_RANGE -> display.setMissileProximityRange(payload.first);
                case TOGGLE_AUTOMATIC_ATTACK -> display.toggleAutomaticAttack();
                case TOGGLE_AUTOMATIC_DEFENSE -> display.toggleAutomaticMissileDefense();
                case FIRE -> display.requestContextFire();
                case CLEAR_TARGET -> display.clearSelectedTarget();
                case MAP_POINT -> display.handleConsoleMapInteraction(
                        payload.targetId, payload.targetLiving, payload.first, payload.second);
                case CANCEL_MAP_POINT -> display.handleConsoleMapCancel(
                        payload.targetId, payload.targetLiving, payload.first, payload.second);
                // Already handled above, but the empty arm keeps every constant covered in the
                // switch.
                case RELEASE_CONTROL -> { }
            }
            // Runs after every dispatched action, so the client's screen reflects what the display
            // holds on the server and not what the client sent.
            PacketDistributor.sendToPlayer(
                    player, OpenConnectedDisplayConsolePayload.from(console, display));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
