/*
 * Carries a block position, an optional body id and a display flag to the server, where the
 * handler asks StructurePreviewAccess.host for a host block entity for the sending player. When a
 * host is returned, it replies to that same player with a StructurePreviewStatePayload built from
 * the host, the same body id and the same display flag.
 */
package com.ralnevan.stabilizedturret.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server for the structure preview state of a host block.
 */
public record RequestStructurePreviewPayload(BlockPos pos, UUID body, boolean display)
        implements CustomPacketPayload {
    public static final Type<RequestStructurePreviewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "request_structure_preview"));

    /**
     * Wire layout is the position, then a presence flag, then the body UUID only if present, then
     * the display flag. The reader consumes these in exactly that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestStructurePreviewPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeBlockPos(payload.pos);
                        // The body id may be null, so a flag precedes it to tell the reader
                        // whether a UUID follows.
                        buffer.writeBoolean(payload.body != null);
                        if (payload.body != null) {
                            buffer.writeUUID(payload.body);
                        }
                        buffer.writeBoolean(payload.display);
                    },
                    buffer -> new RequestStructurePreviewPayload(
                            buffer.readBlockPos(),
                            buffer.readBoolean() ? buffer.readUUID() : null,
                            buffer.readBoolean()
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestStructurePreviewPayload payload, IPayloadContext context) {
        // The lookup is deferred from the network thread to the main game thread before the world
        // is touched.
        context.enqueueWork(() -> {
            // Any context player that is not a ServerPlayer gets no lookup and no reply.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            BlockEntity host = StructurePreviewAccess.host(player, payload.pos, payload.body, payload.display);
            // A null host means no reply is sent at all, so the requester gets no state back.
            if (host != null) {
                PacketDistributor.sendToPlayer(
                        player,
                        StructurePreviewStatePayload.from(host, payload.body, payload.display));
            }
        });
    }
}
