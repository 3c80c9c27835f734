/*
 * Carries one server-tick snapshot of rocket states for a dimension, plus the ids of rockets
 * removed since the last one. The compact constructor and the decoder both cap each list at
 * MAX_ROCKETS, and write and read use the same field order. On the client distribution, the
 * handler passes the decoded payload to VirtualRocketVisuals.accept on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.VirtualRocketVisuals;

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

/**
 * Snapshot of a salvo's rocket states at one server tick, plus the rockets removed since.
 */
public record RocketSalvoPayload(
        ResourceLocation dimension,
        long serverTick,
        List<State> rockets,
        List<UUID> removed)
        implements CustomPacketPayload {
    public static final Type<RocketSalvoPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "rocket_salvo"));
    /**
     * The cap applies to each list separately, so 192 states together with 192 removals is still
     * accepted.
     */
    public static final int MAX_ROCKETS = 192;
    public static final StreamCodec<RegistryFriendlyByteBuf, RocketSalvoPayload> STREAM_CODEC =
            StreamCodec.of(RocketSalvoPayload::write, RocketSalvoPayload::read);

    public RocketSalvoPayload {
        // List.copyOf stores unmodifiable copies, so later changes to the caller's lists do not
        // reach the payload. It also throws on null elements.
        rockets = List.copyOf(rockets);
        removed = List.copyOf(removed);
        // For example, 193 states or 193 removed ids throw here, whether the payload is being
        // built for sending or being decoded.
        if (rockets.size() > MAX_ROCKETS || removed.size() > MAX_ROCKETS) {
            throw new IllegalArgumentException("Rocket salvo exceeds simulation limit");
        }
    }

    public record State(
            UUID id,
            ResourceLocation entityType,
            Vec3 position,
            Vec3 velocity,
            int age,
            double firstDrag,
            double drop
    ) {
    }

    /**
     * Per rocket, this writes a 16-byte UUID, the entity type id, six doubles for position and
     * velocity, a varint age, then firstDrag and drop. After all rockets come the removal count
     * and the removed UUIDs.
     */
    private static void write(RegistryFriendlyByteBuf buffer, RocketSalvoPayload payload) {
        buffer.writeResourceLocation(payload.dimension);
        buffer.writeLong(payload.serverTick);
        buffer.writeVarInt(payload.rockets.size());
        for (State rocket : payload.rockets) {
            buffer.writeUUID(rocket.id);
            buffer.writeResourceLocation(rocket.entityType);
            buffer.writeDouble(rocket.position.x);
            buffer.writeDouble(rocket.position.y);
            buffer.writeDouble(rocket.position.z);
            buffer.writeDouble(rocket.velocity.x);
            buffer.writeDouble(rocket.velocity.y);
            buffer.writeDouble(rocket.velocity.z);
            buffer.writeVarInt(rocket.age);
            buffer.writeDouble(rocket.firstDrag);
            buffer.writeDouble(rocket.drop);
        }
        buffer.writeVarInt(payload.removed.size());
        payload.removed.forEach(buffer::writeUUID);
    }

    private static RocketSalvoPayload read(RegistryFriendlyByteBuf buffer) {
        ResourceLocation dimension = buffer.readResourceLocation();
        long tick = buffer.readLong();
        // The count is validated before ArrayList allocation, so a corrupt count cannot request a
        // huge backing array.
        int size = boundedSize(buffer);
        List<State> states = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // fields in the order write emitted them.
            states.add(new State(
                    buffer.readUUID(),
                    buffer.readResourceLocation(),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    buffer.readVarInt(),
                    buffer.readDouble(),
                    buffer.readDouble()
            ));
        }
        size = boundedSize(buffer);
        List<UUID> removed = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            removed.add(buffer.readUUID());
        }
        // The constructor copies both lists again and rechecks the caps.
        return new RocketSalvoPayload(dimension, tick, states, removed);
    }

    /**
     * Varints can decode to negative values, so both negative counts and counts above 192 are
     * rejected with an exception.
     */
    private static int boundedSize(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        if (size < 0 || size > MAX_ROCKETS) {
            throw new IllegalArgumentException("Invalid rocket salvo size");
        }
        return size;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RocketSalvoPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Off the client distribution the payload is dropped inside the queued task.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                VirtualRocketVisuals.accept(payload);
            }
        });
    }
}
