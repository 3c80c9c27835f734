/*
 * Snapshots a controller's infrared tracking state for the client. The snapshot holds whether
 * infrared is selected, the selection epoch, close-weapon ammo, lock status, the loss time, the
 * displayed target, the target velocity and the aircraft pose. The server builds it with
 * from(controller). The codec writes fixed-order fields, with a presence flag for the optional
 * target. On the client, handle passes the decoded snapshot to
 * ClientPayloadHandlers.handleInfrared on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.InfraredSeeker;
import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * 红外Tracking状态快照，Sync给客户端。
 */
public record InfraredStatePayload(boolean selected, int epoch, int ammo, boolean locked, long lostAt, @Nullable Vec3 target, Vec3 velocity,
                                   Vec3 aircraftOrigin, Vec3 aircraftForward) implements CustomPacketPayload {
    public static final Type<InfraredStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "infrared_state"));

    /**
     * Field order is the wire format, and the reader below must mirror it exactly. Only target may
     * be null. Velocity, aircraftOrigin and aircraftForward are written unconditionally, so
     * passing null for them fails during encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InfraredStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeBoolean(payload.selected);
                buffer.writeVarInt(payload.epoch);
                buffer.writeVarInt(payload.ammo);
                buffer.writeBoolean(payload.locked);
                buffer.writeLong(payload.lostAt);
                // A boolean presence flag comes before the optional target. A null target costs
                // one byte instead of 24.
                buffer.writeBoolean(payload.target != null);
                if (payload.target != null) {
                    buffer.writeDouble(payload.target.x);
                    buffer.writeDouble(payload.target.y);
                    buffer.writeDouble(payload.target.z);
                }
                buffer.writeDouble(payload.velocity.x);
                buffer.writeDouble(payload.velocity.y);
                buffer.writeDouble(payload.velocity.z);
                buffer.writeDouble(payload.aircraftOrigin.x);
                buffer.writeDouble(payload.aircraftOrigin.y);
                buffer.writeDouble(payload.aircraftOrigin.z);
                buffer.writeDouble(payload.aircraftForward.x);
                buffer.writeDouble(payload.aircraftForward.y);
                buffer.writeDouble(payload.aircraftForward.z);
            },
            buffer -> {
                boolean selected = buffer.readBoolean();
                int epoch = buffer.readVarInt();
                int ammo = buffer.readVarInt();
                boolean locked = buffer.readBoolean();
                long lostAt = buffer.readLong();
                // The flag is read first. When it is false, none of the three target doubles are
                // consumed, so the stream stays aligned with the writer.
                Vec3 target = buffer.readBoolean()
                        ? new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
                        : null;
                Vec3 velocity = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                Vec3 aircraftOrigin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                Vec3 aircraftForward = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                return new InfraredStatePayload(selected, epoch, ammo, locked, lostAt, target, velocity, aircraftOrigin, aircraftForward);
            });

    /**
     * Shorter form for callers without aircraft data. It fills in the origin as Vec3.ZERO and the
     * forward direction as (0, 0, -1).
     */
    public InfraredStatePayload(boolean selected, int epoch, int ammo, boolean locked, long lostAt, @Nullable Vec3 target, Vec3 velocity) {
        this(selected, epoch, ammo, locked, lostAt, target, velocity, Vec3.ZERO, new Vec3(0, 0, -1));
    }

    /**
     * Used when there is no controller. It reports nothing selected and no lock, with
     * Long.MIN_VALUE as lostAt and a null target, the same values from() uses when infrared is not
     * selected.
     */
    public static InfraredStatePayload inactive() {
        return new InfraredStatePayload(false, 0, 0, false, Long.MIN_VALUE, null, Vec3.ZERO);
    }

    /**
     * The lock flag comes from whether InfraredTargeting.target returned a track. The displayed
     * target is queried separately, so the snapshot can carry a display target with locked false.
     * Velocity falls back to Vec3.ZERO when there is no track.
     */
    public static InfraredStatePayload from(@Nullable StabilizerControllerBlockEntity controller) {
        if (controller == null) return inactive();
        boolean selected = InfraredTargeting.selected(controller);
        // Building a snapshot has a side effect: when infrared is not selected, the controller's
        // targeting state is cleared.
        if (!selected) InfraredTargeting.clear(controller);
        InfraredSeeker.Track track = selected ? InfraredTargeting.target(controller) : null;
        return new InfraredStatePayload(selected,
                controller.getInfraredSelectionEpoch(),
                controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.CLOSE),
                track != null,
                selected ? InfraredTargeting.lostAt(controller) : Long.MIN_VALUE,
                selected ? InfraredTargeting.displayTarget(controller) : null,
                track == null ? Vec3.ZERO : track.velocity(),
                controller.getInfraredAircraftOrigin(),
                controller.getInfraredAircraftForward());
    }

    public static void handle(InfraredStatePayload payload, IPayloadContext context) {
        // Only the client side queues the handler. On a dedicated server the payload is ignored,
        // and the client-only class is never called there.
        if (FMLEnvironment.dist == Dist.CLIENT) context.enqueueWork(() -> ClientPayloadHandlers.handleInfrared(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Override
    public @Nullable Vec3 target() {
        return target;
    }
}
