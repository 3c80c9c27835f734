/*
 * Asks the server to switch the barrel of a cannon block handled by the yuushya_modelling compat
 * code, given its position and one medium-barrel flag. handle runs on the server thread and passes
 * four guards in turn: a server player, the mod loaded, edit rights at the position, and a server
 * level. Only then does it hand the change to YuushyaCannonCompat.setBarrel.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * mediumCannonBarrel is a single boolean, so a request can choose between only two barrel states.
 */
public record SetYuushyaCannonTypePayload(BlockPos pos, boolean mediumCannonBarrel) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetYuushyaCannonTypePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_yuushya_cannon_type"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetYuushyaCannonTypePayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.pos);
                buf.writeBoolean(pkt.mediumCannonBarrel);
            },
            buf -> new SetYuushyaCannonTypePayload(buf.readBlockPos(), buf.readBoolean())
    );

    public static void handle(SetYuushyaCannonTypePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A client can send this even when the server lacks the mod. Such requests stop here,
            // before any compat code runs.
            if (!ModList.get().isLoaded("yuushya_modelling")) return;
            if (!C2SWriteAuthorization.canEditNearby(player, payload.pos)) return;
            // setBarrel needs a ServerLevel, so the player's level is narrowed to one; any other
            // level ends the request.
            if (!(player.level() instanceof ServerLevel level)) return;
            YuushyaCannonCompat.setBarrel(level, payload.pos, payload.mediumCannonBarrel);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
