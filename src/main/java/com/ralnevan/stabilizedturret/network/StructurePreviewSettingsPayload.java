/*
 * Applies a client's edited preview bearing settings to one yaw or pitch device bound to a
 * stabilizer controller or connected display, then sends back the host's preview state. The codec
 * carries the host position and optional body, the display flag, the role, the device position and
 * optional body, and the settings as NBT. handle rejects bad settings and roles, resolves host and
 * device through StructurePreviewAccess, and applies extra checks for custom bearings. It then
 * clamps and stores the settings and replies with StructurePreviewStatePayload.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import java.util.Objects;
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

public record StructurePreviewSettingsPayload(BlockPos hostPos, UUID hostBody, boolean display, String role,
        BlockPos pos, UUID body, PreviewBearingSettings settings) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StructurePreviewSettingsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "structure_preview_settings"));
    /**
     * Each optional UUID follows a presence flag. The role is capped at 8 characters on both
     * sides, which fits "PITCH". requireNonNull makes a missing NBT tag fail decoding instead of
     * reaching load.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructurePreviewSettingsPayload> STREAM_CODEC = StreamCodec.of((b,p)->{b.writeBlockPos(p.hostPos);b.writeBoolean(p.hostBody!=null);if(p.hostBody!=null)b.writeUUID(p.hostBody);b.writeBoolean(p.display);b.writeUtf(p.role,8);b.writeBlockPos(p.pos);b.writeBoolean(p.body!=null);if(p.body!=null)b.writeUUID(p.body);b.writeNbt(p.settings.save());}, b->new StructurePreviewSettingsPayload(b.readBlockPos(), b.readBoolean()?b.readUUID():null,b.readBoolean(),b.readUtf(8),b.readBlockPos(),b.readBoolean()?b.readUUID():null,PreviewBearingSettings.load(Objects.requireNonNull(b.readNbt()))));

    public static void handle(StructurePreviewSettingsPayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Settings that fail finite(), and any role other than YAW or PITCH, are dropped
            // before any lookup.
            if (!(context.player() instanceof ServerPlayer player) || !p.settings.finite() || (!p.role.equals("YAW") && !p.role.equals("PITCH"))) return;
            // A null host covers a wrong class, an unloaded chunk, a sub-level mismatch or refused
            // rights; all end silently.
            BlockEntity host = StructurePreviewAccess.host(player, p.hostPos, p.hostBody, p.display); if (host == null) return;
            StructurePreviewAccess.Device d = StructurePreviewAccess.bound(host, p.role, p.pos, p.body); if (d == null) return;
            // A custom bearing needs a pivot offset and a geometry revision equal to the bearing's
            // current one. If the client sent revision 3 while the bearing is at 4, the current
            // state is sent back instead, and nothing is stored.
            if (d.ref().isCustomBearing()) {
                CustomBearingEntity bearing = d.ref().resolveCustomBearing(host.getLevel());
                if (bearing == null || p.settings.pivotOffset() == null || p.settings.geometryRevision() != bearing.revision()) {
                    PacketDistributor.sendToPlayer(player, StructurePreviewStatePayload.from(host, p.hostBody, p.display));
                    return;
                }
            } else if (p.settings.pivotOffset() != null) return;
            // The settings are clamped before storing, and the clamped values are what the reply
            // reports.
            PreviewBearingSettings s = p.settings.clamped();
            // host returns only a controller or a display, so the else branch casts to the display
            // type.
            if (host instanceof StabilizerControllerBlockEntity c) c.setPreviewBearingSettings(d.slot(), d.ref(), s); else ((ConnectedDisplayBlockEntity) host).setPreviewBearingSettings(d.slot(), d.ref(), s);
            // The state is sent after storing, so the client sees the server's clamped values.
            PacketDistributor.sendToPlayer(player, StructurePreviewStatePayload.from(host, p.hostBody, p.display));
        });
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
