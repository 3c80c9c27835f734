/*
 * Server-to-client snapshot of the anti-radiation state: whether the weapon is selected and
 * enabled, its ammo count, an optional target position and an optional search frame. from builds
 * the snapshot from a controller, and inactive gives the empty state used when there is no
 * controller. The codec nests optional fields behind presence flags, and the search frame's body
 * id is itself optional inside the frame. handle passes the payload to the client-side handler
 * only in a client distribution.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.controller.AntiRadiationSearchFrame;
import com.ralnevan.stabilizedturret.content.controller.AntiRadiationTargeting;
import com.ralnevan.stabilizedturret.content.controller.GroundRadarEmitters;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

public record AntiRadiationStatePayload(boolean selected, boolean enabled, int ammo, @Nullable Vec3 target,
        @Nullable AntiRadiationSearchFrame searchFrame) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AntiRadiationStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("create_fire_control",
                    "anti_radiation_state"));

    public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, AntiRadiationStatePayload> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.of((buf, p) -> {
                buf.writeBoolean(p.selected);
                buf.writeBoolean(p.enabled);
                // Ammo is a VarInt, so small counts take a single byte.
                buf.writeVarInt(p.ammo);
                buf.writeBoolean(p.target != null);
                if (p.target != null) {
                    buf.writeDouble(p.target.x);
                    buf.writeDouble(p.target.y);
                    buf.writeDouble(p.target.z);
                }
                // There are two levels of optional data: first whether a frame exists, then
                // whether it has a body id. The UUID is written only when that id is present,
                // followed by four vectors.
                buf.writeBoolean(p.searchFrame != null);
                if (p.searchFrame != null) {
                    AntiRadiationSearchFrame frame = p.searchFrame;
                    buf.writeBoolean(frame.bodyId() != null);
                    if (frame.bodyId() != null) buf.writeUUID(frame.bodyId());
                    writeVec(buf, frame.localForward());
                    writeVec(buf, frame.localUp());
                    writeVec(buf, frame.forward());
                    writeVec(buf, frame.up());
                }
            }, buf -> {
                boolean selected = buf.readBoolean();
                boolean enabled = buf.readBoolean();
                int ammo = buf.readVarInt();
                Vec3 target = buf.readBoolean() ? readVec(buf) : null;
                // The inner readBoolean and readUUID are evaluated before the four readVec calls,
                // because Java evaluates arguments left to right. This matches the writer, which
                // puts the body id ahead of the vectors.
                AntiRadiationSearchFrame frame = buf.readBoolean() ? new AntiRadiationSearchFrame(buf.readBoolean()
                        ? buf.readUUID() : null, readVec(buf), readVec(buf), readVec(buf), readVec(buf)) : null;
                return new AntiRadiationStatePayload(selected, enabled, ammo, target, frame);
            });

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 value) {
        buf.writeDouble(value.x);
        buf.writeDouble(value.y);
        buf.writeDouble(value.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * from is not read-only. When the weapon is not selected, it clears the controller's targeting
     * before building the payload, and both the target and the search frame are left null. Only a
     * selected weapon gets a target lookup and a search frame.
     */
    public static AntiRadiationStatePayload from(@Nullable StabilizerControllerBlockEntity controller) {
        if (controller == null) return inactive();
        boolean selected = AntiRadiationTargeting.selected(controller);
        // Clearing happens here, so a deselected weapon does not keep a stale target across
        // snapshots.
        if (!selected) AntiRadiationTargeting.clear(controller);
        var target = selected ? AntiRadiationTargeting.target(controller) : null;
        return new AntiRadiationStatePayload(selected, AntiRadiationTargeting.enabled(controller),
                controller.getAircraftAmmoCount(MianbaoAircraftCompat.WeaponType.ANTI_RADIATION),
                GroundRadarEmitters.position(controller.getLevel(), target),
                selected ? AntiRadiationSearchFrame.from(controller) : null);
    }

    /**
     * Everything is off, ammo is zero, and there is no target or frame. from returns this for a
     * null controller.
     */
    public static AntiRadiationStatePayload inactive() {
        return new AntiRadiationStatePayload(false, false, 0, null, null);
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(AntiRadiationStatePayload payload, IPayloadContext context) {
        // The distribution check runs before enqueueing, so the client-only handler class is
        // reached only on the client side.
        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) context.enqueueWork(() -> com.ralnevan.stabilizedturret.client.ClientPayloadHandlers.handleAntiRadiation(payload));
    }
}
