/*
 * Client-to-server request that sets the channel string of an IFF transponder. The transponder is
 * found by its block position and, when present, the UUID of the sub-level it sits in. The codec
 * puts a boolean before the optional UUID and caps the channel at 9 characters. The handler
 * validates the channel first, then looks up the loaded transponder and checks edit distance
 * against the transponder itself rather than the raw position.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.iff.IffTransponderBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record SetIffChannelPayload(BlockPos pos, @Nullable UUID subLevelId,
                                   String channel) implements CustomPacketPayload {
    public static final Type<SetIffChannelPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_iff_channel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetIffChannelPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> write(b, p),
            b -> read(b)
    );
    private static void write(RegistryFriendlyByteBuf b, SetIffChannelPayload p) {
        b.writeBlockPos(p.pos);
        // This presence flag is what read tests before pulling a UUID, so a null subLevelId is
        // sent as a single false byte.
        b.writeBoolean(p.subLevelId != null);
        if (p.subLevelId != null) b.writeUUID(p.subLevelId);
        b.writeUtf(p.channel, 9);
    }
    private static SetIffChannelPayload read(RegistryFriendlyByteBuf b) {
        BlockPos pos = b.readBlockPos();
        UUID sub = b.readBoolean() ? b.readUUID() : null;
        return new SetIffChannelPayload(pos, sub, b.readUtf(9));
    }

    public static void handle(SetIffChannelPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player) || !IffTransponderBlockEntity.isValidChannel(p.channel)) return;
            IffTransponderBlockEntity transponder = IffTransponderBlockEntity.findLoaded(player, p.pos, p.subLevelId);
            // A null result from findLoaded ends the request with no change and no reply.
            if (transponder != null && C2SWriteAuthorization.canEditNearby(player, transponder))
                transponder.setChannel(p.channel);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
