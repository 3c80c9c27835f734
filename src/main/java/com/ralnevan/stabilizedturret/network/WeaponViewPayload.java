/*
 * Describes the weapon view shown to a client, or the lack of one, for a dimension. A null id is
 * the "no weapon" case: only the dimension and a false flag go over the wire, and the decoder
 * rebuilds it with null id and type, zero vectors, tick 0 and the default scale. Otherwise the
 * entity id, entity type, position, velocity, server tick and scale all follow. Every construction
 * passes through the compact constructor, so scale is clamped whether the payload was built
 * locally or decoded. handle forwards the payload to ClientPayloadHandlers on the client.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WeaponViewPayload(ResourceLocation dimension, UUID id, ResourceLocation entityType,
                                Vec3 position, Vec3 velocity, long serverTick,
                                float scale) implements CustomPacketPayload {
    public static final Type<WeaponViewPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "weapon_view"));

    /**
     * Clamping here covers every path: the full constructor, the six-argument one and the decoder
     * all end up in this block.
     */
    public WeaponViewPayload {
        scale = MianbaoRackScale.clamp(scale);
    }

    /**
     * Defaults scale to 1.0F, which is still run through MianbaoRackScale.clamp by the compact
     * constructor.
     */
    public WeaponViewPayload(ResourceLocation dimension, UUID id, ResourceLocation entityType,
                             Vec3 position, Vec3 velocity, long serverTick) {
        this(dimension, id, entityType, position, velocity, serverTick, 1.0F);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponViewPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeResourceLocation(payload.dimension);
                        // The presence flag lets an empty view skip the remaining fields, so
                        // entityType, position and velocity may be null when id is null without
                        // the encoder dereferencing them.
                        buf.writeBoolean(payload.id != null);
                        if (payload.id != null) {
                            buf.writeUUID(payload.id);
                            buf.writeResourceLocation(payload.entityType);
                            buf.writeDouble(payload.position.x);
                            buf.writeDouble(payload.position.y);
                            buf.writeDouble(payload.position.z);
                            buf.writeDouble(payload.velocity.x);
                            buf.writeDouble(payload.velocity.y);
                            buf.writeDouble(payload.velocity.z);
                            buf.writeLong(payload.serverTick);
                            buf.writeFloat(payload.scale);
                        }
                    },
                    buf -> {
                        ResourceLocation dimension = buf.readResourceLocation();
                        // Java evaluates constructor arguments left to right, so these reads
                        // consume UUID, type, three position doubles, three velocity doubles, tick
                        // and scale in exactly the order they were written.
                        return buf.readBoolean()
                                ? new WeaponViewPayload(dimension, buf.readUUID(), buf.readResourceLocation(),
                                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                                buf.readLong(), buf.readFloat())
                                : new WeaponViewPayload(dimension, null, null, Vec3.ZERO, Vec3.ZERO, 0L);
                    }
            );

    public static void handle(WeaponViewPayload payload, IPayloadContext context) {
        // Deferred to the main thread so the client handler never runs on the network thread.
        context.enqueueWork(() -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleWeaponView(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
