/*
 * Client-to-server request that edits one input binding on a stabilizer controller. kind picks the
 * branch: AIRCRAFT_RADAR_KEY binds a radar action to a key, -1 sets the two frequency items for an
 * action, and a non-negative kind indexes a remote-controller type whose key is bound. Each branch
 * checks action against its own range, and an out-of-range value leaves ok false. Once the sender
 * and controller pass the checks, the sender gets the controller's input UI state plus ok.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AircraftRadarKeys;
import com.ralnevan.stabilizedturret.content.controller.RemoteControllerCompat;
import com.ralnevan.stabilizedturret.content.controller.RemoteTerminalDetector;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.ControllerSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetFireControlInputPayload(BlockPos pos, int action, int kind, String key, ItemStack first,
                                         ItemStack second) implements CustomPacketPayload {
    public static final Type<SetFireControlInputPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "set_fire_control_input"));
    /**
     * Sentinel kind below zero, so it cannot clash with an index into RemoteControllerCompat.Type
     * values or with the -1 frequency kind.
     */
    public static final int AIRCRAFT_RADAR_KEY = -2;
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFireControlInputPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBlockPos(p.pos);
                b.writeVarInt(p.action);
                b.writeVarInt(p.kind);
                // The key is capped at 64 characters on both sides; writing a longer key fails
                // during encoding.
                b.writeUtf(p.key, 64);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, p.first);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, p.second);
            },
            b -> new SetFireControlInputPayload(b.readBlockPos(), b.readVarInt(), b.readVarInt(), b.readUtf(64), ItemStack.OPTIONAL_STREAM_CODEC.decode(b), ItemStack.OPTIONAL_STREAM_CODEC.decode(b))
    );

    public static void handle(SetFireControlInputPayload p, IPayloadContext c) {
        c.enqueueWork(() -> {
            if (!(c.player() instanceof ServerPlayer player) || !C2SWriteAuthorization.canEditNearby(player, p.pos))
                return;
            if (!(player.level().getBlockEntity(p.pos) instanceof StabilizerControllerBlockEntity s)) return;
            boolean ok = false;
            if (p.kind == AIRCRAFT_RADAR_KEY) {
                if (p.action >= 0 && p.action < AircraftRadarKeys.ACTIONS.size())
                    ok = s.setAircraftRadarKey(AircraftRadarKeys.ACTIONS.get(p.action), p.key);
            } else if (p.action >= 0 && p.action < 46) if (p.kind == -1) {
                // kind -1 carries the two frequency items for the action
                s.setFrequency(p.action, true, ControllerSettings.normalize(p.first));
                s.setFrequency(p.action, false, ControllerSettings.normalize(p.second));
                ok = true;
            } else if (p.kind >= 0 && p.kind < RemoteControllerCompat.Type.values().length) {
                RemoteControllerCompat.Type type = RemoteControllerCompat.Type.values()[p.kind];
                // An empty key skips the terminal check; a non-empty key is only bound when a
                // terminal of the chosen type is present.
                if (p.key.isEmpty() || RemoteTerminalDetector.hasTerminal(s, player.level(), type))
                    ok = s.setRemoteKey(type, p.action, p.key);
            }
            // The reply is sent whether or not ok is true, so a rejected edit still returns the
            // controller's current state.
            PacketDistributor.sendToPlayer(player, new FireControlInputsStatePayload(p.pos, s.inputUiState(), ok));
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
