/*
 * Carries the client's steering direction for a television-guided missile to the server as three
 * raw doubles. The handler runs on the main thread and passes the vector, with the sending player,
 * to MianbaoOpticalMissileHandler.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.MianbaoOpticalMissileHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client steering direction for a television-guided missile. */
public record TelevisionGuidanceInputPayload(double x, double y, double z) implements CustomPacketPayload {
    public static final Type<TelevisionGuidanceInputPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "television_guidance_input"));

    /**
     * The components are encoded exactly as given; no normalization happens in this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TelevisionGuidanceInputPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeDouble(payload.x);
                buffer.writeDouble(payload.y);
                buffer.writeDouble(payload.z);
            }, buffer -> new TelevisionGuidanceInputPayload(
                    buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));

    public static void handle(TelevisionGuidanceInputPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player currentPlayer = context.player();
            // Only a server player triggers guidance, so the handler does nothing when the
            // context's player is not a ServerPlayer.
            if (currentPlayer instanceof ServerPlayer player) {
                MianbaoOpticalMissileHandler.acceptGuidanceDirection(player,
                        new Vec3(payload.x, payload.y, payload.z));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
