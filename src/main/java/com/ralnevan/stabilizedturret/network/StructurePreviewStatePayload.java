/*
 * Builds, encodes and delivers a snapshot of a stabilizer controller's or connected display's
 * bound structure for a client preview screen. On the server, from() walks the host's bound
 * devices, attaches bearing settings to yaw and pitch entries, resolves a translation key for each
 * device's name, and gathers the body ids to draw; turretBodies() supplies the opaque turret
 * bodies from sub-level parent and child links. The codec guards every nullable field with a
 * presence flag, and both sides cap each list at 4096 entries. handle() hands the decoded payload
 * to the preview screen on the client's main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.StructurePreviewScreen;
import com.ralnevan.stabilizedturret.content.bearing.PreviewBearingSettings;
import com.ralnevan.stabilizedturret.content.bearing.PreviewTurretBodies;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearingEntity;
import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.iff.IffStructureTopology;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StructurePreviewStatePayload(BlockPos pos, UUID body, boolean display,
        List<UUID> bodies, List<UUID> opaqueBodies, List<Device> devices) implements CustomPacketPayload {
    public static final Type<StructurePreviewStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "structure_preview_state"));
    /**
     * The encoder and decoder must stay in the same field order; role is written with a
     * 64-character limit and name with 256, matching the reads below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructurePreviewStatePayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.writeBlockPos(payload.pos);
        buffer.writeBoolean(payload.body != null);
        if (payload.body != null) buffer.writeUUID(payload.body);
        buffer.writeBoolean(payload.display);
        buffer.writeVarInt(payload.bodies.size());
        payload.bodies.forEach(buffer::writeUUID);
        buffer.writeVarInt(payload.opaqueBodies.size());
        payload.opaqueBodies.forEach(buffer::writeUUID);
        buffer.writeVarInt(payload.devices.size());
        for (var d : payload.devices) {
            buffer.writeUtf(d.role, 64);
            buffer.writeBlockPos(d.pos);
            buffer.writeBoolean(d.body != null);
            if (d.body != null) buffer.writeUUID(d.body);
            buffer.writeUtf(d.name, 256);
            buffer.writeBoolean(d.settings != null);
            // Settings travel as NBT from save(); the decoder wraps readNbt in requireNonNull
            // because that call may return null, so a flagged entry without a tag fails decoding.
            if (d.settings != null) buffer.writeNbt(d.settings.save());
        }
    }, buffer -> {
        BlockPos pos = buffer.readBlockPos();
        UUID body = buffer.readBoolean() ? buffer.readUUID() : null;
        boolean display = buffer.readBoolean();
        // Each count is checked before its read loop, so a corrupt or hostile length fails fast
        // instead of running thousands of reads.
        int count = bounded(buffer.readVarInt());
        List<UUID> bodies = new ArrayList<>();
        for (int i = 0; i < count; i++) bodies.add(buffer.readUUID());
        count = bounded(buffer.readVarInt());
        List<UUID> opaqueBodies = new ArrayList<>();
        for (int i = 0; i < count; i++) opaqueBodies.add(buffer.readUUID());
        count = bounded(buffer.readVarInt());
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            devices.add(new Device(buffer.readUtf(64), buffer.readBlockPos(),
                    buffer.readBoolean() ? buffer.readUUID() : null, buffer.readUtf(256),
                    buffer.readBoolean() ? PreviewBearingSettings.load(Objects.requireNonNull(buffer.readNbt())) : null));
        }
        // List.copyOf returns unmodifiable lists, so the received payload cannot be altered after
        // decoding.
        return new StructurePreviewStatePayload(pos, body, display,
                List.copyOf(bodies), List.copyOf(opaqueBodies), List.copyOf(devices));
    });

    // Rejects negative or oversized list lengths read from the network.
    private static int bounded(int count) {
        // A count of 5000 or -1 throws here and aborts decoding of the whole packet.
        if (count < 0 || count > 4096) throw new IllegalArgumentException("Invalid structure preview count");
        return count;
    }

    /**
     * Server side. Devices stop at 4096. The body set starts with the structure expanded from the
     * selected body, then adds each device's body, then the opaque turret bodies; the
     * LinkedHashSet keeps that order and drops repeats, so a body that is both bound and opaque is
     * listed once.
     */
    static StructurePreviewStatePayload from(BlockEntity host, UUID body, boolean display) {
        List<Device> result = new ArrayList<>();
        for (var d : StructurePreviewAccess.devices(host)) {
            if (result.size() >= 4096) break;
            PreviewBearingSettings settings = null;
            // Only yaw and pitch slots get settings; every other device keeps null.
            if ((d.slot() == BindingSlot.YAW || d.slot() == BindingSlot.PITCH)) {
                // A controller's settings are copied field by field into a preview record; any
                // other host is read as a connected display.
                if (host instanceof StabilizerControllerBlockEntity controller) {
                    var s = controller.getBearingSettings(d.slot(), d.ref());
                    settings = new PreviewBearingSettings(s.depression(), s.elevation(), s.speed(),
                            s.reversed(), s.headHidden(), s.offset(), s.yawLimits());
                } else {
                    settings = ((ConnectedDisplayBlockEntity) host).getPreviewBearingSettings(d.slot(), d.ref());
                }
                // A custom bearing takes its offsets and revision from the live entity; if the
                // entity cannot be resolved, settings become null.
                if (d.ref().isCustomBearing()) {
                    CustomBearingEntity bearing = d.ref().resolveCustomBearing(host.getLevel());
                    settings = (bearing == null) ? null
                            : settings.withGeometry(bearing.settings().offset(),
                                    bearing.settings().pivotOffset(), bearing.revision());
                }
            }
            // The name is a translation key: the custom bearing block's key, else the key of the
            // block at the device position when the reference is valid and its chunk is loaded,
            // else an "unloaded" key, so the block state is never read from an unloaded chunk.
            String name = d.ref().isCustomBearing() ? CustomBearings.BLOCK.get().getDescriptionId()
                    : (d.ref().isValidIn(host.getLevel()) && host.getLevel().hasChunkAt(d.ref().pos()))
                    ? host.getLevel().getBlockState(d.ref().pos()).getBlock().getDescriptionId()
                    : "screen.create_fire_control.preview.unloaded";
            result.add(new Device(d.slot().name(), d.ref().pos(), d.ref().subLevelId(), name, settings));
        }
        // With no selected body the expansion starts from an empty set.
        Set<UUID> bodies = new LinkedHashSet<>(IffStructureTopology.expand(host.getLevel(),
                body == null ? Set.of() : Set.of(body)));
        result.stream().map(Device::body).filter(Objects::nonNull).forEach(bodies::add);
        Set<UUID> opaque = turretBodies(host);
        bodies.addAll(opaque);
        // The 4096 limits match the decoder's bound, so a large structure is truncated rather than
        // rejected by the client.
        return new StructurePreviewStatePayload(host.getBlockPos(), body, display, bodies.stream().limit(4096).toList(), opaque.stream().limit(4096).toList(), List.copyOf(result));
    }

    /**
     * Maps each parent sub-level id to the child sub-level ids hanging from it: assembled swivel
     * bearings on sub-levels that are not removed, plus loaded custom bearings that have both a
     * parent and a physical body. The roots are the child bodies of the host's yaw and pitch
     * bearings; PreviewTurretBodies.select picks from this map on a server level, and any other
     * level yields an empty set.
     */
    private static Set<UUID> turretBodies(BlockEntity host) {
        var container = SubLevelContainer.getContainer(host.getLevel());
        Map<UUID, Set<UUID>> children = new HashMap<>();
        for (var parent : container.getAllSubLevels()) if (!parent.isRemoved()) {
            for (var actor : parent.getPlot().getBlockEntityActors()) if (actor instanceof SwivelBearingBlockEntity bearing
                    && bearing.isAssembled() && bearing.getSubLevelID() != null)
                children.computeIfAbsent(parent.getUniqueId(), ignored -> new HashSet<>()).add(bearing.getSubLevelID());
        }
        for (var bearing : CustomBearings.loaded(host.getLevel())) {
            var child = bearing.physical();
            if (bearing.parentId() != null && child != null)
                children.computeIfAbsent(bearing.parentId(), ignored -> new HashSet<>()).add(child.getUniqueId());
        }
        Set<UUID> roots = new HashSet<>();
        for (var device : StructurePreviewAccess.devices(host)) {
            if (device.slot() != BindingSlot.YAW && device.slot() != BindingSlot.PITCH) continue;
            UUID child = device.ref().physicalBearingChildId(host.getLevel());
            if (child != null) roots.add(child);
        }
        return container.getLevel() instanceof ServerLevel level
                ? PreviewTurretBodies.select(level, roots, children) : Set.of();
    }

    /**
     * enqueueWork moves the call onto the main thread; the dist check keeps the client screen
     * class from being reached on a dedicated server.
     */
    public static void handle(StructurePreviewStatePayload p, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                StructurePreviewScreen.accept(p);
            }
        });
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public record Device(String role, BlockPos pos, UUID body, String name,
            PreviewBearingSettings settings) {
        /**
         * True only for the YAW and PITCH slot names, the same roles from() fills with settings.
         */
        public boolean editable() { return role.equals("YAW") || role.equals("PITCH"); }
    }
}
