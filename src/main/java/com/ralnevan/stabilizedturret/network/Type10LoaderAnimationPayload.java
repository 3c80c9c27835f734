/*
 * Cues a Type 10 loader animation on the client, naming a block position, an optional sub-level
 * id, the tick to play until, and slot counts. Encoding and decoding live in the private write and
 * read methods, which must keep the same field order. The handler passes the payload to
 * ClientPayloadHandlers on the main thread, only on the client distribution.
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

/** Type 10 loader animation cue sent to the client. */
public record Type10LoaderAnimationPayload(BlockPos pos, UUID subLevelId, long playUntilTick,
        int slots, int cycleSlot) implements CustomPacketPayload {
    public static final Type<Type10LoaderAnimationPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "type_10_loader_animation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, Type10LoaderAnimationPayload> STREAM_CODEC =
            StreamCodec.of(Type10LoaderAnimationPayload::write, Type10LoaderAnimationPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, Type10LoaderAnimationPayload payload) {
        buffer.writeBlockPos(payload.pos);
        // The sub-level id is optional; a false flag decodes as null.
        buffer.writeBoolean(payload.subLevelId != null);
        if (payload.subLevelId != null) buffer.writeUUID(payload.subLevelId);
        // A var-long keeps small tick values short on the wire while holding the full long range.
        buffer.writeVarLong(payload.playUntilTick);
        buffer.writeVarInt(payload.slots);
        buffer.writeVarInt(payload.cycleSlot);
    }

    private static Type10LoaderAnimationPayload read(RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        UUID subLevelId = buffer.readBoolean() ? buffer.readUUID() : null;
        // Java evaluates arguments left to right, so the three trailing reads come in write order:
        // playUntilTick, slots, cycleSlot.
        return new Type10LoaderAnimationPayload(pos, subLevelId, buffer.readVarLong(),
                buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(Type10LoaderAnimationPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleType10LoaderAnimation(payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
