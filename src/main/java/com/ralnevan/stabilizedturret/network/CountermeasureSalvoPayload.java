/*
 * Batches flare countermeasure states from server to client for one dimension and server tick. A
 * batch holds up to MAX_FLARES flares, each with position and velocity, plus up to MAX_FLARES
 * UUIDs listed as removed. The compact constructor copies both lists and enforces the cap when
 * building a payload, and read checks each count before allocating, so an oversized batch fails in
 * both directions. On receipt, handle queues the payload onto the main thread and forwards it to
 * MissileLongRangeEffects only on a client distribution.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.MissileLongRangeEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CountermeasureSalvoPayload(ResourceLocation dimension, long serverTick,
                                         List<State> flares, List<UUID> removed
) implements CustomPacketPayload {
    /**
     * The cap applies to each list separately, so one batch may hold 192 flares and 192 removals.
     * Each flare costs a 16-byte UUID plus six 8-byte doubles, 64 bytes, so a full flare list is
     * 12,288 bytes.
     */
    public static final int MAX_FLARES = 192;
    public static final Type<CountermeasureSalvoPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "countermeasure_salvo"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CountermeasureSalvoPayload> STREAM_CODEC =
            StreamCodec.of(CountermeasureSalvoPayload::write, CountermeasureSalvoPayload::read);

    public CountermeasureSalvoPayload {
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // reach the payload; it throws on a null list or null element.
        flares = List.copyOf(flares);
        removed = List.copyOf(removed);
        if (flares.size() > MAX_FLARES || removed.size() > MAX_FLARES) {
            throw new IllegalArgumentException("Countermeasure batch too large");
        }
    }

    /**
     * One flare's identity and motion; the codec writes position x, y, z and then velocity x, y,
     * z.
     */
    public record State(UUID id, Vec3 position, Vec3 velocity) {
    }

    private static void write(RegistryFriendlyByteBuf buffer, CountermeasureSalvoPayload payload) {
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeLong(payload.serverTick);
        buffer.writeVarInt(payload.flares.size());
        for (State flare : payload.flares) {
            buffer.writeUUID(flare.id);
            buffer.writeDouble(flare.position.x);
            buffer.writeDouble(flare.position.y);
            buffer.writeDouble(flare.position.z);
            buffer.writeDouble(flare.velocity.x);
            buffer.writeDouble(flare.velocity.y);
            buffer.writeDouble(flare.velocity.z);
        }
        // The removed count follows all flare entries, and read consumes the two sections in that
        // same order.
        buffer.writeVarInt(payload.removed.size());
        payload.removed.forEach(buffer::writeUUID);
    }

    private static CountermeasureSalvoPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.readResourceLocation();
        long serverTick = buffer.readLong();
        // The count is validated before it sizes the ArrayList, so a bad varint cannot request a
        // huge allocation.
        int flareCount = boundedSize(buffer);
        List<State> flares = new ArrayList<>(flareCount);
        for (int index = 0; index < flareCount; index++) {
            flares.add(new State(buffer.readUUID(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())));
        }
        int removedCount = boundedSize(buffer);
        List<UUID> removed = new ArrayList<>(removedCount);
        for (int index = 0; index < removedCount; index++) removed.add(buffer.readUUID());
        // The constructor runs again here, copying both lists and rechecking the cap.
        return new CountermeasureSalvoPayload(dimension, serverTick, flares, removed);
    }

    private static int boundedSize(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A negative size is possible because a varint can encode any int, so both bounds are
        // checked.
        if (size < 0 || size > MAX_FLARES) {
            throw new IllegalArgumentException("Invalid countermeasure batch size");
        }
        return size;
    }

    public static void handle(CountermeasureSalvoPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The effects update runs only on a client distribution; on any other the queued task
            // does nothing.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                MissileLongRangeEffects.acceptCountermeasureSalvo(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
