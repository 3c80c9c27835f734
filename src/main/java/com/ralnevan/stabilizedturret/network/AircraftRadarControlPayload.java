/*
 * Carries one aircraft radar control input from the client to the server: an action, a sight
 * direction and an optional sight origin. The codec writes the action, then the direction, then a
 * presence flag that says whether the origin follows. On the server, handle filters the input,
 * finds the stabilizer controller for the vehicle the player rides, and forwards the input to that
 * controller. Each action maps to a binding tag or to null, and the four directional scan actions
 * are grouped by movesScan.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.ralnevan.stabilizedturret.content.remote.ControllerSessions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record AircraftRadarControlPayload(Action action, Vec3 sightDirection, @Nullable Vec3 sightOrigin) implements CustomPacketPayload {
    public static final Type<AircraftRadarControlPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control", "aircraft_radar_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AircraftRadarControlPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, payload) -> {
                buf.writeEnum(payload.action);
                writeVec3(buf, payload.sightDirection);
                // The flag must come before the origin so the reader knows whether three more
                // doubles follow. The decoder reads in the same order: action, direction, flag,
                // then origin.
                buf.writeBoolean(payload.sightOrigin != null);
                if (payload.sightOrigin != null) writeVec3(buf, payload.sightOrigin);
            },
            buf -> new AircraftRadarControlPayload(buf.readEnum(Action.class), readVec3(buf),
                    buf.readBoolean() ? readVec3(buf) : null));

    /**
     * A vector takes three doubles in x, y, z order, 24 bytes in all, and readVec3 must read them
     * back in that same order.
     */
    private static void writeVec3(RegistryFriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.x);
        buf.writeDouble(vec.y);
        buf.writeDouble(vec.z);
    }

    private static Vec3 readVec3(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(AircraftRadarControlPayload payload, IPayloadContext context) {
        // enqueueWork moves the lookup and the controller update off the network thread onto the
        // main server thread.
        context.enqueueWork(() -> {
            // Returns without effect when the sender is not a ServerPlayer.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // AIM is accepted without a native session, but every other action needs one. For
            // example, LOCK from a player with no native session is dropped here.
            if (payload.action != Action.AIM && !ControllerSessions.hasNativeSession(player)) return;
            StabilizerControllerBlockEntity controller =
                ControllerTracker.findForVehicle(player.level(), player.getVehicle());
            if (controller != null) {
                controller.handleAircraftRadarInput(player, payload.action, payload.sightDirection,
                    payload.sightOrigin);
            }
        });
    }

    @Override
    public Type<AircraftRadarControlPayload> type() {
        return TYPE;
    }

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes what a received
     * value means. The client and the server must share the same order.
     */
    public enum Action {
        CYCLE_SEARCH("Search"),
        CYCLE_DISTANCE("Distance"),
        CYCLE_MODE("Mode"),
        LOCK("Lock"),
        /**
         * AIM and SLEW_SCAN have no binding tag, so bindingTag() returns null for them.
         */
        AIM(null),
        SCAN_UP("ScanUp"),
        SCAN_DOWN("ScanDown"),
        SCAN_LEFT("ScanLeft"),
        SCAN_RIGHT("ScanRight"),
        TOGGLE_POWER("TogglePower"),
        SLEW_SCAN(null),
        CYCLE_TARGET("CycleTarget"),;

        /** The binding tag this action stands for, or {@code null} when it has none. */
        private final @Nullable String bindingTag;

        Action(@Nullable String bindingTag) {
            this.bindingTag = bindingTag;
        }

        public @Nullable String bindingTag() {
            return bindingTag;
        }

        /** Whether this action is one of the directional scan moves. */
        public boolean movesScan() {
            return switch (this) {
                case SCAN_UP, SCAN_DOWN, SCAN_LEFT, SCAN_RIGHT -> true;
                default -> false;
            };
        }
    }
}
