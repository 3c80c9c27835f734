/*
 * Keeps the last two scope-orientation payloads and turns them into hull and turret yaw angles for
 * the frame being drawn. accept moves the current payload into previous before storing the new
 * one. angles resolves each heading separately. A heading tied to a client sub-level is rotated by
 * that body's render pose, while other headings interpolate world-forward vectors between the
 * previous and current payloads. Both slots reset to the inactive payload whenever the player is
 * not scoped or is in pod view.
 */
package com.ralnevan.stabilizedturret.client;

import com.ralnevan.stabilizedturret.content.controller.ScopeOrientationMath;
import com.ralnevan.stabilizedturret.network.ScopeOrientationPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class ClientScopeOrientation {
    private static ScopeOrientationPayload current = ScopeOrientationPayload.inactive();
    /**
     * previous starts equal to current, so the first interpolation has nothing to blend from and
     * causes no jump.
     */
    private static ScopeOrientationPayload previous = current;

    static void accept(final ScopeOrientationPayload payload) {
        // Payloads that arrive while unscoped or in pod view reset both slots instead of being
        // stored.
        if (!ClientAimState.isScoped() || ClientAimState.isPodView()) {
            clear();
            return;
        }
        previous = current;
        current = payload;
    }

    static void clear() {
        current = ScopeOrientationPayload.inactive();
        previous = current;
    }

    static Angles angles(final float partialTick) {
        if (!ClientAimState.isScoped() || ClientAimState.isPodView()) return null;
        final Double hull = yaw(current.hull(), previous.hull(), partialTick);
        final Double turret = yaw(current.turret(), previous.turret(), partialTick);
        // Both yaws must resolve; if either is missing, no angles are reported.
        return hull == null || turret == null ? null : new Angles(hull, turret);
    }

    private static Double yaw(
        final ScopeOrientationPayload.Heading heading,
        final ScopeOrientationPayload.Heading old,
        final float partialTick
    ) {
        if (heading == null) return null;
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        Vec3 direction = heading.worldForward();
        if (heading.bodyId() != null) {
            final SubLevel subLevel = SubLevelContainer.getContainer(level).getSubLevel(heading.bodyId());
            // A body that is known but removed yields no angle instead of a stale direction.
            if (subLevel != null && subLevel.isRemoved()) return null;
            if (subLevel instanceof ClientSubLevel body) {
                final Vec3 local = heading.localForward();
                // transformNormal rotates the body-local forward vector by the partial-tick render
                // pose, so the heading follows the body smoothly without blending payloads.
                final Vector3d world = body.renderPose(partialTick).transformNormal(
                    new Vector3d(local.x, local.y, local.z)
                );
                direction = new Vec3(world.x, world.y, world.z);
            } else if (old != null && heading.bodyId().equals(old.bodyId())) {
                return interpolate(old.worldForward(), direction, partialTick);
            }
        } else if (old != null && old.bodyId() == null) {
            return interpolate(old.worldForward(), direction, partialTick);
        }
        // A direction with almost no horizontal part (horizontal length under 1e-4) has no usable
        // yaw, so null is returned.
        return direction.horizontalDistanceSqr() > 1.0e-8
            ? ScopeOrientationMath.yaw(direction) : null;
    }

    private static Double interpolate(
        final Vec3 before, final Vec3 after, final float partialTick
    ) {
        if (before.horizontalDistanceSqr() < 1.0e-8 || after.horizontalDistanceSqr() < 1.0e-8) return null;
        final double from = ScopeOrientationMath.yaw(before);
        // The wrapped difference makes the blend take the short way around, scaled by the clamped
        // partial tick.
        return from + ScopeOrientationMath.wrap(
            ScopeOrientationMath.yaw(after) - from
        ) * Math.clamp(partialTick, 0f, 1f);
    }

    record Angles(double hull, double turret) {
        /**
         * Turret yaw measured from the hull, wrapped by ScopeOrientationMath.wrap.
         */
        double relativeTurret() { return ScopeOrientationMath.wrap(turret - hull); }
    }

    private ClientScopeOrientation() {}
}
