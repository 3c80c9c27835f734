/*
 * Carries a block position, an optional sub-level id and a channel string through a hand-written
 * codec, and on receipt queues a call that opens the IFF transponder screen. write and read must
 * keep the same field order and the same channel limit, because the stream holds no field tags.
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

public record OpenIffTransponderPayload(BlockPos pos, @Nullable UUID subLevelId, String channel) implements CustomPacketPayload {

    public static final Type<OpenIffTransponderPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_iff_transponder"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenIffTransponderPayload> STREAM_CODEC =
            StreamCodec.of(OpenIffTransponderPayload::write, OpenIffTransponderPayload::read);

    private static void write(RegistryFriendlyByteBuf buf, OpenIffTransponderPayload p) {
        buf.writeBlockPos(p.pos);
        // A presence flag comes before the id. A null id costs one false byte and no UUID; a set
        // id writes true and then its 16 bytes.
        buf.writeBoolean(p.subLevelId != null);
        if (p.subLevelId != null) buf.writeUUID(p.subLevelId);
        // The channel is capped at 9 characters, and readUtf on the other side uses the same cap.
        buf.writeUtf(p.channel, 9);
    }

    private static OpenIffTransponderPayload read(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        UUID id = buf.readBoolean() ? buf.readUUID() : null;
        return new OpenIffTransponderPayload(pos, id, buf.readUtf(9));
    }

    public static void handle(OpenIffTransponderPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only the physical client opens the screen; anywhere else the queued task does
            // nothing.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.openIffTransponder(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
