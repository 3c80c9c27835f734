/*
 * Carries a player's remote-control state: whether it is active, whether it is the advanced kind,
 * and a hub block position. On receipt it records that state in RemoteControlTracker for the
 * sending player. The handler does anything only when the context player is a ServerPlayer.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.RemoteControlTracker;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RemoteControlStatePayload(boolean active, boolean advanced, BlockPos hubPos) implements CustomPacketPayload {

    public static final Type<RemoteControlStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "remote_control_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteControlStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeBoolean(payload.active);
                        buffer.writeBoolean(payload.advanced);
                        buffer.writeBlockPos(payload.hubPos);
                    },
                    buffer -> new RemoteControlStatePayload(buffer.readBoolean(), buffer.readBoolean(), buffer.readBlockPos())
            );

    public static void handle(RemoteControlStatePayload payload, IPayloadContext context) {
        // enqueueWork moves the tracker update onto the main thread, out of the network handler.
        context.enqueueWork(() -> {
            Player entity = context.player();
            // The instanceof check skips any context whose player is not a ServerPlayer.
            if (entity instanceof ServerPlayer player) {
                // The advanced flag selects the ADVANCED controller type; false maps to NORMAL.
                RemoteControlTracker.update(player, payload.active, payload.advanced ? RemoteControllerCompat.Type.ADVANCED : RemoteControllerCompat.Type.NORMAL, payload.hubPos);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
