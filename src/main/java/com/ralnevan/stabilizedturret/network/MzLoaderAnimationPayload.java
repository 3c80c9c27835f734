/*
 * Sends a block position, an optional sub-level id, an end tick and slot, wheel and
 * consume-pending values for a loader animation. write and read mirror each other field by field,
 * and a boolean flag stands in for a null sub-level id. handle queues
 * ClientPayloadHandlers.handleMzLoaderAnimation on the context's work queue and calls it only when
 * the running distribution is the client.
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

import org.jetbrains.annotations.Nullable;

public record MzLoaderAnimationPayload(
        BlockPos pos,
        @Nullable UUID subLevelId,
        long playUntilTick,
        int slots,
        int wheelIndex,
        boolean consumePending
) implements CustomPacketPayload {
    public static final Type<MzLoaderAnimationPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "mz_loader_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MzLoaderAnimationPayload> STREAM_CODEC =
            StreamCodec.of(MzLoaderAnimationPayload::write, MzLoaderAnimationPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, MzLoaderAnimationPayload payload) {
        buffer.writeBlockPos(payload.pos);
        // The receiver reads this flag first; when it is false, no UUID bytes follow and read
        // yields null.
        buffer.writeBoolean(payload.subLevelId != null);
        if (payload.subLevelId != null) buffer.writeUUID(payload.subLevelId);
        // Var-length encodings keep small non-negative values short. Negative numbers still
        // round-trip but take the full width, for example 10 bytes for a negative long.
        buffer.writeVarLong(payload.playUntilTick);
        buffer.writeVarInt(payload.slots);
        buffer.writeVarInt(payload.wheelIndex);
        buffer.writeBoolean(payload.consumePending);
    }

    private static MzLoaderAnimationPayload read(RegistryFriendlyByteBuf buffer) {
        var pos = buffer.readBlockPos();
        var subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
        // Arguments are evaluated left to right, so the four remaining reads land in
        // playUntilTick, slots, wheelIndex and consumePending, in write order.
        return new MzLoaderAnimationPayload(pos, subLevelId, buffer.readVarLong(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(MzLoaderAnimationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleMzLoaderAnimation(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
