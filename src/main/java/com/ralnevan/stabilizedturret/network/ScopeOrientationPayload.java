/*
 * Carries optional hull and turret headings to the client, with both null in the inactive() form.
 * Each heading is written as a presence flag, an optional body UUID and two forward vectors.
 * Decoding rebuilds headings through their validating constructor, so vectors that
 * ScopeOrientationMath.valid rejects fail decoding with an exception. The client handler passes
 * the payload to ClientPayloadHandlers.handleScopeOrientation.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;
import com.ralnevan.stabilizedturret.content.controller.ScopeOrientationMath;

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
 * Hull and turret headings for the scope; both are null when the scope is inactive.
 */
public record ScopeOrientationPayload(Heading hull, Heading turret) implements CustomPacketPayload {
    public static final Type<ScopeOrientationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "scope_orientation"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScopeOrientationPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        // Hull is written before turret. The reader's two read calls run left to
                        // right, so the first decoded heading becomes hull.
                        write(buffer, payload.hull);
                        write(buffer, payload.turret);
                    },
                    buffer -> new ScopeOrientationPayload(read(buffer), read(buffer)));

    public static ScopeOrientationPayload inactive() {
        return new ScopeOrientationPayload(null, null);
    }

    public record Heading(UUID bodyId, Vec3 localForward, Vec3 worldForward) {
        /**
         * This check also runs during decode, so a received heading with invalid vectors throws
         * rather than producing a payload.
         */
        public Heading {
            if (!ScopeOrientationMath.valid(localForward)
                    || !ScopeOrientationMath.valid(worldForward)) {
                throw new IllegalArgumentException("Invalid scope heading");
            }
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, Heading heading) {
        // A null heading costs a single false byte and nothing else.
        buffer.writeBoolean(heading != null);
        if (heading == null) {
            return;
        }
        // The body id is optional even when the heading itself is present, so it gets its own
        // flag.
        buffer.writeBoolean(heading.bodyId != null);
        if (heading.bodyId != null) {
            buffer.writeUUID(heading.bodyId);
        }
        // Writes localForward and then worldForward, three doubles each, for 48 bytes. read
        // reconstructs them in the same order.
        for (Vec3 vector : new Vec3[] { heading.localForward, heading.worldForward }) {
            buffer.writeDouble(vector.x);
            buffer.writeDouble(vector.y);
            buffer.writeDouble(vector.z);
        }
    }

    private static Heading read(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        // The flag must be read before the UUID to mirror the writer's layout.
        UUID body = buffer.readBoolean() ? buffer.readUUID() : null;
        return new Heading(
                body,
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScopeOrientationPayload payload, IPayloadContext context) {
        // The distribution is checked before queuing, so a non-client side schedules nothing.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> ClientPayloadHandlers.handleScopeOrientation(payload));
        }
    }
}
