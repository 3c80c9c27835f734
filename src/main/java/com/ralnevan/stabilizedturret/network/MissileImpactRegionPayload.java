/*
 * Carries a missile's id, a center chunk position, a radius and an active flag to the client as a
 * custom network payload. The codec writes and reads the fields in one fixed order. handle defers
 * the work to the main thread before passing the payload to the client handler.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MissileImpactRegionPayload(UUID missileId, int centerChunkX, int centerChunkZ, int radius, boolean active) implements CustomPacketPayload {
    public static final Type<MissileImpactRegionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "missile_impact_region"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MissileImpactRegionPayload> STREAM_CODEC = StreamCodec.of(MissileImpactRegionPayload::write, MissileImpactRegionPayload::read);

    /**
     * The field order here must match read exactly. The chunk coordinates and radius are VarInts,
     * so a value of 3 takes one byte while -3 takes five.
     */
    private static void write(RegistryFriendlyByteBuf buffer, MissileImpactRegionPayload payload) {
        buffer.writeUUID(payload.missileId);
        buffer.writeVarInt(payload.centerChunkX);
        buffer.writeVarInt(payload.centerChunkZ);
        buffer.writeVarInt(payload.radius);
        buffer.writeBoolean(payload.active);
    }

    private static MissileImpactRegionPayload read(RegistryFriendlyByteBuf buffer) {
        return new MissileImpactRegionPayload(
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean()
        );
    }

    public static void handle(MissileImpactRegionPayload payload, IPayloadContext context) {
        // The lambda runs on the receiving side's main thread. The dist check keeps the
        // client-only handler from being reached on a dedicated server.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleMissileImpactRegion(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
