/*
 * Keeps the latest binding inspection for display for 400 ticks. accept replaces all fields and
 * restarts the countdown, or clears everything when the payload is inactive. tick counts the
 * display time down and clears the state when it runs out, and the getters read what is currently
 * shown.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.network.BindingInspectionPayload;
import com.ralnevan.stabilizedturret.network.BindingSessionPayload;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class ClientBindingInspectionState {

    /**
     * 400 ticks, which is 20 seconds at 20 ticks per second.
     */
    private static final int DISPLAY_TICKS = 20 * 20;
    private static boolean active;
    private static int remainingTicks;
    private static List<BindingSessionPayload.Candidate> bindings = List.of();
    private static List<BindingSessionPayload.Candidate> scopeReferences = List.of();
    private static Vec3 scopeOffset = Vec3.ZERO;

    private ClientBindingInspectionState() {}

    public static void accept(BindingInspectionPayload payload) {
        active = payload.active();
        // Every active payload restarts the full countdown.
        remainingTicks = active ? DISPLAY_TICKS : 0;
        bindings = active ? payload.bindings() : List.of();
        scopeReferences = active ? payload.scopeReferences() : List.of();
        scopeOffset = active ? new Vec3(
                payload.scopeOffsetX(), payload.scopeOffsetY(), payload.scopeOffsetZ()) : Vec3.ZERO;
    }

    public static void tick() {
        if (!active) return;
        // Clears after the 400th tick call following an active accept.
        remainingTicks--;
        if (remainingTicks <= 0) clear();
    }

    public static boolean isActive() { return active; }

    public static List<BindingSessionPayload.Candidate> getBindings() { return bindings; }

    public static List<BindingSessionPayload.Candidate> getScopeReferences() { return scopeReferences; }

    public static Vec3 getScopeOffset() { return scopeOffset; }

    private static void clear() {
        active = false;
        remainingTicks = 0;
        bindings = List.of();
        scopeReferences = List.of();
        scopeOffset = Vec3.ZERO;
    }
}
