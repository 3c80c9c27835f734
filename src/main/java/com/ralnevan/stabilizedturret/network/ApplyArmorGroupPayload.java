/*
 * Client-to-server request that applies a packed armor group graph for an open menu. The server
 * checks that the player's open menu is an ArmorGroupMenu with the matching container id, applies
 * the graph, and replies with a PolyPackets.Result carrying the menu id and the outcome.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.armor.ArmorGroupMenu;
import com.ralnevan.stabilizedturret.copypoly.PolyPackets;
import com.ralnevan.stabilizedturret.copypoly.api.PolyShape;
import com.ralnevan.stabilizedturret.copypoly.geometry.ShapeBounds;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Applies the armor group graph edited in the open {@link ArmorGroupMenu} and sends the result back
 * to the player.
 */
public record ApplyArmorGroupPayload(int menu, int[] graph, boolean confirmed) implements CustomPacketPayload {
    public static final Type<ApplyArmorGroupPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "apply_armor_group"));
    /**
     * This caps the array length that readVarIntArray accepts when decoding. The cap is derived
     * from the 32 by 16 by 16 shape bounds, so a longer length prefix fails to decode.
     */
    private static final int MAX_GRAPH = PolyShape.maxPacked(new ShapeBounds(32, 16, 16));
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyArmorGroupPayload> CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeVarInt(packet.menu);
                buf.writeVarIntArray(packet.graph);
                buf.writeBoolean(packet.confirmed);
            },
            buf -> new ApplyArmorGroupPayload(buf.readVarInt(), buf.readVarIntArray(MAX_GRAPH), buf.readBoolean())
    );

    /**
     * Builds an unconfirmed request, with confirmed set to false.
     */
    public ApplyArmorGroupPayload(int menu, int[] graph) { this(menu, graph, false); }

    public static void handle(ApplyArmorGroupPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A packet meant for a closed or different menu is dropped without any reply. Each of
            // the three guards returns early.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof ArmorGroupMenu menu)
                    || menu.containerId != payload.menu) {
                return;
            }
            // The graph is applied on the main thread, and the result goes only to the sending
            // player.
            PacketDistributor.sendToPlayer(player,
                    new PolyPackets.Result(payload.menu, menu.apply(player, payload.graph, payload.confirmed)));
        });
    }

    @Override public Type<ApplyArmorGroupPayload> type() { return TYPE; }
}
