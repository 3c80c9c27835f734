/*
 * Tells clients to start or stop the loading animation for one maid entity, identified by UUID,
 * with a duration in ticks. The handler drops anything not on the clientbound flow. Otherwise it
 * forwards the payload to ClientPayloadHandlers on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * Here active switches the animation on or off, and durationTicks is sent as a VarInt, so small
 * tick counts take one or two bytes.
 */
public record MaidLoadingAnimationPayload(
        UUID maidId,
        boolean active,
        int durationTicks
) implements CustomPacketPayload {
    public static final Type<MaidLoadingAnimationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "maid_loading_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MaidLoadingAnimationPayload> STREAM_CODEC =
            StreamCodec.of(MaidLoadingAnimationPayload::encode, MaidLoadingAnimationPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, MaidLoadingAnimationPayload value) {
        buffer.writeUUID(value.maidId);
        buffer.writeBoolean(value.active);
        buffer.writeVarInt(value.durationTicks);
    }

    /**
     * Reads the UUID, the boolean and the VarInt in the order encode writes them.
     */
    private static MaidLoadingAnimationPayload decode(RegistryFriendlyByteBuf buffer) {
        return new MaidLoadingAnimationPayload(buffer.readUUID(), buffer.readBoolean(), buffer.readVarInt());
    }

    public static void handle(MaidLoadingAnimationPayload payload, IPayloadContext context) {
        // This guard keeps the handler a no-op if the payload arrives serverbound.
        if (!context.flow().isClientbound()) return;
        context.enqueueWork(() -> ClientPayloadHandlers.handleMaidLoadingAnimation(payload));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
