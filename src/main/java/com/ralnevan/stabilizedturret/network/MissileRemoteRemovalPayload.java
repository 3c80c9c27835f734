/*
 * Tells the client to remove a missile, identified by its UUID and the dimension id it belongs to.
 * Only these two fields cross the wire, written as a resource location and then a UUID. handle
 * queues the work onto the main thread and forwards the payload to the client handler only on a
 * client distribution.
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

public record MissileRemoteRemovalPayload(ResourceLocation dimension, UUID uuid) implements CustomPacketPayload {
    public static final Type<MissileRemoteRemovalPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "missile_remote_removal"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MissileRemoteRemovalPayload> STREAM_CODEC = StreamCodec.of(MissileRemoteRemovalPayload::write, MissileRemoteRemovalPayload::read);

    public static void handle(MissileRemoteRemovalPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleMissileRemoteRemoval(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Reads the dimension before the UUID, the same order write uses. The order of the methods in
     * the file does not matter, but the order of the fields on the wire does.
     */
    private static MissileRemoteRemovalPayload read(RegistryFriendlyByteBuf buffer) {
        return new MissileRemoteRemovalPayload(
                buffer.readResourceLocation(),
                buffer.readUUID()
        );
    }

    private static void write(RegistryFriendlyByteBuf buffer, MissileRemoteRemovalPayload payload) {
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeUUID(payload.uuid);
    }
}
