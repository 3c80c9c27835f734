/*
 * Accessor interface whose single getter returns the handler's draggingSessions map keyed by UUID.
 * Its wildcard values are drag sessions, which PhysicsStaffDragSessionAccessor can read.
 */
package com.ralnevan.stabilizedturret.mixin;

import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.Map;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the physics-staff handler's active dragging sessions.
 */
@Mixin(value = PhysicsStaffServerHandler.class, remap = false)
public interface PhysicsStaffServerHandlerAccessor {
    @Accessor("draggingSessions")
    Map<UUID, ?> stabilizedTurret$getDraggingSessions();
}
