/*
 * Aim state delivered to the client, packed into one record and carried by a hand-written
 * StreamCodec. write emits the components in declaration order: one byte per boolean, a VarInt for
 * the scope preset, a fixed int for the entity id and eight bytes per double. Each nullable id or
 * position gets a presence flag first, and each UUID list gets a VarInt count first. read walks
 * the same sequence and rebuilds the record. The two telemetry values go through
 * TargetLockTelemetry's own write and read at matching points.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Per-tick aim session state for the player using a controller. With active false the rest of
 * the fields are ignored by the client. The entity id is -1 and the ids and mount position are
 * null when there is nothing to name; bounds are only meaningful when their available flag is set.
 */
public record AimSessionPayload(boolean active, boolean remoteControl, boolean seatedAtBoundController,
                                boolean headAim, boolean freeLookHeld, boolean aircraftEquipment, boolean scoped,
                                int scopePreset, boolean podView, boolean thermal,
                                double thirdPersonHeight, double viewAimOffsetX, double viewAimOffsetY,
                                boolean cannonAimAvailable, double cannonAimX, double cannonAimY, double cannonAimZ,
                                double cannonOriginX, double cannonOriginY, double cannonOriginZ,
                                double scopeX, double scopeY, double scopeZ, boolean scopePoseRelative,
                                int cannonEntityId, @Nullable UUID cannonEntityUuid, @Nullable UUID cannonSubLevelId,
                                @Nullable UUID pitchSubLevelId, @Nullable BlockPos cannonMountPos,
                                @Nullable UUID cannonMountSubLevelId,
                                boolean opticalLockActive, boolean opticalLockSearching, boolean opticalLockObscured,
                                double opticalLockTargetX, double opticalLockTargetY, double opticalLockTargetZ,
                                boolean opticalLockBoundsAvailable,
                                double opticalLockMinX, double opticalLockMinY, double opticalLockMinZ,
                                double opticalLockMaxX, double opticalLockMaxY, double opticalLockMaxZ,
                                double podAimX, double podAimY, double podAimZ,
                                boolean airToGroundLockSearching, boolean airToGroundLockActive,
                                boolean airToGroundLockBoundsAvailable,
                                double airToGroundLockMinX, double airToGroundLockMinY, double airToGroundLockMinZ,
                                double airToGroundLockMaxX, double airToGroundLockMaxY, double airToGroundLockMaxZ,
                                boolean rocketImpactAvailable, double rocketImpactX, double rocketImpactY,
                                double rocketImpactZ, boolean rocketTrajectoryAvailable,
                                double rocketOriginX, double rocketOriginY, double rocketOriginZ,
                                double rocketVelocityX, double rocketVelocityY, double rocketVelocityZ,
                                double rocketFirstDrag, double rocketFlightDrop, double rocketFirstGravity,
                                List<UUID> cameraIgnoredSubLevelIds, TargetLockTelemetry opticalLockTelemetry,
                                TargetLockTelemetry airToGroundLockTelemetry,
                                List<UUID> virtualScopeHiddenSubLevels, List<UUID> virtualScopeHiddenEntities
) implements CustomPacketPayload {

    // The id this payload is registered and matched under. Both sides must use the same id for the
    // packet to reach STREAM_CODEC and handle.
    public static final Type<AimSessionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "aim_session"));

    /**
     * write and read must keep the same field order and presence flags, or every later field is
     * misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AimSessionPayload> STREAM_CODEC =
            StreamCodec.of(AimSessionPayload::write, AimSessionPayload::read);

    // Every coordinate is written whether or not its availability flag is set, so read takes a
    // fixed run of doubles without branching on those flags. Only the five nullable fields and the
    // three UUID lists change the packet length. For example, when all five nullable fields are
    // null and every list is empty, those parts cost five flag bytes plus three one-byte counts.
    private static void write(RegistryFriendlyByteBuf buf, AimSessionPayload p) {
        buf.writeBoolean(p.active);
        buf.writeBoolean(p.remoteControl);
        buf.writeBoolean(p.seatedAtBoundController);
        buf.writeBoolean(p.headAim);
        buf.writeBoolean(p.freeLookHeld);
        buf.writeBoolean(p.aircraftEquipment);
        buf.writeBoolean(p.scoped);
        // A VarInt, so small preset numbers take one byte; read uses readVarInt to match.
        buf.writeVarInt(p.scopePreset);
        buf.writeBoolean(p.podView);
        buf.writeBoolean(p.thermal);
        buf.writeDouble(p.thirdPersonHeight);
        buf.writeDouble(p.viewAimOffsetX);
        buf.writeDouble(p.viewAimOffsetY);
        // This is only a flag for the client. The aim and origin doubles that follow are sent even
        // when it is false.
        buf.writeBoolean(p.cannonAimAvailable);
        buf.writeDouble(p.cannonAimX);
        buf.writeDouble(p.cannonAimY);
        buf.writeDouble(p.cannonAimZ);
        buf.writeDouble(p.cannonOriginX);
        buf.writeDouble(p.cannonOriginY);
        buf.writeDouble(p.cannonOriginZ);
        buf.writeDouble(p.scopeX);
        buf.writeDouble(p.scopeY);
        buf.writeDouble(p.scopeZ);
        buf.writeBoolean(p.scopePoseRelative);
        // A fixed int, since a VarInt would spend five bytes on the no-mount id -1.
        buf.writeInt(p.cannonEntityId);
        // Each of these three UUIDs has its own flag, so any of them can be missing independently
        // of the others.
        writeNullableUUID(buf, p.cannonEntityUuid);
        writeNullableUUID(buf, p.cannonSubLevelId);
        writeNullableUUID(buf, p.pitchSubLevelId);
        // The same presence-flag scheme as writeNullableUUID, applied to the block position.
        buf.writeBoolean(p.cannonMountPos != null);
        if (p.cannonMountPos != null) buf.writeBlockPos(p.cannonMountPos);
        writeNullableUUID(buf, p.cannonMountSubLevelId);
        buf.writeBoolean(p.opticalLockActive);
        buf.writeBoolean(p.opticalLockSearching);
        buf.writeBoolean(p.opticalLockObscured);
        buf.writeDouble(p.opticalLockTargetX);
        buf.writeDouble(p.opticalLockTargetY);
        buf.writeDouble(p.opticalLockTargetZ);
        buf.writeBoolean(p.opticalLockBoundsAvailable);
        buf.writeDouble(p.opticalLockMinX);
        buf.writeDouble(p.opticalLockMinY);
        buf.writeDouble(p.opticalLockMinZ);
        buf.writeDouble(p.opticalLockMaxX);
        buf.writeDouble(p.opticalLockMaxY);
        buf.writeDouble(p.opticalLockMaxZ);
        buf.writeDouble(p.podAimX);
        buf.writeDouble(p.podAimY);
        buf.writeDouble(p.podAimZ);
        buf.writeBoolean(p.airToGroundLockSearching);
        buf.writeBoolean(p.airToGroundLockActive);
        buf.writeBoolean(p.airToGroundLockBoundsAvailable);
        buf.writeDouble(p.airToGroundLockMinX);
        buf.writeDouble(p.airToGroundLockMinY);
        buf.writeDouble(p.airToGroundLockMinZ);
        buf.writeDouble(p.airToGroundLockMaxX);
        buf.writeDouble(p.airToGroundLockMaxY);
        buf.writeDouble(p.airToGroundLockMaxZ);
        buf.writeBoolean(p.rocketImpactAvailable);
        buf.writeDouble(p.rocketImpactX);
        buf.writeDouble(p.rocketImpactY);
        buf.writeDouble(p.rocketImpactZ);
        buf.writeBoolean(p.rocketTrajectoryAvailable);
        buf.writeDouble(p.rocketOriginX);
        buf.writeDouble(p.rocketOriginY);
        buf.writeDouble(p.rocketOriginZ);
        buf.writeDouble(p.rocketVelocityX);
        buf.writeDouble(p.rocketVelocityY);
        buf.writeDouble(p.rocketVelocityZ);
        buf.writeDouble(p.rocketFirstDrag);
        buf.writeDouble(p.rocketFlightDrop);
        buf.writeDouble(p.rocketFirstGravity);
        writeUUIDs(buf, p.cameraIgnoredSubLevelIds);
        // Optical lock telemetry goes before the air-to-ground telemetry, and read takes them in
        // that same order. Swapping either side would hand each value to the other field.
        TargetLockTelemetry.write(buf, p.opticalLockTelemetry);
        TargetLockTelemetry.write(buf, p.airToGroundLockTelemetry);
        writeUUIDs(buf, p.virtualScopeHiddenSubLevels);
        writeUUIDs(buf, p.virtualScopeHiddenEntities);
    }

    // Consumes the fields in exactly the order write produced them. In the comma-separated
    // declarations, Java runs the initializers left to right, so active is read before
    // remoteControl. This is why several fields can share one statement without changing the
    // order.
    private static AimSessionPayload read(RegistryFriendlyByteBuf buf) {
        boolean active = buf.readBoolean(), remoteControl = buf.readBoolean();
        boolean seatedAtBoundController = buf.readBoolean(), headAim = buf.readBoolean();
        boolean freeLookHeld = buf.readBoolean(), aircraftEquipment = buf.readBoolean(), scoped = buf.readBoolean();
        int scopePreset = buf.readVarInt();
        boolean podView = buf.readBoolean(), thermal = buf.readBoolean();
        double thirdPersonHeight = buf.readDouble();
        double viewAimOffsetX = buf.readDouble(), viewAimOffsetY = buf.readDouble();
        boolean cannonAimAvailable = buf.readBoolean();
        double cannonAimX = buf.readDouble(), cannonAimY = buf.readDouble(), cannonAimZ = buf.readDouble();
        double cannonOriginX = buf.readDouble(), cannonOriginY = buf.readDouble(), cannonOriginZ = buf.readDouble();
        double scopeX = buf.readDouble(), scopeY = buf.readDouble(), scopeZ = buf.readDouble();
        boolean scopePoseRelative = buf.readBoolean();
        // Must stay readInt to match writeInt. A readVarInt would consume a different number of
        // bytes and shift every field after it.
        int cannonEntityId = buf.readInt();
        UUID cannonEntityUuid = readNullableUUID(buf);
        UUID cannonSubLevelId = readNullableUUID(buf);
        UUID pitchSubLevelId = readNullableUUID(buf);
        // Reads the presence flag first and only then the position, mirroring write.
        BlockPos cannonMountPos = buf.readBoolean() ? buf.readBlockPos() : null;
        UUID cannonMountSubLevelId = readNullableUUID(buf);
        boolean opticalLockActive = buf.readBoolean(), opticalLockSearching = buf.readBoolean();
        boolean opticalLockObscured = buf.readBoolean();
        double opticalLockTargetX = buf.readDouble(), opticalLockTargetY = buf.readDouble();
        double opticalLockTargetZ = buf.readDouble();
        boolean opticalLockBoundsAvailable = buf.readBoolean();
        double opticalLockMinX = buf.readDouble(), opticalLockMinY = buf.readDouble();
        double opticalLockMinZ = buf.readDouble();
        double opticalLockMaxX = buf.readDouble(), opticalLockMaxY = buf.readDouble();
        double opticalLockMaxZ = buf.readDouble();
        double podAimX = buf.readDouble(), podAimY = buf.readDouble(), podAimZ = buf.readDouble();
        boolean airToGroundLockSearching = buf.readBoolean(), airToGroundLockActive = buf.readBoolean();
        boolean airToGroundLockBoundsAvailable = buf.readBoolean();
        double airToGroundLockMinX = buf.readDouble(), airToGroundLockMinY = buf.readDouble();
        double airToGroundLockMinZ = buf.readDouble();
        double airToGroundLockMaxX = buf.readDouble(), airToGroundLockMaxY = buf.readDouble();
        double airToGroundLockMaxZ = buf.readDouble();
        boolean rocketImpactAvailable = buf.readBoolean();
        double rocketImpactX = buf.readDouble(), rocketImpactY = buf.readDouble(), rocketImpactZ = buf.readDouble();
        boolean rocketTrajectoryAvailable = buf.readBoolean();
        double rocketOriginX = buf.readDouble(), rocketOriginY = buf.readDouble(), rocketOriginZ = buf.readDouble();
        double rocketVelocityX = buf.readDouble(), rocketVelocityY = buf.readDouble();
        double rocketVelocityZ = buf.readDouble();
        double rocketFirstDrag = buf.readDouble(), rocketFlightDrop = buf.readDouble();
        double rocketFirstGravity = buf.readDouble();
        // readUUIDs returns an unmodifiable list, so code that receives the record cannot add to
        // or remove from these lists.
        List<UUID> cameraIgnoredSubLevelIds = readUUIDs(buf);
        TargetLockTelemetry opticalLockTelemetry = TargetLockTelemetry.read(buf);
        TargetLockTelemetry airToGroundLockTelemetry = TargetLockTelemetry.read(buf);
        List<UUID> virtualScopeHiddenSubLevels = readUUIDs(buf);
        List<UUID> virtualScopeHiddenEntities = readUUIDs(buf);
        // Arguments must follow the record's component order. Most neighbouring components are
        // doubles or booleans, so a swapped pair still compiles and shows up only as wrong values.
        return new AimSessionPayload(active, remoteControl, seatedAtBoundController, headAim, freeLookHeld,
                aircraftEquipment, scoped, scopePreset, podView, thermal, thirdPersonHeight, viewAimOffsetX,
                viewAimOffsetY, cannonAimAvailable, cannonAimX, cannonAimY, cannonAimZ,
                cannonOriginX, cannonOriginY, cannonOriginZ, scopeX, scopeY, scopeZ, scopePoseRelative,
                cannonEntityId, cannonEntityUuid, cannonSubLevelId, pitchSubLevelId, cannonMountPos,
                cannonMountSubLevelId, opticalLockActive, opticalLockSearching, opticalLockObscured,
                opticalLockTargetX, opticalLockTargetY, opticalLockTargetZ, opticalLockBoundsAvailable,
                opticalLockMinX, opticalLockMinY, opticalLockMinZ, opticalLockMaxX, opticalLockMaxY, opticalLockMaxZ,
                podAimX, podAimY, podAimZ, airToGroundLockSearching, airToGroundLockActive,
                airToGroundLockBoundsAvailable, airToGroundLockMinX, airToGroundLockMinY, airToGroundLockMinZ,
                airToGroundLockMaxX, airToGroundLockMaxY, airToGroundLockMaxZ,
                rocketImpactAvailable, rocketImpactX, rocketImpactY, rocketImpactZ, rocketTrajectoryAvailable,
                rocketOriginX, rocketOriginY, rocketOriginZ, rocketVelocityX, rocketVelocityY, rocketVelocityZ,
                rocketFirstDrag, rocketFlightDrop, rocketFirstGravity, cameraIgnoredSubLevelIds,
                opticalLockTelemetry, airToGroundLockTelemetry, virtualScopeHiddenSubLevels,
                virtualScopeHiddenEntities);
    }

    // An absent id costs one byte. A present one costs seventeen: the flag plus the UUID's sixteen
    // bytes.
    private static void writeNullableUUID(RegistryFriendlyByteBuf buf, @Nullable UUID id) {
        // A presence flag comes before the UUID so a null id can be sent.
        buf.writeBoolean(id != null);
        if (id != null) buf.writeUUID(id);
    }

    private static @Nullable UUID readNullableUUID(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readUUID() : null;
    }

    // Writes the count as a VarInt, then each UUID as sixteen bytes. For example, two ids take one
    // count byte plus 32 bytes.
    private static void writeUUIDs(RegistryFriendlyByteBuf buf, List<UUID> ids) {
        buf.writeVarInt(ids.size());
        for (UUID id : ids) buf.writeUUID(id);
    }

    // The count is checked before the ArrayList is sized, so a negative count fails the decode
    // with a message naming the bad value. The UUIDs are read one by one and then copied into an
    // unmodifiable list.
    private static List<UUID> readUUIDs(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0) throw new IllegalArgumentException("Invalid id count: " + count);
        List<UUID> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buf.readUUID());
        return List.copyOf(ids);
    }

    public static void handle(AimSessionPayload payload, IPayloadContext context) {
        // The work runs on the main thread. The dist check keeps the client-only handler from
        // being called on a dedicated server.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleAimSession(payload);
        });
    }

    // Returns the shared TYPE, so the networking layer matches this payload to its id and codec.
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
