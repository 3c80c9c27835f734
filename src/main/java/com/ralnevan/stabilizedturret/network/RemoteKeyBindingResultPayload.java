/*
 * Reports to the client the outcome of a remote key binding request: the block position, action
 * number, controller kind, key and a Result code. The codec sends the result as its ordinal and
 * maps unknown ordinals to INVALID_KEY, and handle forwards the payload to the client handlers
 * only on the client distribution.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.client.ClientPayloadHandlers;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RemoteKeyBindingResultPayload(
        BlockPos pos,
        int action,
        boolean advanced,
        String key,
        RemoteKeyBindingResultPayload.Result result
) implements CustomPacketPayload {
    public static final Type<RemoteKeyBindingResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "create_fire_control",
            "remote_key_binding_result"
    ));

    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteKeyBindingResultPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeBlockPos(payload.pos);
                        buffer.writeVarInt(payload.action);
                        buffer.writeBoolean(payload.advanced);
                        // Both directions use the same 64-character cap for the key, and they must
                        // stay equal.
                        buffer.writeUtf(payload.key, 64);
                        // Sends the ordinal, which makes the declaration order of the Result
                        // constants part of the wire format.
                        buffer.writeVarInt(payload.result.ordinal());
                    },
                    buffer -> new RemoteKeyBindingResultPayload(
                            buffer.readBlockPos(),
                            buffer.readVarInt(),
                            buffer.readBoolean(),
                            buffer.readUtf(64),
                            Result.byId(buffer.readVarInt())
                    )
            );

    public static void handle(RemoteKeyBindingResultPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The dist check keeps the client-only handler class from being invoked on a dedicated
            // server.
            if (FMLEnvironment.dist == Dist.CLIENT) {
                ClientPayloadHandlers.handleRemoteKeyBindingResult(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Result {
        SAVED,
        INVALID_ACTION,
        TOO_FAR,
        CONTROLLER_MISSING,
        TERMINAL_MISSING,
        INVALID_KEY;

        /**
         * With six constants, ids 0..5 map directly; 6, -1 or any other out-of-range id fall back
         * to INVALID_KEY.
         */
        public static Result byId(int id) {
            Result[] values = values();
            return id >= 0 && id < values.length ? values[id] : INVALID_KEY;
        }

        /**
         * Builds the key from the lowercased constant name, so TOO_FAR gives
         * message.create_fire_control.remote_key_binding.too_far; Locale.ROOT keeps the case
         * mapping independent of the default locale.
         */
        public String translationKey() {
            return "message.create_fire_control.remote_key_binding."
                    + name().toLowerCase(Locale.ROOT);
        }
    }
}
