/*
 * Client-to-server request to install an edited armor mesh on a poly block. apply runs its checks
 * in a fixed order: menu and permission, then block state, then revision, then the no-change
 * shortcut, then the edit gate. Only after all of these does it install the mesh and report the
 * change. handle always replies with apply's result key in an ArmorMeshResultPayload.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.armor.ArmorMeshMenu;
import com.ralnevan.stabilizedturret.content.armor.EditableArmorMesh;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorAccess;
import com.ralnevan.stabilizedturret.copypoly.PolyBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Applies an edited armor mesh to a damaged poly block. The server checks the open menu, the
 * position and the revision before installing it, and replies with an empty string on success or
 * an error key otherwise.
 */
public record ApplyArmorMeshPayload(int menu, BlockPos pos, int revision, EditableArmorMesh mesh, boolean confirmed)
        implements CustomPacketPayload {
    public static final Type<ApplyArmorMeshPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "apply_armor_mesh"));
    /**
     * The mesh body is written and read by EditableArmorMesh's own encode and decode, between the
     * revision and the confirmed flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ApplyArmorMeshPayload> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> {
                buf.writeVarInt(packet.menu);
                buf.writeBlockPos(packet.pos);
                buf.writeVarInt(packet.revision);
                packet.mesh.encode(buf);
                buf.writeBoolean(packet.confirmed);
            }, buf -> new ApplyArmorMeshPayload(buf.readVarInt(), buf.readBlockPos(), buf.readVarInt(),
                    EditableArmorMesh.decode(buf), buf.readBoolean()));

    public ApplyArmorMeshPayload(int menu, BlockPos pos, int revision, EditableArmorMesh mesh) {
        this(menu, pos, revision, mesh, false);
    }

    public static String apply(ServerPlayer player, ApplyArmorMeshPayload request) {
        if (!(player.containerMenu instanceof ArmorMeshMenu menu) || menu.containerId != request.menu
                || !menu.pos.equals(request.pos) || !menu.stillValid(player)
                || !player.level().mayInteract(player, request.pos)) return "permission";
        if (!(player.level().getBlockEntity(request.pos) instanceof PolyBlockEntity block)
                || !(block instanceof PolyArmorAccess access)
                || !access.fireControl$armorDamage().damaged()) return "changed";
        // The revision must match both the menu and the block. For example, a request with
        // revision 3 while the block is at 4 returns changed.
        if (request.revision != menu.revision || request.revision != block.revision()) return "changed";
        // An unconfirmed mesh identical to the menu's snapshot returns success before
        // tryBeginEdit, so no edit is started.
        if (!request.confirmed && request.mesh.equals(menu.snapshot())) return "";
        if (!block.tryBeginEdit()) return "rate";
        try {
            // The IllegalArgumentException message becomes the reply key. fireControl$armorChanged
            // runs only when the install did not throw.
            access.fireControl$armorDamage().installKeepingHoles(request.mesh, request.confirmed);
            access.fireControl$armorChanged();
            return "";
        } catch (IllegalArgumentException failure) {
            return failure.getMessage();
        }
    }

    public static void handle(ApplyArmorMeshPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A reply is sent for every request from a ServerPlayer, whether apply succeeds or
            // fails.
            PacketDistributor.sendToPlayer(player, new ArmorMeshResultPayload(
                    payload.menu, apply(player, payload)));
        });
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
