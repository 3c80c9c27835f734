/*
 * Carries an optional target id. On receipt, the server finds the stabilizer controller tied to
 * the sending player's vehicle and toggles its radar lock for that target.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RadarLockPayload(UUID target) implements CustomPacketPayload {

    public static final Type<RadarLockPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "radar_lock"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RadarLockPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // A presence flag comes first, so a null target travels as a single false
                        // byte.
                        buf.writeBoolean(p.target != null);
                        if (p.target != null) buf.writeUUID(p.target);
                    },
                    buf -> new RadarLockPayload(buf.readBoolean() ? buf.readUUID() : null));

    public static void handle(RadarLockPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player gamePlayer = context.player();
            // Packets whose context has no server player are ignored.
            if (!(gamePlayer instanceof ServerPlayer player)) return;
            StabilizerControllerBlockEntity controller =
                    ControllerTracker.findForVehicle(player.level(), player.getVehicle());
            // If no controller is found, the packet has no effect.
            if (controller != null) controller.toggleRadarLock(player, payload.target);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
