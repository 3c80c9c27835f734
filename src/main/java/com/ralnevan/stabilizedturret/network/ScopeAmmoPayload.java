/*
 * Carries the scope's visible ammunition count, where -1 means no count is shown. It is encoded as
 * a presence flag followed by a varint only for non-negative counts. The client handler forwards
 * the count to ClientPayloadHandlers.handleScopeAmmo on the main thread.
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

/**
 * Visible ammunition count for the scope; -1 when no count is shown.
 */
public record ScopeAmmoPayload(int remaining) implements CustomPacketPayload {
    public static final Type<ScopeAmmoPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "scope_ammo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScopeAmmoPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        // The constructor only allows negative values of -1, so a false flag
                        // always stands for -1.
                        buffer.writeBoolean(payload.remaining >= 0);
                        if (payload.remaining >= 0) {
                            buffer.writeVarInt(payload.remaining);
                        }
                    },
                    buffer -> {
                        // An absent count decodes back to -1, so 0 and "not shown" stay distinct
                        // on the wire.
                        if (!buffer.readBoolean()) {
                            return new ScopeAmmoPayload(-1);
                        }
                        int rounds = buffer.readVarInt();
                        // A varint can decode as negative, and -1 is only expressed by the flag.
                        // Any negative value read here is therefore treated as malformed.
                        if (rounds < 0) {
                            throw new IllegalArgumentException("Negative visible ammunition count");
                        }
                        return new ScopeAmmoPayload(rounds);
                    });

    public ScopeAmmoPayload {
        // Valid values are -1 and any non-negative count. For example, -2 throws.
        if (remaining < -1) {
            throw new IllegalArgumentException("Invalid scope ammunition count");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScopeAmmoPayload payload, IPayloadContext context) {
        // The distribution is checked before queuing, so on a non-client side no work is
        // scheduled.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            context.enqueueWork(() -> ClientPayloadHandlers.handleScopeAmmo(payload));
        }
    }
}
