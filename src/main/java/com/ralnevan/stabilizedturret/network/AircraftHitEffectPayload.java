/*
 * Three payloads drive aircraft hit particles on the client. The full effect carries a dimension,
 * a body, local and world centres, and a scale; Motion carries only a dimension, a body and an
 * updated world centre; SmokeOnly wraps a full effect under its own type id. All three share
 * writeVec and readVec, so each vector is three doubles in x, y, z order. Every handler checks for
 * the client distribution before queuing the matching AircraftHitParticles call on the main
 * thread, and SmokeOnly passes through the full effect's handler.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.AircraftHitParticles;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AircraftHitEffectPayload(ResourceLocation dimension, UUID body, Vec3 localCenter,
                                       Vec3 worldCenter, float scale) implements CustomPacketPayload {
    public static final int MOTION_INTERVAL = 2;
    public static final double MAX_VIEW_DISTANCE = 20_000.0;

    public static final Type<AircraftHitEffectPayload> TYPE = new Type<>(ResourceLocation
            .fromNamespaceAndPath("create_fire_control", "aircraft_hit_effect"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftHitEffectPayload> STREAM_CODEC =
            StreamCodec.of(AircraftHitEffectPayload::writePayload, AircraftHitEffectPayload::readPayload);

    public record Motion(ResourceLocation dimension, UUID body, Vec3 worldCenter)
            implements CustomPacketPayload {
        public static final Type<Motion> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("create_fire_control", "aircraft_hit_motion"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Motion> STREAM_CODEC =
                StreamCodec.of(Motion::write, Motion::read);

        private static Motion read(RegistryFriendlyByteBuf buffer) {
            // Fields are read in the order write emits them: dimension, body UUID, then world
            // centre.
            return new Motion(buffer.readResourceLocation(), buffer.readUUID(), readVec(buffer));
        }

        private static void write(RegistryFriendlyByteBuf buffer, Motion payload) {
            buffer.writeResourceLocation(payload.dimension); buffer.writeUUID(payload.body);
            writeVec(buffer, payload.worldCenter);
        }

        public static void handle(Motion payload, IPayloadContext context) {
            // The distribution is checked before queuing, so on a server nothing is enqueued.
            if (FMLEnvironment.dist == Dist.CLIENT)
                context.enqueueWork(() -> AircraftHitParticles.motion(payload));
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static void writeVec(RegistryFriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.x); buffer.writeDouble(vector.y); buffer.writeDouble(vector.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(AircraftHitEffectPayload payload, IPayloadContext context) {
        if (FMLEnvironment.dist == Dist.CLIENT)
            context.enqueueWork(() -> AircraftHitParticles.start(payload));
    }

    private static AircraftHitEffectPayload readPayload(RegistryFriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the first readVec yields localCenter and the second
        // worldCenter, matching writePayload; scale is a four-byte float.
        return new AircraftHitEffectPayload(buffer.readResourceLocation(), buffer.readUUID(),
                readVec(buffer), readVec(buffer), buffer.readFloat());
    }

    private static void writePayload(RegistryFriendlyByteBuf buffer, AircraftHitEffectPayload payload) {
        buffer.writeResourceLocation(payload.dimension); buffer.writeUUID(payload.body);
        writeVec(buffer, payload.localCenter);
        writeVec(buffer, payload.worldCenter); buffer.writeFloat(payload.scale);
    }

    /**
     * Record wrapper that gives the same effect data a separate packet type.
     */
    public record SmokeOnly(AircraftHitEffectPayload effect) implements CustomPacketPayload {
        public static final Type<SmokeOnly> TYPE = new Type<>(ResourceLocation
                .fromNamespaceAndPath("create_fire_control", "aircraft_hit_smoke"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SmokeOnly> STREAM_CODEC =
                AircraftHitEffectPayload.STREAM_CODEC.map(SmokeOnly::new, SmokeOnly::effect);
        public static void handle(SmokeOnly payload, IPayloadContext context) {
            AircraftHitEffectPayload.handle(payload.effect, context);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
