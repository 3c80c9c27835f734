/*
 * Carries the client's infrared camera view to the server. The frame is four vectors (origin,
 * forward, right, up), four doubles (half-tan, aspect, seeker X/Y), the aircraft origin and
 * forward vectors, and a seeker-active flag, plus the selection epoch. The handler runs on the
 * server's main thread. It resolves the controller from the vehicle the sending player rides and
 * hands the frame and epoch to InfraredTargeting.updateFrame.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.InfraredTargeting;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 红外瞄准客户端视角帧。
 */
public record InfraredFramePayload(InfraredTargeting.Frame frame, int epoch) implements CustomPacketPayload {
    public static final Type<InfraredFramePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "infrared_frame"));
    /**
     * Decoding works only because Java evaluates constructor arguments left to right. The read
     * calls must stay in exactly the order the writer emits them: the four vectors, the four
     * doubles, the two aircraft vectors, the boolean, then the epoch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InfraredFramePayload> STREAM_CODEC = StreamCodec.of((b, p) -> {
        write(b, p.frame.origin()); write(b, p.frame.forward()); write(b, p.frame.right()); write(b, p.frame.up());
        b.writeDouble(p.frame.halfTanY()); b.writeDouble(p.frame.aspect()); b.writeDouble(p.frame.seekerX()); b.writeDouble(p.frame.seekerY());
        write(b, p.frame.aircraftOrigin()); write(b, p.frame.aircraftForward()); b.writeBoolean(p.frame.seekerActive()); b.writeVarInt(p.epoch);
    }, b -> new InfraredFramePayload(new InfraredTargeting.Frame(read(b), read(b), read(b), read(b), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), read(b), read(b), b.readBoolean()), b.readVarInt()));

    /**
     * Each Vec3 is sent as three raw doubles (24 bytes), with no compression or normalisation.
     */
    private static void write(RegistryFriendlyByteBuf b, Vec3 v) { b.writeDouble(v.x); b.writeDouble(v.y); b.writeDouble(v.z); }
    private static Vec3 read(RegistryFriendlyByteBuf b) { return new Vec3(b.readDouble(), b.readDouble(), b.readDouble()); }

    /**
     * The work is queued onto the main thread before it touches level or controller state. If the
     * sender is not a ServerPlayer, or no controller is found for its vehicle, the frame is
     * dropped without a reply.
     */
    public static void handle(InfraredFramePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer p) {
            StabilizerControllerBlockEntity c = ControllerTracker.findForVehicle(p.level(), p.getVehicle()); if (c != null) InfraredTargeting.updateFrame(c, p, payload.frame, payload.epoch); } });
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
