/*
 * Sends the client's world yaw and pitch to the server, where handle records them for the sending
 * player through MianbaoRemoteWeaponStationDirectAimCompat.recordIndependentView on the main
 * thread. The angles travel as two raw floats, and this payload applies no range or finiteness
 * check to them.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.MianbaoRemoteWeaponStationDirectAimCompat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client view direction (world yaw and pitch) for remote weapon station aiming.
 */
public record RemoteWeaponStationAimPayload(float worldYaw, float worldPitch) implements CustomPacketPayload {
    public static final Type<RemoteWeaponStationAimPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "remote_weapon_station_aim"));
    /**
     * Yaw is written before pitch and read back in that order, which relies on left-to-right
     * evaluation of the constructor arguments.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWeaponStationAimPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeFloat(payload.worldYaw);
                        buffer.writeFloat(payload.worldPitch);
                    },
                    buffer -> new RemoteWeaponStationAimPayload(buffer.readFloat(), buffer.readFloat())
            );

    public static void handle(RemoteWeaponStationAimPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer context records a view; other contexts drop the packet.
            if (context.player() instanceof ServerPlayer player) {
                MianbaoRemoteWeaponStationDirectAimCompat.recordIndependentView(
                        player,
                        payload.worldYaw,
                        payload.worldPitch
                );
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
