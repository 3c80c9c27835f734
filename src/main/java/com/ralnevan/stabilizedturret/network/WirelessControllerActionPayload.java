/*
 * Carries an action code and an NBT compound whose handling takes place on the server side. The
 * codec writes the code as a VarInt and then the compound. handle queues the work on the main
 * thread and hands the payload to ControllerSessions only when the sender is a ServerPlayer and
 * the compound is not null. The integer constants are the action codes a sender puts in action.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WirelessControllerActionPayload(int action, CompoundTag data)
        implements CustomPacketPayload {
    public static final int SAVE = 0;
    public static final int INPUT = 1;
    public static final int STOP = 2;
    public static final int UNPAIR = 4;
    public static final int CONFIG = 5;
    public static final int SCROLL = 6;

    public static final Type<WirelessControllerActionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "wireless_controller_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessControllerActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // A VarInt keeps these small action codes to a single byte on the wire.
                        buf.writeVarInt(payload.action);
                        buf.writeNbt(payload.data);
                    },
                    buf -> new WirelessControllerActionPayload(buf.readVarInt(), buf.readNbt())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WirelessControllerActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A null compound is dropped here, so ControllerSessions.handle never sees null data.
            // The instanceof check both limits handling to a server-side player and gives the
            // session code the ServerPlayer it needs.
            if (payload.data != null && context.player() instanceof ServerPlayer player) {
                ControllerSessions.handle(player, payload);
            }
        });
    }
}
