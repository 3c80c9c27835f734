/*
 * Sends one set of bearing settings from client to server for a stabilizer controller and hands it
 * to applyGlobalBearingSettings together with an integer mask. The wire layout follows the
 * per-bearing payload but replaces the bearing position with a varint mask and has no offset mask;
 * write and read order must stay in step. On the main thread, handle applies the same gate as the
 * per-bearing payload: a building, non-spectator server player, finite doubles, a mask within nine
 * bits, and a YAW or PITCH role. It also needs a loaded controller in the player's level or the
 * named sub-level, and a passing C2SWriteAuthorization.canEditNearby.
 */
package com.ralnevan.stabilizedturret.network;

import com.ralnevan.stabilizedturret.content.bearing.YawLimits;
import com.ralnevan.stabilizedturret.content.controller.BindingSlot;
import com.ralnevan.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * mask travels as a varint; the handler accepts only values from 0 to 511.
 */
public record ControllerGlobalBearingSettingsPayload(BlockPos controllerPos, UUID controllerSubLevelId, String role,
                                                     int mask, double depression, double elevation, double speed,
                                                     boolean reversed, boolean headHidden, double offsetX,
                                                     double offsetY, double offsetZ, YawLimits yawLimits
) implements CustomPacketPayload {
    public static final Type<ControllerGlobalBearingSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "controller_global_bearing_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerGlobalBearingSettingsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBlockPos(value.controllerPos);
                // The presence flag lets a null sub-level id round-trip; the reader takes a UUID
                // only after a true flag.
                buf.writeBoolean(value.controllerSubLevelId != null);
                if (value.controllerSubLevelId != null) buf.writeUUID(value.controllerSubLevelId);
                // readUtf(8) throws on a role longer than 8 characters, matching the write-side
                // cap.
                buf.writeUtf(value.role, 8);
                // A varint keeps masks compact: values under 128 take one byte and the largest
                // accepted value, 511, takes two.
                buf.writeVarInt(value.mask);
                buf.writeDouble(value.depression);
                buf.writeDouble(value.elevation);
                buf.writeDouble(value.speed);
                buf.writeBoolean(value.reversed);
                buf.writeBoolean(value.headHidden);
                buf.writeDouble(value.offsetX);
                buf.writeDouble(value.offsetY);
                buf.writeDouble(value.offsetZ);
                // YawLimits goes out as left, right, then centerDirection, the order the reader's
                // constructor call consumes them.
                buf.writeDouble(value.yawLimits.left());
                buf.writeDouble(value.yawLimits.right());
                buf.writeVarInt(value.yawLimits.centerDirection());
            }, buf -> new ControllerGlobalBearingSettingsPayload(buf.readBlockPos(),
                    buf.readBoolean() ? buf.readUUID() : null, buf.readUtf(8), buf.readVarInt(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readBoolean(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(),
                    new YawLimits(buf.readDouble(), buf.readDouble(), buf.readVarInt())));

    public static void handle(ControllerGlobalBearingSettingsPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        context.enqueueWork(() -> {
            // The mask must fit in nine bits, because 0b111_111_111 is 511; 512 or any negative
            // value is rejected before the role is parsed.
            if (!(context.player() instanceof ServerPlayer player) || player.isSpectator() || !player.mayBuild()
                    || !finite(payload) || payload.mask < 0 || payload.mask > 0b111_111_111) return;
            BindingSlot slot;
            try {
                // An unknown or wrongly cased role name throws here and ends the handling.
                slot = BindingSlot.valueOf(payload.role);
            } catch (IllegalArgumentException ignored) {
                return;
            }
            if (slot != BindingSlot.YAW && slot != BindingSlot.PITCH) return;
            Level lookup = player.level();
            // With a sub-level id, controllerPos is resolved in that sub-level's level; a missing
            // or removed sub-level aborts.
            if (payload.controllerSubLevelId != null) {
                SubLevel sub = SubLevelContainer.getContainer(lookup).getSubLevel(payload.controllerSubLevelId);
                if (sub == null || sub.isRemoved()) return;
                lookup = sub.getLevel();
            }
            // An unloaded chunk or a block entity of another type at controllerPos ends the
            // handling.
            if (!lookup.hasChunkAt(payload.controllerPos)
                    || !(lookup.getBlockEntity(payload.controllerPos) instanceof StabilizerControllerBlockEntity controller))
                return;
            if (!C2SWriteAuthorization.canEditNearby(player, controller)) return;
            // Unlike the per-bearing payload, the mask is passed on unchanged, already bounded by
            // the range check above.
            controller.applyGlobalBearingSettings(slot, payload.mask, payload.depression, payload.elevation,
                    payload.speed, payload.reversed, payload.headHidden,
                    new Vec3(payload.offsetX, payload.offsetY, payload.offsetZ), payload.yawLimits);
        });
    }

    private static boolean finite(ControllerGlobalBearingSettingsPayload value) {
        return finite(value.depression, value.elevation, value.speed, value.offsetX, value.offsetY, value.offsetZ);
    }

    /**
     * Returns false on the first NaN or infinite value; an empty argument list yields true.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) return false;
        }
        return true;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
