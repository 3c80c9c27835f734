/*
 * Sends a short result message for an armor mesh menu to the client, where it goes to that menu's
 * result method if the menu is still open. The message is capped at 128 characters in both
 * directions.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorMeshResultPayload(int menu, String message
) implements CustomPacketPayload {
    public static final Type<ArmorMeshResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "armor_mesh_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorMeshResultPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.menu);
                b.writeUtf(p.message, 128);
            },
            b -> new ArmorMeshResultPayload(b.readVarInt(), b.readUtf(128)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ArmorMeshResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var menu = context.player().containerMenu;
            // A message for a menu that has since closed or been replaced carries a different
            // container id and is ignored.
            if (menu instanceof ArmorMeshMenu armorMenu && armorMenu.containerId == payload.menu) {
                armorMenu.result(payload.message);
            }
        });
    }
}
