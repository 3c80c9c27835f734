/*
 * Sends the client's anti-radiation view frame to the server. The frame is made of origin,
 * forward, right and up vectors, then half the vertical field tangent, the aspect ratio and the
 * aim offsets, followed by a toggle flag. The server finds the controller for the player's vehicle
 * and hands the frame to AntiRadiationTargeting.updateFrame.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AntiRadiationTargeting;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AntiRadiationFramePayload(AntiRadiationTargeting.Frame frame, boolean toggle) implements CustomPacketPayload {
    public static final Type<AntiRadiationFramePayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "anti_radiation_frame"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AntiRadiationFramePayload> STREAM_CODEC =
        StreamCodec.of((buf, payload) -> {
            // The wire order is four vectors (12 doubles), then four scalar doubles, then the
            // toggle. The decoder relies on Java evaluating constructor arguments left to right,
            // so each read(buf) consumes the next vector in this same order.
            write(buf, payload.frame.origin());
            write(buf, payload.frame.forward());
            write(buf, payload.frame.right());
            write(buf, payload.frame.up());
            buf.writeDouble(payload.frame.halfTanY());
            buf.writeDouble(payload.frame.aspect());
            buf.writeDouble(payload.frame.aimX());
            buf.writeDouble(payload.frame.aimY());
            buf.writeBoolean(payload.toggle);
        }, buf -> new AntiRadiationFramePayload(new AntiRadiationTargeting.Frame(read(buf), read(buf), read(buf),
                read(buf), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readBoolean()));

    /**
     * Writes x, y, z as three doubles. It is the exact inverse of read.
     */
    private static void write(RegistryFriendlyByteBuf buf, net.minecraft.world.phys.Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static net.minecraft.world.phys.Vec3 read(RegistryFriendlyByteBuf buf) {
        return new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(AntiRadiationFramePayload payload, IPayloadContext context) {
        // The work runs on the main server thread, where controller state may be changed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            StabilizerControllerBlockEntity controller =
                ControllerTracker.findForVehicle(player.level(), player.getVehicle());
            // The frame is applied only when a controller is tied to the player's vehicle.
            // Otherwise it is dropped.
            if (controller != null) AntiRadiationTargeting.updateFrame(controller, player, payload.frame);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
