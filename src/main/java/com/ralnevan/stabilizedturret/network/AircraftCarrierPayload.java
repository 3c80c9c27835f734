/*
 * Hands AircraftCarrierCollision.setBodies the set of body UUIDs tied to one entity. The composite
 * codec writes the entity's network id as a varint, then its UUID, then the list of body UUIDs. On
 * receipt, work runs on the main thread: it looks up the id in the receiving player's level and
 * applies the set only when the found entity's UUID matches, so a stale or reused id has no
 * effect.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AircraftCarrierCollision;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AircraftCarrierPayload(int entityId, UUID entityUuid, List<UUID> bodies) implements CustomPacketPayload {
    public static final Type<AircraftCarrierPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "aircraft_carrier"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftCarrierPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, AircraftCarrierPayload::entityId,
                    UUIDUtil.STREAM_CODEC, AircraftCarrierPayload::entityUuid,
                    UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list()), AircraftCarrierPayload::bodies,
                    AircraftCarrierPayload::new);

    public static void handle(AircraftCarrierPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Entity entity = context.player().level().getEntity(payload.entityId);
            // Set.copyOf collapses duplicate body UUIDs into a single entry.
            if (entity != null && entity.getUUID().equals(payload.entityUuid))
                AircraftCarrierCollision.setBodies(entity, Set.copyOf(payload.bodies));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
