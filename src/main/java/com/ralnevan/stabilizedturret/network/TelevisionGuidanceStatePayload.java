/*
 * Sends television-missile guidance state to the client: whether guidance is active, the optional
 * missile id and the remaining ticks. The handler forwards the payload to ClientPayloadHandlers on
 * the main thread, only on the client distribution.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Television-missile guidance state sent to the client. */
public record TelevisionGuidanceStatePayload(boolean active, UUID missileId, int remainingTicks)
        implements CustomPacketPayload {
    public static final Type<TelevisionGuidanceStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "television_guidance_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TelevisionGuidanceStatePayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBoolean(payload.active);
                // A presence flag stands in for a null missile id, and the decoder reads the UUID
                // only when the flag is true.
                buffer.writeBoolean(payload.missileId != null);
                if (payload.missileId != null) buffer.writeUUID(payload.missileId);
                // Negative tick counts are clamped before writing, so -3 arrives as 0 and the
                // receiver never decodes a negative value.
                buffer.writeVarInt(Math.max(0, payload.remainingTicks));
            }, buffer -> new TelevisionGuidanceStatePayload(
                    buffer.readBoolean(), buffer.readBoolean() ? buffer.readUUID() : null,
                    buffer.readVarInt()));

    public static void handle(TelevisionGuidanceStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps client-only handler code from being reached on a dedicated
            // server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleTelevisionGuidanceState(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
