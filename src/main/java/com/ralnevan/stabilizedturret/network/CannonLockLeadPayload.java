/*
 * Carries up to two fire-control tracks, one optical and one radar, to the client. Each track
 * holds a target position, a velocity, an optional aim point, two optional ids, a lead status and
 * a camera-tracking flag. The stream codec writes each track behind a presence flag and each
 * nullable field behind its own flag. The reader consumes the fields in exactly the same order.
 * Handling is queued onto the main thread and only forwards the payload to the client-side handler
 * on a physical client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record CannonLockLeadPayload(
        @Nullable Track optical,
        @Nullable Track radar) implements CustomPacketPayload {

    /**
     * Both tracks null, so it encodes as just two false presence flags.
     */
    public static final CannonLockLeadPayload INACTIVE = new CannonLockLeadPayload(null, null);

    public record Track(
            @Nullable UUID id,
            Vec3 target,
            Vec3 velocity,
            @Nullable Vec3 aimPoint,
            @Nullable UUID acquisitionId,
            LeadStatus leadStatus,
            boolean cameraTracking) {

        /**
         * Reuses id as the acquisition id. For example, Track(a, t, v, null) gets acquisitionId a,
         * status NONE and camera tracking true.
         */
        public Track(@Nullable UUID id, Vec3 target, Vec3 velocity, @Nullable Vec3 aimPoint) {
            this(id, target, velocity, aimPoint, id);
        }

        /**
         * The lead status is derived from the aim point: READY when one is present, NONE
         * otherwise. Camera tracking defaults to true.
         */
        public Track(
                @Nullable UUID id,
                Vec3 target,
                Vec3 velocity,
                @Nullable Vec3 aimPoint,
                @Nullable UUID acquisitionId) {
            this(id, target, velocity, aimPoint, acquisitionId,
                    aimPoint == null ? LeadStatus.NONE : LeadStatus.READY,
                    true);
        }

        /**
         * Returns a copy with only the acquisition id replaced, since the record is immutable.
         */
        public Track withAcquisition(UUID acquisitionId) {
            return new Track(
                    id,
                    target,
                    velocity,
                    aimPoint,
                    acquisitionId,
                    leadStatus,
                    cameraTracking);
        }

        /**
         * Returns a copy with only the lead status replaced; the aim point is left as is even when
         * the new status is not READY.
         */
        public Track withLeadStatus(LeadStatus leadStatus) {
            return new Track(
                    id,
                    target,
                    velocity,
                    aimPoint,
                    acquisitionId,
                    leadStatus,
                    cameraTracking);
        }
    }

    /**
     * Sent with writeEnum, which encodes the ordinal, so the order of these constants is part of
     * the wire format.
     */
    public enum LeadStatus {
        NONE,
        READY,
        NO_AMMUNITION,
        UNREACHABLE
    }

    public static final Type<CannonLockLeadPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "cannon_lock_lead"));

    /**
     * The optical track is written before the radar track. The reader gets them back in that order
     * because Java evaluates constructor arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CannonLockLeadPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                writeTrack(buffer, payload.optical);
                writeTrack(buffer, payload.radar);
            }, buffer -> new CannonLockLeadPayload(readTrack(buffer), readTrack(buffer)));

    /**
     * Layout: a presence flag, then a flagged id, target, velocity, a flagged aim point, a flagged
     * acquisition id, the status ordinal and the camera flag.
     */
    private static void writeTrack(RegistryFriendlyByteBuf buffer, @Nullable Track track) {
        buffer.writeBoolean(track != null);
        if (track == null) {
            return;
        }
        buffer.writeBoolean(track.id != null);
        if (track.id != null) {
            buffer.writeUUID(track.id);
        }
        writeVector(buffer, track.target);
        writeVector(buffer, track.velocity);
        buffer.writeBoolean(track.aimPoint != null);
        if (track.aimPoint != null) {
            writeVector(buffer, track.aimPoint);
        }
        buffer.writeBoolean(track.acquisitionId != null);
        if (track.acquisitionId != null) {
            buffer.writeUUID(track.acquisitionId);
        }
        buffer.writeEnum(track.leadStatus);
        buffer.writeBoolean(track.cameraTracking);
    }

    @Nullable
    private static Track readTrack(RegistryFriendlyByteBuf buffer) {
        // A false presence flag means no track; no further bytes belong to it.
        if (!buffer.readBoolean()) {
            return null;
        }
        UUID id = buffer.readBoolean() ? buffer.readUUID() : null;
        Vec3 target = readVector(buffer);
        Vec3 velocity = readVector(buffer);
        Vec3 aimPoint = buffer.readBoolean() ? readVector(buffer) : null;
        UUID acquisitionId = buffer.readBoolean() ? buffer.readUUID() : null;
        // The status and camera flag are read inside the argument list, and left-to-right
        // evaluation keeps them after the acquisition id, as written.
        return new Track(
                id,
                target,
                velocity,
                aimPoint,
                acquisitionId,
                buffer.readEnum(LeadStatus.class),
                buffer.readBoolean());
    }

    /**
     * Three raw doubles with no finiteness check on either side.
     */
    private static void writeVector(RegistryFriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.x);
        buffer.writeDouble(vector.y);
        buffer.writeDouble(vector.z);
    }

    private static Vec3 readVector(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * The work is deferred to the main thread, and the dist check means the client-only handler is
     * only invoked on a physical client.
     */
    public static void handle(CannonLockLeadPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleCannonLockLead(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Nullable
    public Track optical() {
        return optical;
    }

    @Nullable
    public Track radar() {
        return radar;
    }
}
