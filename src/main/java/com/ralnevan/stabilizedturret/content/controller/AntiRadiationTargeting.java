/*
 * Keeps server-side anti-radiation lock state for each stabilizer controller and picks a hostile
 * ground radar emitter as its target. A player's view arrives as a Frame through updateFrame,
 * toggle arms or disarms the search, and acquire (called from both and from target) projects each
 * active radar into that view and keeps the one nearest the aim point. State sits in a weak map
 * keyed by controller, and clear removes an entry. When a different player operates the
 * controller, the earlier lock and armed flag are reset.
 */
package com.ralnevan.stabilizedturret.content.controller;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class AntiRadiationTargeting {
    /**
     * Ticks that must pass after arming before acquire may pick a target; armed at game time 1000,
     * the first search can run at 1030.
     */
    public static final int SEARCH_DELAY_TICKS = 30;
    /**
     * Weak keys let an entry go once its controller is no longer strongly referenced elsewhere;
     * clear removes one explicitly.
     */
    private static final Map<StabilizerControllerBlockEntity, State> STATES = new WeakHashMap<>();

    private AntiRadiationTargeting() {
    }

    /**
     * True only for a live controller that is still in a level and has the anti-radiation weapon
     * chosen; every public entry point tests this first.
     */
    public static boolean selected(@Nullable StabilizerControllerBlockEntity controller) {
        return controller != null && !controller.isRemoved()
            && controller.getLevel() != null
            && controller.isAntiRadiationWeaponSelected();
    }

    public static boolean updateFrame(
        StabilizerControllerBlockEntity controller,
        ServerPlayer player,
        Frame frame
    ) {
        // The frame is refused unless the player rides the vehicle tracked to this controller and
        // the frame origin is within 512 blocks of the player's world position, compared squared
        // (262144).
        if (!selected(controller) || !frame.valid() || !player.isAlive() || player.isSpectator()
            || ControllerTracker.findForVehicle(player.level(), player.getVehicle()) != controller
            || frame.origin.distanceToSqr(MianbaoMissileCompat.getWorldPosition(player)) > 512D * 512D) {
            return false;
        }

        // A new operator drops the previous lock and disarms, but the frame is still stored so
        // that player can arm later.
        State state = STATES.computeIfAbsent(controller, ignored -> new State());
        if (!player.getUUID().equals(state.operator)) {
            state.target = null;
            state.enabled = false;
        }
        state.frame = frame;
        state.operator = player.getUUID();
        // Timestamp for the freshness check in acquire, which ignores frames more than 10 ticks
        // old.
        state.tick = controller.getLevel().getGameTime();
        // Searching on every frame update lets a lock form as soon as the search delay has passed.
        acquire(controller, state);
        return true;
    }

    public static void toggle(
        StabilizerControllerBlockEntity controller,
        @Nullable ServerPlayer player
    ) {
        if (!selected(controller) || player == null || !player.isAlive() || player.isSpectator()
            || ControllerTracker.findForVehicle(player.level(), player.getVehicle()) != controller) {
            return;
        }
        State state = STATES.computeIfAbsent(controller, ignored -> new State());
        // Here the stale frame is discarded as well, because it came from another player's view.
        if (!player.getUUID().equals(state.operator)) {
            state.frame = null;
            state.target = null;
            state.enabled = false;
        }
        // Toggling while armed disarms and drops the lock; the operator is kept.
        if (state.enabled) {
            state.target = null;
            state.enabled = false;
            return;
        }
        state.operator = player.getUUID();
        state.enabled = true;
        // Each arming restarts the search delay.
        state.searchStartedAt = controller.getLevel().getGameTime();
        acquire(controller, state);
    }

    /**
     * Sets state.target only when armed, unlocked and holding a frame; an existing lock is never
     * replaced here.
     */
    private static void acquire(StabilizerControllerBlockEntity controller, State state) {
        if (!state.enabled || state.target != null || state.frame == null) {
            return;
        }
        long now = controller.getLevel().getGameTime();
        if (now - state.searchStartedAt < SEARCH_DELAY_TICKS) {
            return;
        }
        // A negative age or one above 10 means the frame is unusable; a frame stamped at 500 read
        // at 512 has age 12, so no search.
        long age = now - state.tick;
        if (age < 0L || age > 10L) {
            return;
        }
        AntiRadiationSearchFrame mount = AntiRadiationSearchFrame.from(controller);
        if (mount == null) {
            return;
        }
        // A radar must fall both on the projected screen and inside this mount aperture, tested on
        // its offset from the frame origin.
        AntiRadiationGeometry.Basis aperture = mount.basis();
        Set<UUID> own = controller.getOwnControlledSubLevelIds();
        double best = Double.POSITIVE_INFINITY;
        for (BindingRef radar : GroundRadarEmitters.active(controller.getLevel())) {
            // Radars counted as this controller's own, including those on its controlled
            // sub-levels, are never targeted.
            if (GroundRadarEmitters.own(radar, controller, own)) {
                continue;
            }
            Vec3 position = GroundRadarEmitters.position(controller.getLevel(), radar);
            if (position == null) {
                continue;
            }
            Vec3 screen = state.frame.project(position);
            // Screen coordinates must lie in 0..1 on both axes; project returns null for points
            // behind the view or within 0.05 of the origin along forward.
            if (screen == null || screen.x < 0D || screen.x > 1D || screen.y < 0D || screen.y > 1D
                || !aperture.contains(position.subtract(state.frame.origin))) {
                continue;
            }
            // Smallest squared aim distance wins; on a tie the radar seen first is kept.
            double error = state.frame.aimDistanceSquared(screen);
            if (error < best) {
                best = error;
                state.target = radar;
            }
        }
    }

    /**
     * Returns null without state, clears state when the weapon is no longer selected, drops a lock
     * whose radar has no bound position, then tries to acquire again so a lost target can be
     * replaced on the same call.
     */
    @Nullable
    public static BindingRef target(StabilizerControllerBlockEntity controller) {
        State state = STATES.get(controller);
        if (state == null) {
            return null;
        }
        if (!selected(controller)) {
            clear(controller);
            return null;
        }
        if (state.target != null && GroundRadarEmitters.boundPosition(controller.getLevel(), state.target) == null) {
            state.target = null;
        }
        acquire(controller, state);
        return state.target;
    }

    /**
     * Armed with no lock; enabled is checked first, so a missing state returns false before
     * state.target is read.
     */
    public static boolean searching(StabilizerControllerBlockEntity controller) {
        State state = STATES.get(controller);
        return enabled(controller) && state.target == null;
    }

    public static boolean enabled(StabilizerControllerBlockEntity controller) {
        State state = STATES.get(controller);
        return selected(controller) && state != null && state.enabled;
    }

    public static void clear(StabilizerControllerBlockEntity controller) {
        STATES.remove(controller);
    }

    /**
     * Camera basis from the operator's view: halfTanY scales vertical screen extent per unit
     * depth, aspect scales horizontal, and aimX/aimY are the aim point in the reference pixel
     * space used by aimDistanceSquared.
     */
    public record Frame(
        Vec3 origin,
        Vec3 forward,
        Vec3 right,
        Vec3 up,
        double halfTanY,
        double aspect,
        double aimX,
        double aimY
    ) {
        public Frame(Vec3 origin, Vec3 forward, Vec3 right, Vec3 up, double halfTanY, double aspect) {
            // Default vertical aim of 720 is half of the 1440 vertical scale in
            // aimDistanceSquared, the screen's vertical centre.
            this(origin, forward, right, up, halfTanY, aspect, 1280D, 720D);
        }

        public Frame withAim(double x, double y) {
            return new Frame(origin, forward, right, up, halfTanY, aspect, x, y);
        }

        /**
         * Requires unit axes that are mutually perpendicular within 0.01 and right-handed (forward
         * × up · right above 0.99), plus bounded lens and aim values.
         */
        public boolean valid() {
            return finite(origin) && unit(forward) && unit(right) && unit(up)
                && Math.abs(forward.dot(right)) < 0.01D
                && Math.abs(forward.dot(up)) < 0.01D
                && Math.abs(right.dot(up)) < 0.01D
                && forward.cross(up).dot(right) > 0.99D
                && Double.isFinite(halfTanY) && halfTanY >= 0.001D && halfTanY <= 120D
                && Double.isFinite(aspect) && aspect >= 0.25D && aspect <= 8D
                && Double.isFinite(aimX) && Double.isFinite(aimY)
                && Math.abs(aimX) <= 32768D && Math.abs(aimY) <= 32768D;
        }

        @Nullable
        public Vec3 project(Vec3 world) {
            Vec3 relative = world.subtract(origin);
            double depth = relative.dot(forward);
            if (depth <= 0.05D) {
                return null;
            }
            return new Vec3(
                0.5D + relative.dot(right) / (2D * depth * halfTanY * aspect),
                0.5D - relative.dot(up) / (2D * depth * halfTanY),
                depth
            );
        }

        @Nullable
        public Vec3 projectDirection(Vec3 direction) {
            double depth = direction.dot(forward);
            if (depth <= 1E-5D) {
                return null;
            }
            return new Vec3(
                0.5D + direction.dot(right) / (2D * depth * halfTanY * aspect),
                0.5D - direction.dot(up) / (2D * depth * halfTanY),
                depth
            );
        }

        /**
         * Screen y scales to 0..1440 and x goes through referenceX with the aspect, so the result
         * is a squared pixel distance to the aim point.
         */
        public double aimDistanceSquared(Vec3 screen) {
            double x = AntiRadiationGeometry.referenceX(screen.x, aspect) - aimX;
            double y = screen.y * 1440D - aimY;
            return x * x + y * y;
        }

        private static boolean unit(Vec3 v) {
            return finite(v) && Math.abs(v.lengthSqr() - 1D) < 0.01D;
        }

        private static boolean finite(Vec3 v) {
            return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
        }
    }

    /**
     * Mutable per-controller record, read and written only through the static methods above.
     */
    private static final class State {
        Frame frame;
        UUID operator;
        long tick;
        long searchStartedAt;
        BindingRef target;
        boolean enabled;
    }
}
