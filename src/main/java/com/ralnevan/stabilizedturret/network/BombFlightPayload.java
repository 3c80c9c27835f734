/*
 * Streams the state of bombs in flight to clients for rendering. Each payload names a dimension
 * and a server tick, lists up to 256 bomb states and lists up to 256 removed bomb UUIDs. write and
 * read share a fixed field order per bomb, including a presence flag for the single optional laser
 * point. The size helper rejects bad counts before any list is allocated. On the client, the
 * decoded payload is handed to the bomb visuals on the main thread.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.VirtualBombVisuals;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBombCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRackScale;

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

public record BombFlightPayload(ResourceLocation dimension, long serverTick, List<State> bombs,
        List<UUID> removed) implements CustomPacketPayload {
    public static final int MAX_BOMBS = 256;

    public static final Type<BombFlightPayload> TYPE = new Type<>(ResourceLocation
            .fromNamespaceAndPath("create_fire_control", "bomb_flights"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BombFlightPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> write(b, p),
            b -> read(b));

    /**
     * The limit is checked here as well as on decode, so an oversized payload fails when it is
     * built instead of producing bytes the reader would reject.
     */
    public BombFlightPayload {
        bombs = List.copyOf(bombs);
        removed = List.copyOf(removed);
        if (bombs.size() > MAX_BOMBS || removed.size() > MAX_BOMBS)
            throw new IllegalArgumentException("Too many bomb flights");
    }

    /**
     * Per-bomb state. The nine-argument constructor defaults scale to 1, and the compact
     * constructor clamps scale through the rack scale helper.
     */
    public record State(UUID id, ResourceLocation entityType, Vec3 position, Vec3 velocity, int age,
            boolean coordinates, Vec3 target, List<Vec3> lasers, boolean water, float scale) {
        public State(UUID id, ResourceLocation entityType, Vec3 position, Vec3 velocity, int age,
                boolean coordinates, Vec3 target, List<Vec3> lasers, boolean water) {
            this(id, entityType, position, velocity, age, coordinates, target, lasers, water, 1F);
        }

        public State {
            scale = MianbaoRackScale.clamp(scale);
            // Only one laser point is carried, so any larger list is rejected; write then needs
            // just a presence flag and at most one vector.
            lasers = List.copyOf(lasers);
            if (lasers.size() > 1)
                throw new IllegalArgumentException("Expected selected laser only");
        }

        /**
         * The weapon kind is derived from the entity type key on each side rather than sent.
         */
        public MianbaoAircraftCompat.WeaponType weapon() {
            return MianbaoBombCompat.entityWeapon(entityType);
        }
    }

    private static void write(RegistryFriendlyByteBuf b, BombFlightPayload p) {
        b.writeResourceLocation(p.dimension);
        b.writeLong(p.serverTick);
        b.writeVarInt(p.bombs.size());
        for (State s : p.bombs) {
            b.writeUUID(s.id);
            b.writeResourceLocation(s.entityType);
            vec(b, s.position);
            vec(b, s.velocity);
            b.writeVarInt(s.age);
            b.writeBoolean(s.coordinates);
            vec(b, s.target);
            // A presence flag followed by the first laser only, matching the at-most-one rule in
            // State.
            b.writeBoolean(!s.lasers.isEmpty());
            if (!s.lasers.isEmpty())
                vec(b, s.lasers.getFirst());
            b.writeBoolean(s.water);
            b.writeFloat(s.scale);
        }
        b.writeVarInt(p.removed.size());
        p.removed.forEach(b::writeUUID);
    }

    private static BombFlightPayload read(RegistryFriendlyByteBuf b) {
        ResourceLocation dim = b.readResourceLocation();
        long tick = b.readLong();
        // Both counts go through size, which bounds the ArrayList capacity by MAX_BOMBS before any
        // element is read.
        int n = size(b);
        List<State> bombs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID id = b.readUUID();
            ResourceLocation type = b.readResourceLocation();
            Vec3 position = vec(b), velocity = vec(b);
            int age = b.readVarInt();
            boolean coordinates = b.readBoolean();
            Vec3 target = vec(b);
            List<Vec3> lasers = b.readBoolean() ? List.of(vec(b)) : List.of();
            // Arguments are evaluated left to right, so water is read before scale, matching the
            // write order.
            bombs.add(new State(id, type, position, velocity, age, coordinates, target, lasers, b.readBoolean(),
                    b.readFloat()));
        }
        int r = size(b);
        List<UUID> removed = new ArrayList<>(r);
        for (int i = 0; i < r; i++)
            removed.add(b.readUUID());
        return new BombFlightPayload(dim, tick, bombs, removed);
    }

    private static int size(RegistryFriendlyByteBuf b) {
        int n = b.readVarInt();
        if (n < 0 || n > MAX_BOMBS)
            throw new IllegalArgumentException("Invalid bomb flight count");
        return n;
    }

    /**
     * Vectors travel as three raw doubles in x, y, z order, 24 bytes each, and the reader below
     * consumes them in the same order.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(RegistryFriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BombFlightPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only the client distribution forwards the payload to the visual layer.
            if (FMLEnvironment.dist == Dist.CLIENT)
                VirtualBombVisuals.accept(payload);
        });
    }
}
