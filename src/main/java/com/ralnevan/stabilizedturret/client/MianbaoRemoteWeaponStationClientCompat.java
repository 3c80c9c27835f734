package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.RemoteWeaponStationAimPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the remote weapon station lock. While the lock is active the
 * local player's view is driven from mouse input and streamed to the server
 * through {@link RemoteWeaponStationAimPayload}.
 */
@EventBusSubscriber(modid = "create_fire_control", value = Dist.CLIENT)
public final class MianbaoRemoteWeaponStationClientCompat {
    /** Whether the lock is currently engaged. */
    private static boolean active;
    /** Whether the engaged station uses an optical view. */
    private static boolean optical;
    /** Whether the station is aboard a Sable structure. */
    private static boolean onSableStructure;
    /** The station's base facing. */
    private static Direction stationBaseFacing = Direction.NORTH;
    /** Locally-tracked view, in degrees; the basis of {@link RemoteWeaponStationAimPayload}. */
    private static float worldViewYaw;
    private static float worldViewPitch;

    private MianbaoRemoteWeaponStationClientCompat() {}

    /** Called when the lock turns on/off or re-syncs the station state. */
    public static void accept(boolean isActive,
                              boolean isOptical,
                              BlockPos stationPos,
                              int stationFacingOrdinal,
                              float renderSeatYaw,
                              float renderSeatPitch) {
        active = isActive;
        // optical is only ever true while the lock is active.
        optical = isActive && isOptical;
        Minecraft mc = Minecraft.getInstance();
        onSableStructure = active && mc.level != null
                && containingStructure(mc, stationPos);
        // Deactivating keeps the last tracked view and facing untouched.
        if (!active) {
            return;
        }
        // The value is read as a horizontal 2D data value, not as a Direction ordinal.
        Direction facing = Direction.from2DDataValue(stationFacingOrdinal);
        stationBaseFacing = facing;
        if (!optical && mc.player != null) {
            // Start from the player's current look direction.
            captureWorldView(mc.player.getLookAngle());
        } else {
            // Start from the station's reported yaw/pitch relative to its base facing.
            worldViewYaw = Mth.wrapDegrees(baseYaw(facing) + renderSeatYaw + 180.0F);
            worldViewPitch = Mth.clamp(-renderSeatPitch, -90.0F, 90.0F);
        }
        // Off a Sable structure the view is first applied on the next tick or turn.
        if (onSableStructure && mc.player != null) {
            applyView(mc.player);
        }
    }

    /** Reports whether the captured view is currently being sent to the station. */
    public static boolean isControlActive() {
        return active;
    }

    /**
     * Consumes mouse motion while the lock is active and applies it to the tracked view.
     */
    public static boolean turn(LocalPlayer player, double dxRot, double dyRot) {
        if (!isControlActive() || player == null) {
            return false;
        }
        // 0.15 degrees per mouse unit, the same factor vanilla uses for entity turning. Pitch is
        // clamped to straight up or down.
        worldViewYaw = Mth.wrapDegrees(worldViewYaw + (float) dxRot * 0.15F);
        worldViewPitch = Mth.clamp(worldViewPitch + (float) dyRot * 0.15F, -90.0F, 90.0F);
        applyView(player);
        // Let the vehicle react to the passenger's new rotation.
        if (player.getVehicle() != null) {
            player.getVehicle().onPassengerTurned(player);
        }
        return true;
    }

    /**
     * Re-asserts the tracked view after every client tick and sends it to the server;
     * clears the lock state when no player or level is present.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            active = false;
            optical = false;
            onSableStructure = false;
            return;
        }
        if (isControlActive()) {
            applyView(mc.player);
            // The aim is sent every tick while the lock is active, not only when the view changes.
            PacketDistributor.sendToServer(new RemoteWeaponStationAimPayload(worldViewYaw, worldViewPitch));
        }
    }

    private static boolean containingStructure(Minecraft mc,
                                               BlockPos stationPos) {
        if (mc.level == null || stationPos == null) {
            return false;
        }
        try {
            SubLevel containing = Sable.HELPER.getContaining(mc.level, stationPos);
            return containing != null && !containing.isRemoved();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** Writes every face of the player's rotation so no field keeps a different yaw. */
    private static void applyView(LocalPlayer player) {
        player.setYRot(worldViewYaw);
        player.setXRot(worldViewPitch);
        player.setYHeadRot(worldViewYaw);
        player.yBodyRot = worldViewYaw;
        // The previous-tick fields match the current ones, so partial-tick interpolation has
        // nothing to swing between.
        player.yRotO = worldViewYaw;
        player.xRotO = worldViewPitch;
        player.yHeadRotO = worldViewYaw;
        player.yBodyRotO = worldViewYaw;
    }

    /** Converts a look direction into the yaw/pitch basis used for subsequent turns. */
    private static void captureWorldView(Vec3 look) {
        if (look == null || look.lengthSqr() < 1.0e-8
                || !Double.isFinite(look.x) || !Double.isFinite(look.y) || !Double.isFinite(look.z)) {
            // A zero-length or non-finite look leaves the previous view unchanged.
            return;
        }
        look = look.normalize();
        // South (0,0,1) gives yaw 0 and west (-1,0,0) gives 90. Looking straight up gives pitch
        // -90.
        worldViewYaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        worldViewPitch = Mth.clamp((float) -Math.toDegrees(Math.asin(Mth.clamp(look.y, -1.0, 1.0))),
                -90.0F, 90.0F);
    }

    /**
     * Yaw of the station's base facing, with north at zero.
     */
    private static float baseYaw(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            // NORTH and any vertical facing map to 0.
            default -> 0.0F;
        };
    }
}
