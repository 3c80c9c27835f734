/*
 * Sends a shockwave's centre, radius and seed to receivers. They hand it to
 * ClientPayloadHandlers.handleNuclearShockwave on the context's work queue, but only when running
 * on the client distribution. The codec writes the coordinates as full-precision doubles, the
 * radius as a var-int and the seed as a fixed eight-byte long.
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

public record NuclearShockwavePayload(double x, double y, double z, int radius, long seed) implements CustomPacketPayload {
    public static final Type<NuclearShockwavePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "nuclear_shockwave"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NuclearShockwavePayload> STREAM_CODEC =
            StreamCodec.of(NuclearShockwavePayload::write, NuclearShockwavePayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, NuclearShockwavePayload payload) {
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeVarInt(payload.radius);
        // The seed is sent unchanged, so every client that receives this payload gets the same
        // value.
        buffer.writeLong(payload.seed);
    }

    private static NuclearShockwavePayload read(RegistryFriendlyByteBuf buffer) {
        // These five reads must stay in write order; left-to-right argument evaluation maps them
        // to x, y, z, radius and seed.
        return new NuclearShockwavePayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readVarInt(), buffer.readLong());
    }

    public static void handle(NuclearShockwavePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleNuclearShockwave(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
