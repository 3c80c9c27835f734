/*
 * Tells clients to render a missile explosion. The payload carries the position, a strength,
 * whether native particles are expected, a nuclear flag and a one-byte particle profile. An
 * older-style constructor maps a boolean aircraft flag onto the profile byte. Two accessors turn
 * the byte back into flags. The handler forwards to ClientPayloadHandlers only on the client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MissileExplosionPayload(double x, double y, double z, float strength,
                                      boolean nativeParticlesExpected, boolean nuclear, byte particleProfile)
        implements CustomPacketPayload {
    /**
     * Particle profile codes. Only AIRCRAFT and AIR_DEFENSE have dedicated accessors. Any other
     * byte, including GENERIC, makes both accessors return false.
     */
    public static final byte GENERIC = 0;
    public static final byte AIRCRAFT = 1;
    public static final byte AIR_DEFENSE = 2;

    /**
     * A boolean aircraft flag selects AIRCRAFT when true and GENERIC when false. This constructor
     * cannot produce AIR_DEFENSE.
     */
    public MissileExplosionPayload(
            double x,
            double y,
            double z,
            float strength,
            boolean nativeParticlesExpected,
            boolean nuclear,
            boolean aircraftExplosion
    ) {
        this(x, y, z, strength, nativeParticlesExpected, nuclear,
                aircraftExplosion ? AIRCRAFT : GENERIC);
    }

    public boolean aircraftExplosion() {
        return particleProfile == AIRCRAFT;
    }

    public boolean airDefenseExplosion() {
        return particleProfile == AIR_DEFENSE;
    }

    public static final Type<MissileExplosionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "missile_explosion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MissileExplosionPayload> STREAM_CODEC =
            StreamCodec.of(MissileExplosionPayload::write, MissileExplosionPayload::read);

    /**
     * Byte layout: three doubles, a float, two booleans, then the profile byte, 35 bytes in total.
     * The reader consumes them in the same order.
     */
    private static void write(RegistryFriendlyByteBuf buffer, MissileExplosionPayload payload) {
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeFloat(payload.strength);
        buffer.writeBoolean(payload.nativeParticlesExpected);
        buffer.writeBoolean(payload.nuclear);
        buffer.writeByte(payload.particleProfile);
    }

    private static MissileExplosionPayload read(RegistryFriendlyByteBuf buffer) {
        return new MissileExplosionPayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean(), buffer.readByte());
    }

    /**
     * The dist check runs inside the queued task, so a dedicated server receiving this payload
     * queues a no-op.
     */
    public static void handle(MissileExplosionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) ClientPayloadHandlers.handleMissileExplosion(payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
