/*
 * Client-to-server request that binds a key to one of the controller actions 0 to 45, for either
 * the normal or the advanced remote-controller type. Once the sender is a server player, every
 * outcome is reported back with a RemoteKeyBindingResultPayload that echoes the request fields and
 * carries a result code. The checks run in a fixed order: action range, edit distance, controller
 * presence, then terminal presence. The first failure decides the code.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteTerminalDetector;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetRemoteKeyBindingPayload(BlockPos pos, int action, boolean advanced,
                                         String key) implements CustomPacketPayload {
    public static final Type<SetRemoteKeyBindingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_remote_key_binding"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRemoteKeyBindingPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBlockPos(p.pos);
                b.writeVarInt(p.action);
                b.writeBoolean(p.advanced);
                b.writeUtf(p.key, 64);
            },
            b -> new SetRemoteKeyBindingPayload(b.readBlockPos(), b.readVarInt(), b.readBoolean(), b.readUtf(64))
    );

    public static void handle(SetRemoteKeyBindingPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player)) return;
            // Action is checked before distance, so for example action -1 sent from far away
            // reports INVALID_ACTION, not TOO_FAR.
            if (p.action < 0 || p.action >= 46) {
                reject(player, p, RemoteKeyBindingResultPayload.Result.INVALID_ACTION);
                return;
            }
            if (!C2SWriteAuthorization.canEditNearby(player, p.pos)) {
                reject(player, p, RemoteKeyBindingResultPayload.Result.TOO_FAR);
                return;
            }
            if (!(player.level().getBlockEntity(p.pos) instanceof StabilizerControllerBlockEntity s)) {
                reject(player, p, RemoteKeyBindingResultPayload.Result.CONTROLLER_MISSING);
                return;
            }
            // advanced is a boolean on the wire, so only these two types can be chosen here.
            var type = p.advanced ? RemoteControllerCompat.Type.ADVANCED : RemoteControllerCompat.Type.NORMAL;
            // An empty key skips the terminal requirement and goes straight to setRemoteKey.
            if (!p.key.isEmpty() && !RemoteTerminalDetector.hasTerminal(s, player.level(), type)) {
                reject(player, p, RemoteKeyBindingResultPayload.Result.TERMINAL_MISSING);
                return;
            }
            boolean ok = s.setRemoteKey(type, p.action, p.key);
            // A false return from setRemoteKey is reported as INVALID_KEY.
            PacketDistributor.sendToPlayer(player, new RemoteKeyBindingResultPayload(p.pos, p.action, p.advanced, p.key, ok ? RemoteKeyBindingResultPayload.Result.SAVED : RemoteKeyBindingResultPayload.Result.INVALID_KEY));
        });
    }

    /**
     * Builds the failure reply from the request's own position, action, type flag and key, so the
     * result echoes exactly what was sent.
     */
    private static void reject(ServerPlayer player, SetRemoteKeyBindingPayload p, RemoteKeyBindingResultPayload.Result result) {
        PacketDistributor.sendToPlayer(player, new RemoteKeyBindingResultPayload(p.pos, p.action, p.advanced, p.key, result));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
