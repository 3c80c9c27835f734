/*
 * Delivers a full armor mesh snapshot to the client for an open ArmorMeshMenu. The header fields
 * are written before the mesh, which encodes and decodes itself. The handler installs the mesh
 * only if it matches the open menu.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArmorMeshSnapshotPayload(
        int menu, BlockPos pos, int revision, EditableArmorMesh mesh
) implements CustomPacketPayload {
    public static final Type<ArmorMeshSnapshotPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "armor_mesh_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArmorMeshSnapshotPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeVarInt(p.menu); b.writeBlockPos(p.pos); b.writeVarInt(p.revision);
                p.mesh.encode(b); },
            b -> new ArmorMeshSnapshotPayload(b.readVarInt(), b.readBlockPos(), b.readVarInt(),
                    EditableArmorMesh.decode(b)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ArmorMeshSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var menu = context.player().containerMenu;
            // All three checks must pass: the container id, the block position and the revision
            // must each match, so a snapshot from an older revision or from another block never
            // overwrites the menu's mesh.
            if (menu instanceof ArmorMeshMenu armorMenu && armorMenu.containerId == payload.menu
                    && armorMenu.pos.equals(payload.pos) && armorMenu.revision == payload.revision) {
                armorMenu.snapshot(payload.mesh);
            }
        });
    }
}
