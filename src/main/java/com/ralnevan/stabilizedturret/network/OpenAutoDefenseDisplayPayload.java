/*
 * Snapshots a connected display's auto-defense settings and bound devices so they can be opened on
 * the client. from reads every setting from a ConnectedDisplayBlockEntity. The hand-written
 * STREAM_CODEC serialises the settings in a fixed order, followed by at most 64 devices. handle
 * passes the decoded payload to ClientPayloadHandlers.openAutoDefenseDisplay on the context's work
 * queue when running on the client. Writer and reader must list fields in the same sequence, so
 * adding a field means changing both lambdas and the constructor call in the reader.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.BindingRef;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OpenAutoDefenseDisplayPayload(BlockPos pos, UUID subLevelId, boolean automaticAttack,
                                            boolean scanStructures, boolean scanLiving,
                                            boolean scanMissiles, boolean automaticMissileDefense,
                                            double automaticMissileDefenseRange,
                                            double missileProximityRange,
                                            double radarRange,
                                            double yawSpeed, double pitchSpeed,
                                            double depressionLimit, double elevationLimit,
                                            boolean yawReversed, boolean pitchReversed,
                                            double cannonFireRange, int cannonFirePower,
                                            int mapUpdateIntervalSeconds,
                                            int mapResolution,
                                            List<Device> devices) implements CustomPacketPayload {
    /**
     * Shared cap for both ends: the writer sends at most this many devices and the reader rejects
     * a larger count. This also bounds the list allocated before reading.
     */
    private static final int MAX_DEVICES = 64;

    /**
     * One bound device as sent over the wire: the binding slot's enum name, its block position, a
     * pitch offset and the custom-bearing flag.
     */
    public record Device(String slot, BlockPos pos, double offsetX, double offsetY, double offsetZ,
                         boolean customBearing) {
        /**
         * Shorthand for a device with a zero offset and no custom bearing.
         */
        public Device(String slot, BlockPos pos) {
            this(slot, pos, 0.0, 0.0, 0.0, false);
        }

        /**
         * Keeps the given offset but sets customBearing to false.
         */
        public Device(String slot, BlockPos pos, double offsetX, double offsetY, double offsetZ) {
            this(slot, pos, offsetX, offsetY, offsetZ, false);
        }
    }

    public static final Type<OpenAutoDefenseDisplayPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "open_auto_defense_display"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAutoDefenseDisplayPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeBlockPos(value.pos);
                // subLevelId is written behind a presence flag, so a null id survives the round
                // trip as null.
                buf.writeBoolean(value.subLevelId != null);
                if (value.subLevelId != null) buf.writeUUID(value.subLevelId);
                buf.writeBoolean(value.automaticAttack);
                buf.writeBoolean(value.scanStructures);
                buf.writeBoolean(value.scanLiving);
                buf.writeBoolean(value.scanMissiles);
                buf.writeBoolean(value.automaticMissileDefense);
                buf.writeDouble(value.automaticMissileDefenseRange);
                buf.writeDouble(value.missileProximityRange);
                buf.writeDouble(value.radarRange);
                buf.writeDouble(value.yawSpeed);
                buf.writeDouble(value.pitchSpeed);
                buf.writeDouble(value.depressionLimit);
                buf.writeDouble(value.elevationLimit);
                buf.writeBoolean(value.yawReversed);
                buf.writeBoolean(value.pitchReversed);
                buf.writeDouble(value.cannonFireRange);
                buf.writeVarInt(value.cannonFirePower);
                buf.writeVarInt(value.mapUpdateIntervalSeconds);
                buf.writeVarInt(value.mapResolution);
                // Devices past the 64th are dropped without error; for a list of 70, only the
                // first 64 are written, in list order.
                int size = Math.min(MAX_DEVICES, value.devices.size());
                buf.writeVarInt(size);
                for (int i = 0; i < size; i++) {
                    Device device = value.devices.get(i);
                    // The same 64-character limit is passed to readUtf, so both ends agree on the
                    // longest slot name accepted.
                    buf.writeUtf(device.slot, 64);
                    buf.writeBlockPos(device.pos);
                    buf.writeDouble(device.offsetX);
                    buf.writeDouble(device.offsetY);
                    buf.writeDouble(device.offsetZ);
                    buf.writeBoolean(device.customBearing);
                }
            }, buf -> {
                BlockPos pos = buf.readBlockPos();
                UUID sub = buf.readBoolean() ? buf.readUUID() : null;
                // Some local names differ from the record components: active is automaticAttack,
                // range is radarRange, and yaw and pitch are the yaw and pitch speeds.
                boolean active = buf.readBoolean();
                boolean scanStructures = buf.readBoolean();
                boolean scanLiving = buf.readBoolean();
                boolean scanMissiles = buf.readBoolean();
                boolean automaticMissileDefense = buf.readBoolean();
                double automaticMissileDefenseRange = buf.readDouble();
                double missileProximityRange = buf.readDouble();
                double range = buf.readDouble();
                double yaw = buf.readDouble();
                double pitch = buf.readDouble();
                double depression = buf.readDouble();
                double elevation = buf.readDouble();
                boolean yawReversed = buf.readBoolean();
                boolean pitchReversed = buf.readBoolean();
                double cannonFireRange = buf.readDouble();
                int cannonFirePower = buf.readVarInt();
                int mapUpdateIntervalSeconds = buf.readVarInt();
                int mapResolution = buf.readVarInt();
                int size = buf.readVarInt();
                // A negative count, or one above the cap, aborts decoding with an exception before
                // any list is allocated or loop run on the declared size.
                if (size < 0 || size > MAX_DEVICES) throw new IllegalArgumentException("Too many auto-defense devices");
                List<Device> devices = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    // The reads inside this constructor call run left to right, matching slot,
                    // position, the three offsets and the bearing flag as written.
                    devices.add(new Device(
                            buf.readUtf(64), buf.readBlockPos(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readBoolean()
                    ));
                }
                // List.copyOf makes the decoded device list unmodifiable.
                return new OpenAutoDefenseDisplayPayload(pos, sub, active, scanStructures, scanLiving,
                        scanMissiles, automaticMissileDefense, automaticMissileDefenseRange, missileProximityRange, range,
                        yaw, pitch, depression, elevation, yawReversed, pitchReversed,
                        cannonFireRange, cannonFirePower, mapUpdateIntervalSeconds, mapResolution, List.copyOf(devices));
            });

    /**
     * Collects every setting through the display's getters. The sub-level id comes from
     * BindingRef.capture at the display's own position, and devices keep the order that getDevices
     * returns.
     */
    public static OpenAutoDefenseDisplayPayload from(ConnectedDisplayBlockEntity display) {
        UUID sub = BindingRef.capture(display.getLevel(), display.getBlockPos()).subLevelId();
        return new OpenAutoDefenseDisplayPayload(display.getBlockPos(), sub, display.isAutomaticAttack(),
                display.isScanningStructures(), display.isScanningLiving(), display.isScanningMissiles(),
                display.isAutomaticMissileDefense(), display.getAutomaticMissileDefenseRange(),
                display.getMissileProximityRange(), display.getRadarRange(),
                display.getYawSpeed(), display.getPitchSpeed(),
                display.getDepressionLimit(), display.getElevationLimit(),
                display.isYawReversed(), display.isPitchReversed(),
                display.getCannonFireRange(), display.getCannonFirePower(),
                display.getMapUpdateIntervalSeconds(), display.getMapResolution(),
                display.getDevices().stream().map(device -> {
                    // Only devices bound to the PITCH slot carry an offset from getPitchOffset.
                    // Every other slot gets Vec3.ZERO, so its offsetX, offsetY and offsetZ are all
                    // 0.0.
                    Vec3 offset = device.slot() == BindingSlot.PITCH
                            ? display.getPitchOffset(device.ref()) : Vec3.ZERO;
                    // The slot travels as its enum constant name, and the position and
                    // custom-bearing flag are taken from the device's ref.
                    return new Device(device.slot().name(), device.ref().pos(),
                            offset.x, offset.y, offset.z, device.ref().isCustomBearing());
                }).toList());
    }

    public static void handle(OpenAutoDefenseDisplayPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.openAutoDefenseDisplay(payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
