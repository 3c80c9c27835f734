/*
 * Collects the radar bearings that are currently sweeping in a given world. They come from loaded
 * controllers without an aircraft radar, plus the bindings reported by connected displays. A
 * bearing counts as emitting only when it resolves to a running mechanical bearing with a moved
 * contraption and a non-negligible angular speed. boundPosition rebuilds the full list on every
 * call, so each call scans all loaded controllers.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class GroundRadarEmitters {
    public static List<BindingRef> active(Level level) {
        // The linked set drops a bearing that is reported twice and keeps discovery order, with
        // controllers before displays.
        Set<BindingRef> radars = new LinkedHashSet<>();
        for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
            Level owner = controller.getLevel();
            if (!controller.isRemoved() && sameWorld(level, owner) && !controller.hasAircraftRadar()) {
                BindingRef radar = controller.getBinding(BindingSlot.RADAR_BEARING);
                if (isEmitting(level, radar)) radars.add(radar);
            }
        }
        radars.addAll(ConnectedDisplayBlockEntity.activeGroundRadarBindings(level));
        return List.copyOf(radars);
    }

    public static boolean sameWorld(Level level, @Nullable Level other) {
        // Client-side levels never match. A different Level object still matches when it has the
        // same server and dimension.
        return level != null && other != null && !other.isClientSide
                && level.getServer() == other.getServer() && level.dimension().equals(other.dimension());
    }

    public static boolean isEmitting(Level level, @Nullable BindingRef radar) {
        // A running bearing with speed at or below 0.001 in magnitude is treated as silent.
        return radar != null && radar.resolve(level) instanceof MechanicalBearingBlockEntity bearing
                && bearing.isRunning() && bearing.getMovedContraption() != null
                && Math.abs(bearing.getAngularSpeed()) > 0.001f;
    }

    @Nullable public static Vec3 position(Level level, @Nullable BindingRef radar) {
        return radar != null && isEmitting(level, radar) ? radar.worldCenter(level) : null;
    }

    @Nullable public static Vec3 boundPosition(Level level, @Nullable BindingRef radar) {
        // Unlike position, this requires the bearing to be in the active list, so a spinning
        // bearing that no controller or display reports gives null.
        return radar != null && active(level).contains(radar) ? position(level, radar) : null;
    }

    public static boolean own(BindingRef radar, StabilizerControllerBlockEntity receiver, Set<UUID> own) {
        // && binds tighter than ||. The radar is "own" if it is the receiver's bound bearing, or
        // if it sits on a sub-level whose id is in the given set.
        return radar.equals(receiver.getBinding(BindingSlot.RADAR_BEARING))
                || radar.subLevelId() != null && own.contains(radar.subLevelId());
    }

    private GroundRadarEmitters() {}
}
