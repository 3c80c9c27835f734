/*
 * Sends the client's trigger flag to the server, where handle passes it, with the sending player,
 * to MianbaoRemoteWeaponStationControlHandler.updateTrigger on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.MianbaoRemoteWeaponStationControlHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client trigger state for the remote weapon station. */
public record RemoteWeaponStationInputPayload(boolean firing) implements CustomPacketPayload {
    public static final Type<RemoteWeaponStationInputPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "remote_weapon_station_input"));
    /**
     * One boolean on the wire: true while firing, false once released.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWeaponStationInputPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeBoolean(payload.firing),
                    buffer -> new RemoteWeaponStationInputPayload(buffer.readBoolean())
            );

    /**
     * enqueueWork moves the update onto the main thread, and a context without a ServerPlayer is
     * ignored.
     */
    public static void handle(RemoteWeaponStationInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MianbaoRemoteWeaponStationControlHandler.updateTrigger(player, payload.firing);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
