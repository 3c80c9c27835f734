/*
 * Tells clients to play a loader animation at a block, which may be inside a sub-level identified
 * by an optional UUID. The payload carries an end tick, slot and casing slot counts, a wheel index
 * and a consumePending flag. The handler forwards the payload unchanged to ClientPayloadHandlers.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AzLoaderAnimationPayload(BlockPos pos, UUID subLevelId, long playUntilTick,
                                       int slots, int casingSlots, int wheelIndex, boolean consumePending) implements CustomPacketPayload {
    public static final Type<AzLoaderAnimationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "az_loader_animation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AzLoaderAnimationPayload> STREAM_CODEC =
            StreamCodec.of(AzLoaderAnimationPayload::write, AzLoaderAnimationPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, AzLoaderAnimationPayload payload) {
        buffer.writeBlockPos(payload.pos);
        // A presence flag comes before the optional sub-level UUID, and read checks the same flag
        // before reading the UUID.
        buffer.writeBoolean(payload.subLevelId != null);
        if (payload.subLevelId != null) buffer.writeUUID(payload.subLevelId);
        // The end tick is written as a variable-length long, so small tick values take fewer
        // bytes.
        buffer.writeVarLong(payload.playUntilTick);
        buffer.writeVarInt(payload.slots);
        buffer.writeVarInt(payload.casingSlots);
        buffer.writeVarInt(payload.wheelIndex);
        buffer.writeBoolean(payload.consumePending);
    }

    /**
     * The reads must follow write's order field for field.
     */
    private static AzLoaderAnimationPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        UUID subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
        return new AzLoaderAnimationPayload(pos, subLevelId, buffer.readVarLong(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(AzLoaderAnimationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The dist check keeps the client-only handler from being called on a dedicated
            // server.
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleAzLoaderAnimation(payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
