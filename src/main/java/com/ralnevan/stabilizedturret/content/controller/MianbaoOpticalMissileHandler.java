/*
 * Adopts optically guided aircraft missiles as they join a server level, but only when a
 * controller launch can be traced for them, and then flies each one every server tick until it is
 * removed or its lifetime runs out. onJoin works out the launch direction and speed, tags the
 * entity, and stores a State in ACTIVE. tick ages each State and ramps speed from the launch speed
 * toward the configured speed. After the maneuver delay, tick also steers toward
 * requestedDirection while a seated viewer is bound. toggleView binds or unbinds that viewer, and
 * acceptGuidanceDirection stores the viewer's aim. Every access to ACTIVE synchronizes on the map.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;
import com.ralnevan.stabilizedturret.network.TelevisionGuidanceStatePayload;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side flight of optically guided aircraft missiles, steered by a seated operator. */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoOpticalMissileHandler {
    private static final double SPEED_BLOCKS_PER_TICK = 8.5075D;
    /**
     * Used twice: it seeds the safety-tick counter at launch, and it blocks steering in tick, so
     * the first 10 ticks fly along the launch direction whatever the viewer aims.
     */
    private static final int MANEUVER_DELAY_TICKS = 10;
    /**
     * Base length of the speed ramp only, scaled by poweredScale in tick; expiry comes from
     * MissileSettings.lifetimeTicks instead.
     */
    private static final int LIFETIME_TICKS = 400;
    /**
     * Set once a missile is adopted; onJoin returns early when it is present, so a missile that
     * joins a level again is not adopted twice.
     */
    private static final String ADOPTED_TAG = "CreateFireControlOpticalGuided";
    private static final String AIRCRAFT_ADOPTED_TAG = "CreateFireControlAircraftGuided";
    /**
     * Handed to each State's MissileChunkTickets; UUID::compareTo orders tickets of the same type.
     */
    private static final TicketType<UUID> TICKET =
        TicketType.create("create_fire_control_optical_missile", UUID::compareTo);
    /**
     * Keyed by entity instance, not by equals, so each adopted entity object has exactly one
     * State.
     */
    private static final Map<Entity, State> ACTIVE = new IdentityHashMap<>();

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (!MianbaoAircraftCompat.isOpticalGuided(MianbaoAircraftCompat.typeOf(entity)))
            return;
        if (entity.getPersistentData().getBoolean(ADOPTED_TAG)) return;
        ControllerTracker.MianbaoAircraftLaunch launch =
            ControllerTracker.findMianbaoAircraftLaunch(entity);
        // Missiles that cannot be traced to a controller launch are left to their own logic.
        if (launch == null || launch.controller().getLevel() == null) return;
        StabilizerControllerBlockEntity controller = launch.controller();
        // One live optical missile per controller: a second one from the same controller is
        // discarded the moment it joins.
        if (hasActiveMissile(controller)) {
            entity.discard();
            return;
        }
        // Fallback chain for the direction: the rack's launch direction, then the entity's own
        // velocity, then the controller's radar forward, each rejected when its squared length is
        // below 1e-8.
        Vec3 requestedDirection =
            MianbaoAircraftCompat.launchDirection(controller.getLevel(), launch.rack());
        if (requestedDirection == null || requestedDirection.lengthSqr() < 1.0E-8D)
            requestedDirection = MianbaoMissileCompat.getWorldVelocity(entity);
        if (requestedDirection.lengthSqr() < 1.0E-8D)
            requestedDirection = controller.getAircraftRadarForward();
        requestedDirection = requestedDirection.normalize();
        Vec3 nativeWorldVelocity = MianbaoMissileCompat.getWorldVelocity(entity);
        Vec3 worldVelocity = nativeWorldVelocity;
        // Carrier motion is added only when the rack compat has not already applied it. The point
        // used is the slot's local muzzle when a launch slot is known, otherwise the rack muzzle.
        if (!MianbaoAircraftRackCompat.hasInheritedRackMotion(entity)) {
            MianbaoAircraftRackCompat.Launch launchSlot =
                MianbaoAircraftRackCompat.currentLaunch(entity);
            Vec3 inheritedMotion = launchSlot == null
                ? MianbaoAircraftCompat.carrierVelocityAtMuzzle(
                    controller.getLevel(), launch.rack())
                : MianbaoAircraftCompat.carrierVelocityAtPoint(
                    controller.getLevel(), launch.rack(), launchSlot.localMuzzle());
            worldVelocity = nativeWorldVelocity.add(inheritedMotion);
        }
        // The combined velocity overrides the requested direction whenever it is usable. For
        // example, native (0,0,2) plus carrier (1,0,0) gives direction about (0.894,0,0.447) and
        // an initial speed of √5 ≈ 2.236.
        if (isFiniteDirection(worldVelocity))
            requestedDirection = worldVelocity.normalize();
        double initialSpeed = worldVelocity.length();
        entity.getPersistentData().putBoolean(ADOPTED_TAG, true);
        entity.getPersistentData().putBoolean(AIRCRAFT_ADOPTED_TAG, true);
        AircraftCarrierCollision.capture(entity, MianbaoMissileCompat.getRootServerLevel(entity),
            launch.rack());
        FireControlMissileOwnership.markController(entity, controller);
        // Seeded with the same 10 ticks that delay steering.
        entity.getPersistentData().putInt("CreateFireControlSafetyTicks", MANEUVER_DELAY_TICKS);
        MissileFuseSafety.launched(entity);
        entity.getPersistentData().putBoolean("锁定模式", false);
        entity.getPersistentData().putBoolean("坐标模式", false);
        entity.getPersistentData().putBoolean("jamed", true);
        // With gravity off, the velocity that setFlight writes each tick fully determines the
        // path.
        entity.setNoGravity(true);
        setFlight(entity, requestedDirection, initialSpeed);
        MianbaoAircraftRackCompat.alignLaunchOrigin(entity, requestedDirection);
        State state = new State(controller, requestedDirection, initialSpeed);
        // Tickets are placed for the launch velocity before the first tick runs.
        state.tickets.update(entity, worldVelocity);
        synchronized (ACTIVE) {
            ACTIVE.put(entity, state);
        }
        MianbaoMissileRemoteSync.broadcast(entity);
        AirborneWeaponViewHandler.launched(controller, entity);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The whole pass holds the lock, so toggleView, isViewing and acceptGuidanceDirection wait
        // until every missile has been updated.
        synchronized (ACTIVE) {
            var iterator = ACTIVE.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                Entity entity = entry.getKey();
                State state = entry.getValue();
                // Removed missiles still need finish, so their tickets are released and any viewer
                // is told the view ended; removing through the iterator avoids a
                // concurrent-modification failure.
                if (entity.isRemoved()) {
                    state.finish(entity);
                    iterator.remove();
                    continue;
                }
                // Age starts at 0 in State, so the first tick after adoption sees age 1.
                ++state.age;
                if (entity.getPersistentData().getDouble("fadongji") > 100.0D)
                    entity.getPersistentData().putDouble("fadongji", 100.0D);
                // When the missile expires, protected aircraft are discarded silently; all others
                // detonate with the optical-guided aircraft strength.
                if (state.age >= MissileSettings.lifetimeTicks(entity)) {
                    state.finish(entity);
                    if (MissileFuseSafety.protectedAircraft(entity)) entity.discard();
                    else MianbaoMissileDetonation.detonate(entity,
                        MianbaoMissileDetonation.aircraftStrength(
                            MianbaoAircraftCompat.WeaponType.OPTICAL_GUIDED));
                    iterator.remove();
                    continue;
                }
                // A viewer who went offline only has the id cleared, since no packet can reach
                // them. A viewer who is online but no longer the seated operator gets the leave
                // packet.
                ServerPlayer viewer = state.viewer(entity);
                if (state.viewerId != null
                    && (viewer == null || !state.controller.isSeatedMissileOperator(viewer))) {
                    if (viewer == null) state.viewerId = null;
                    else state.leaveView(viewer);
                    viewer = null;
                }
                // Without a viewer, or before the delay ends, the last direction is kept, so the
                // missile flies straight on after its viewer leaves.
                if (state.age >= MANEUVER_DELAY_TICKS && viewer != null
                    && isFiniteDirection(state.requestedDirection))
                    state.direction = state.requestedDirection.normalize();
                // Ramp fraction is age / max(1, 400 × poweredScale), clamped to 0..1. With
                // poweredScale 1, initial speed 2 and target 8.5, age 100 gives 0.25 and speed 2 +
                // 0.25 × 6.5 = 3.625; from age 400 on, the speed holds at 8.5.
                double lifetime = Math.max(1.0D, LIFETIME_TICKS
                    * MissileSettings.poweredScale(entity));
                double acceleration = Mth.clamp(state.age / lifetime, 0.0D, 1.0D);
                double speed = Mth.lerp(acceleration, state.initialSpeed,
                    MissileSettings.speedBlocksPerTick(entity));
                setFlight(entity, state.direction, speed);
                state.tickets.update(entity, state.direction.scale(speed));
                MianbaoMissileRemoteSync.broadcast(entity);
            }
        }
    }

    /**
     * Entries whose entity is already removed but not yet purged by tick do not count; controllers
     * are compared by identity.
     */
    public static boolean hasActiveMissile(StabilizerControllerBlockEntity controller) {
        if (controller == null) return false;
        synchronized (ACTIVE) {
            return ACTIVE.entrySet().stream()
                .anyMatch(entry -> !entry.getKey().isRemoved()
                    && entry.getValue().controller == controller);
        }
    }

    public static void toggleView(ServerPlayer player,
        StabilizerControllerBlockEntity controller) {
        if (player == null || controller == null) return;
        synchronized (ACTIVE) {
            // A player already viewing a missile of this controller is unbound, which makes the
            // call a toggle.
            for (var entry : ACTIVE.entrySet()) {
                State state = entry.getValue();
                if (state.controller != controller
                    || !player.getUUID().equals(state.viewerId)) continue;
                state.leaveView(player);
                return;
            }
            // The seat check comes after the toggle-off pass, so an unseated player can still
            // leave the view.
            if (!controller.isSeatedMissileOperator(player)) {
                player.displayClientMessage(Component.translatable(
                    "message.create_fire_control.optical_missile_seat_required"), true);
                return;
            }
            // Binds the first live, unviewed missile of this controller found in the map's
            // unordered iteration.
            for (var entry : ACTIVE.entrySet()) {
                Entity entity = entry.getKey();
                State state = entry.getValue();
                if (state.controller != controller || entity.isRemoved()
                    || state.viewerId != null) continue;
                state.viewerId = player.getUUID();
                // Resets the aim to the current heading, so a stale request from an earlier viewer
                // cannot snap the missile.
                state.requestedDirection = state.direction;
                PacketDistributor.sendToPlayer(player,
                    new TelevisionGuidanceStatePayload(true, entity.getUUID(),
                        Math.max(0, MissileSettings.lifetimeTicks(entity) - state.age)));
                return;
            }
        }
        // Reached only when neither loop returned, meaning no bindable missile exists for this
        // controller.
        player.displayClientMessage(Component.translatable(
            "message.create_fire_control.no_optical_missile"), true);
    }

    public static boolean isViewing(ServerPlayer player,
        StabilizerControllerBlockEntity controller) {
        if (player == null || controller == null) return false;
        synchronized (ACTIVE) {
            return ACTIVE.values().stream()
                .anyMatch(state -> state.controller == controller
                    && player.getUUID().equals(state.viewerId));
        }
    }

    /**
     * Matches a viewer of any controller's missile.
     */
    public static boolean isViewing(ServerPlayer player) {
        if (player == null) return false;
        synchronized (ACTIVE) {
            return ACTIVE.values().stream()
                .anyMatch(state -> player.getUUID().equals(state.viewerId));
        }
    }

    /** Accepts aim only from the viewing player while seated as the controller's operator. */
    public static void acceptGuidanceDirection(ServerPlayer player, Vec3 direction) {
        // Rejects null, near-zero and non-finite aims before the lock is taken.
        if (player == null || !isFiniteDirection(direction)) return;
        Vec3 normalized = direction.normalize();
        synchronized (ACTIVE) {
            for (State state : ACTIVE.values()) {
                if (!player.getUUID().equals(state.viewerId)) continue;
                // A viewer who is no longer the seated operator has the aim ignored; the next tick
                // drops them as viewer.
                if (!state.controller.isSeatedMissileOperator(player)) return;
                state.requestedDirection = normalized;
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        synchronized (ACTIVE) {
            // Releases every missile's tickets and closes open views before the map is emptied.
            for (var entry : ACTIVE.entrySet()) entry.getValue().finish(entry.getKey());
            ACTIVE.clear();
        }
    }

    private static void setFlight(Entity entity, Vec3 direction, double speed) {
        // A negative speed becomes zero. Yaw is atan2(x, z) and pitch is atan2(y, horizontal
        // length); direction (1,0,0) gives yaw 90° and pitch 0°, and (0,1,0) gives pitch 90°.
        Vec3 velocity = direction.scale(Math.max(0.0D, speed));
        MianbaoMissileCompat.setWorldVelocity(entity, velocity);
        float yaw = (float)(Mth.atan2(direction.x, direction.z) * Mth.RAD_TO_DEG);
        float pitch = (float)(Mth.atan2(direction.y, direction.horizontalDistance())
            * Mth.RAD_TO_DEG);
        entity.setYRot(yaw);
        entity.setXRot(pitch);
        // Previous rotations are set equal to the new ones, so rendering does not interpolate from
        // an old heading.
        entity.yRotO = yaw;
        entity.xRotO = pitch;
        entity.hasImpulse = true;
    }

    private static boolean isFiniteDirection(Vec3 direction) {
        // Accepts a vector only if it is non-null, its squared length is above 1e-8 (length above
        // 1e-4), and all three components are finite.
        return direction != null && direction.lengthSqr() > 1.0E-8D
            && Double.isFinite(direction.x) && Double.isFinite(direction.y)
            && Double.isFinite(direction.z);
    }

    private static final class State {
        private final StabilizerControllerBlockEntity controller;
        /**
         * Each missile owns its own tickets, released in finish.
         */
        private final MissileChunkTickets tickets = new MissileChunkTickets(TICKET);
        private final double initialSpeed;
        /**
         * direction is the heading actually flown; requestedDirection is the viewer's latest aim
         * and is applied only through tick.
         */
        private Vec3 direction;
        private Vec3 requestedDirection;
        /**
         * Null when no player is viewing this missile.
         */
        private UUID viewerId;
        private int age;

        private State(StabilizerControllerBlockEntity controller, Vec3 direction,
            double initialSpeed) {
            this.controller = controller;
            this.direction = direction;
            this.requestedDirection = direction;
            // A negative launch speed is floored at 0, so the ramp never starts below zero.
            this.initialSpeed = Math.max(0.0D, initialSpeed);
        }

        private ServerPlayer viewer(Entity missile) {
            if (viewerId == null || missile.getServer() == null) return null;
            // Resolves the stored UUID to an online player who has not been removed, or null.
            ServerPlayer player = missile.getServer().getPlayerList().getPlayer(viewerId);
            return player == null || player.isRemoved() ? null : player;
        }

        private void leaveView(ServerPlayer player) {
            viewerId = null;
            // The false payload with no entity and 0 ticks tells the client the view has ended.
            PacketDistributor.sendToPlayer(player,
                new TelevisionGuidanceStatePayload(false, null, 0));
        }

        private void finish(Entity missile) {
            ServerPlayer player = viewer(missile);
            if (player != null) leaveView(player);
            tickets.release();
        }
    }

    private MianbaoOpticalMissileHandler() {
    }
}
