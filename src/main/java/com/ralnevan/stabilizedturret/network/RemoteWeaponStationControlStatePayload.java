/*
 * Carries a single flag from server to client saying whether remote weapon station control is
 * active; handle passes it to RemoteWeaponStationControlClient.accept on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.RemoteWeaponStationControlClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RemoteWeaponStationControlStatePayload(boolean active) implements CustomPacketPayload {
    public static final Type<RemoteWeaponStationControlStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control",
                    "remote_weapon_station_control_state"
            ));
    /**
     * Encoded as one boolean, and decoding reads exactly that boolean back.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteWeaponStationControlStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeBoolean(payload.active),
                    buffer -> new RemoteWeaponStationControlStatePayload(buffer.readBoolean())
            );

    public static void handle(RemoteWeaponStationControlStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Guards the client-only class so it is never invoked on a dedicated server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                RemoteWeaponStationControlClient.accept(payload.active);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
