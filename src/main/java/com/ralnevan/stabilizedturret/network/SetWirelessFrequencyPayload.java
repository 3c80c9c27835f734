/*
 * Lets a client set a wireless channel on a stabilizer controller. The codec sends the position,
 * the channel as a VarInt and the first flag. handle runs on the server thread and checks edit
 * rights at the position. It then looks up the block entity there, and only for a
 * StabilizerControllerBlockEntity with an in-range channel passes the channel, flag and the
 * player's main-hand item to setFrequency.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetWirelessFrequencyPayload(BlockPos pos, int channel, boolean first) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetWirelessFrequencyPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_wireless_frequency"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetWirelessFrequencyPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pos);
                // A VarInt still encodes negative or large values, so decoding alone does not
                // bound the channel; handle checks the range.
                buf.writeVarInt(pkt.channel);
                buf.writeBoolean(pkt.first);
            },
            buf -> new SetWirelessFrequencyPayload(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean())
    );

    public static void handle(SetWirelessFrequencyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Rights are checked on the raw position before the block entity is fetched, so a
            // position the player may not edit never gets a lookup.
            if (!C2SWriteAuthorization.canEditNearby(player, payload.pos)) return;
            BlockEntity blockEntity = player.level().getBlockEntity(payload.pos);
            if (blockEntity instanceof StabilizerControllerBlockEntity controller) {
                // Only channels 0 to 45 pass. For example, -1 or 46 is dropped silently with no
                // reply.
                if (payload.channel >= 0 && payload.channel < 46) {
                    // The main-hand item is read when the queued work runs, not when the client
                    // sent the packet.
                    controller.setFrequency(payload.channel, payload.first, player.getMainHandItem());
                }
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
