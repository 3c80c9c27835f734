/*
 * Carries one bearing's settings for a stabilizer controller from client to server and applies
 * them there. STREAM_CODEC writes the record fields in a fixed order and reads them back in the
 * same order, so any field change must edit both lambdas together. On receipt, handle runs on the
 * server main thread. It drops the packet unless the sender is a building, non-spectator server
 * player and the six plain doubles are finite. It then resolves the role to a YAW or PITCH slot,
 * finds the controller block entity in the player's level or in the named sub-level, checks edit
 * permission, and passes the values to setBearingSettings.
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
 * controllerSubLevelId is null when the controller is looked up in the player's own level; role
 * must be the exact name of a BindingSlot constant.
 */
public record ControllerBearingSettingsPayload(BlockPos controllerPos, UUID controllerSubLevelId, String role,
                                               BlockPos bearingPos, double depression, double elevation, double speed,
                                               boolean reversed, boolean headHidden, double offsetX,
                                               double offsetY, double offsetZ, YawLimits yawLimits, int offsetMask
) implements CustomPacketPayload {
    public static final Type<ControllerBearingSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "controller_bearing_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControllerBearingSettingsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBlockPos(value.controllerPos);
                // A presence flag precedes the UUID because null cannot be written directly; the
                // reader's ternary consumes a UUID only when the flag is true.
                buf.writeBoolean(value.controllerSubLevelId != null);
                if (value.controllerSubLevelId != null) buf.writeUUID(value.controllerSubLevelId);
                // Role is capped at 8 characters on both sides; readUtf(8) throws on a longer
                // string, so accepted slot names must stay within that length, as YAW and PITCH
                // do.
                buf.writeUtf(value.role, 8);
                buf.writeBlockPos(value.bearingPos);
                buf.writeDouble(value.depression);
                buf.writeDouble(value.elevation);
                buf.writeDouble(value.speed);
                buf.writeBoolean(value.reversed);
                buf.writeBoolean(value.headHidden);
                buf.writeDouble(value.offsetX);
                buf.writeDouble(value.offsetY);
                buf.writeDouble(value.offsetZ);
                // YawLimits is flattened to left, right and a varint centerDirection, and the
                // reader rebuilds it from the same three values in the same order.
                buf.writeDouble(value.yawLimits.left());
                buf.writeDouble(value.yawLimits.right());
                buf.writeVarInt(value.yawLimits.centerDirection());
                // writeByte keeps only the low 8 bits and readUnsignedByte yields 0 to 255; the
                // handler later masks to the low three bits, so for example 0x0F arrives as 15 and
                // is applied as 7.
                buf.writeByte(value.offsetMask);
            }, buf -> new ControllerBearingSettingsPayload(buf.readBlockPos(),
                    buf.readBoolean() ? buf.readUUID() : null, buf.readUtf(8), buf.readBlockPos(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean(), buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    new YawLimits(buf.readDouble(), buf.readDouble(), buf.readVarInt()), buf.readUnsignedByte()));

    /**
     * Convenience constructor that fills offsetMask with 0b111, all three low bits set.
     */
    public ControllerBearingSettingsPayload(BlockPos controllerPos, UUID controllerSubLevelId, String role,
                                            BlockPos bearingPos, double depression, double elevation, double speed,
                                            boolean reversed, boolean headHidden, double offsetX, double offsetY,
                                            double offsetZ, YawLimits yawLimits) {
        this(controllerPos, controllerSubLevelId, role, bearingPos, depression, elevation, speed, reversed,
                headHidden, offsetX, offsetY, offsetZ, yawLimits, 0b111);
    }

    public static void handle(ControllerBearingSettingsPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) {
        // enqueueWork defers the body to the main thread, where level and block entity access
        // happens.
        context.enqueueWork(() -> {
            // Each failed check returns without any reply, so a rejected edit simply has no
            // effect.
            if (!(context.player() instanceof ServerPlayer player) || player.isSpectator() || !player.mayBuild()
                    || !finite(payload)) return;
            BindingSlot slot;
            try {
                // valueOf is case sensitive and throws for any string that is not a constant name;
                // that is treated as a rejection.
                slot = BindingSlot.valueOf(payload.role);
            } catch (IllegalArgumentException ignored) {
                return;
            }
            // Only YAW and PITCH slots are accepted here; any other constant is dropped.
            if (slot != BindingSlot.YAW && slot != BindingSlot.PITCH) return;
            Level lookup = player.level();
            // A non-null id switches the lookup to that sub-level's level, and controllerPos is
            // resolved there instead; a missing or removed sub-level aborts.
            if (payload.controllerSubLevelId != null) {
                SubLevel sub = SubLevelContainer.getContainer(lookup).getSubLevel(payload.controllerSubLevelId);
                if (sub == null || sub.isRemoved()) return;
                lookup = sub.getLevel();
            }
            // hasChunkAt is checked first so an unloaded position is rejected before
            // getBlockEntity is called; a block entity of any other type also aborts.
            if (!lookup.hasChunkAt(payload.controllerPos)
                    || !(lookup.getBlockEntity(payload.controllerPos) instanceof StabilizerControllerBlockEntity controller))
                return;
            if (!C2SWriteAuthorization.canEditNearby(player, controller)) return;
            // The three offset doubles are packed into a Vec3, and offsetMask is cut to the range
            // 0 to 7 before the controller receives it.
            controller.setBearingSettings(slot, payload.bearingPos, payload.depression, payload.elevation,
                    payload.speed, payload.reversed, payload.headHidden,
                    new Vec3(payload.offsetX, payload.offsetY, payload.offsetZ), payload.yawLimits,
                    payload.offsetMask & 0b111);
        });
    }

    private static boolean finite(ControllerBearingSettingsPayload value) {
        return finite(value.depression, value.elevation, value.speed, value.offsetX, value.offsetY, value.offsetZ);
    }

    /**
     * Double.isFinite is false for NaN and both infinities, so one such value rejects the whole
     * payload; yawLimits is not part of this check.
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
