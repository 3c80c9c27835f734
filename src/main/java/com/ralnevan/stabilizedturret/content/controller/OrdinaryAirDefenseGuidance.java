/*
 * Drives beam-riding guidance for anti-air missiles of one external entity type, tracked in an
 * identity map from adoption by a stabilizer controller or from rejoining a level with the guided
 * tag. Each server tick advances the missile, ages it and expires it, runs contact and proximity
 * fusing after the guidance delay, and re-resolves the owning controller from the saved binding.
 * It then sets the velocity to either the current heading or a beam-riding command at the
 * scheduled speed, refreshes chunk tickets and broadcasts a sync. Persistent NBT tags carry state
 * across reloads, and Flight holds the in-memory part.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.content.iff.FireControlMissileOwnership;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side beam-riding guidance for ordinary Mianbao anti-air missiles adopted by a
 * stabilizer controller.
 */
@EventBusSubscriber(modid = "create_fire_control")
public final class OrdinaryAirDefenseGuidance {
    public static final String GUIDED_TAG = "CreateFireControlOrdinaryAaGuided";
    static final String AGE_TAG = "CreateFireControlOrdinaryAaAge";
    static final String FUSE_TAG = "CreateFireControlOrdinaryAaFuse";
    private static final String OWNER_TAG = "CreateFireControlOrdinaryAaOwner";
    private static final String INITIAL_SPEED_TAG = "CreateFireControlOrdinaryAaInitialSpeed";
    public static final double MAX_SPEED = 17.015;
    public static final double LAUNCH_SPEED = 2.0;
    public static final int ACCELERATION_TICKS = 200;
    public static final int LIFETIME_TICKS = 400;
    private static final double MANEUVERABILITY = 4.0;
    /**
     * The shared turn limit is scaled by the maneuverability factor of 4.
     */
    static final double MAX_TURN_RADIANS = BeamRidingGuidance.MAX_TURN_RADIANS * MANEUVERABILITY;
    private static final TicketType<UUID> TICKET = TicketType.create("create_fire_control_ordinary_aa",
            UUID::compareTo);
    /**
     * Keyed by entity identity, not equals, so each entity instance has its own Flight.
     */
    private static final Map<Entity, Flight> ACTIVE = new IdentityHashMap<>();

    public static boolean isOrdinaryType(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id.getNamespace().equals("mianbaos_modernwarfare")
                && id.getPath().equals("portableantiairmissiletanshe");
    }

    /**
     * Needs both the matching type and the guided tag; null is never managed.
     */
    public static boolean isManaged(Entity missile) {
        return missile != null && isOrdinaryType(missile.getType())
                && missile.getPersistentData().getBoolean(GUIDED_TAG);
    }

    /**
     * The initial speed is clamped to 0.1..MAX_SPEED, and a non-finite value falls back to
     * LAUNCH_SPEED; 20 becomes 17.015 and 0.05 becomes 0.1. This uses the constants, while Flight
     * reads per-missile settings.
     */
    static AcceleratingMissileIntercept.SpeedProfile speedProfile(double initialSpeed) {
        return new AcceleratingMissileIntercept.SpeedProfile(
                Double.isFinite(initialSpeed) ? Math.max(0.1, Math.min(MAX_SPEED, initialSpeed)) : LAUNCH_SPEED,
                MAX_SPEED, ACCELERATION_TICKS);
    }

    static Vec3 guide(Vec3 position, Vec3 velocity, Vec3 origin, Vec3 beam, double speed) {
        return BeamRidingGuidance.guide(position, velocity, origin, beam, speed, MANEUVERABILITY);
    }

    /**
     * Tags must be written before the Flight is created, because its constructor reads the owner
     * binding, initial speed and fuse range back from persistent data.
     */
    public static void adopt(Entity missile, StabilizerControllerBlockEntity controller) {
        CompoundTag data = missile.getPersistentData();
        data.putBoolean(GUIDED_TAG, true);
        data.putBoolean("CreateFireControlGuided", true);
        data.put(OWNER_TAG, BindingRef.capture(controller.getLevel(), controller.getBlockPos()).save());
        // The initial speed is the missile's world speed at the moment of adoption.
        data.putDouble(INITIAL_SPEED_TAG, MianbaoMissileCompat.getWorldVelocity(missile).length());
        data.putDouble(FUSE_TAG, controller.getAaProximityFuseRange());
        data.putInt(AGE_TAG, 0);
        FireControlMissileOwnership.markController(missile, controller);
        missile.setNoGravity(true);
        ACTIVE.put(missile, new Flight(missile, controller));
    }
    /**
     * Stops tracking, releases chunk tickets and removes the missile.
     */
    static void cancelLaunch(Entity missile) {
        Flight flight = ACTIVE.remove(missile);
        if (flight != null) flight.tickets.release();
        missile.discard();
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity missile = event.getEntity();
        // Skips the client side, untagged missiles, and missiles already tracked by adopt;
        // otherwise the Flight is rebuilt from tags with no controller, which the tick resolves
        // later from the owner binding.
        if (event.getLevel().isClientSide() || !isManaged(missile) || ACTIVE.containsKey(missile)) return;
        ACTIVE.put(missile, new Flight(missile, null));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // An explicit iterator lets finished missiles be removed during the loop.
        for (var iterator = ACTIVE.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            Entity missile = entry.getKey();
            Flight flight = entry.getValue();
            // The native advance runs only for live missiles; removal is checked again right
            // after, since the advance may end the missile.
            if (!missile.isRemoved() && missile.isAlive()) MianbaoMissileCompat.advanceIfNativeTickMissed(missile, false);
            if (missile.isRemoved() || !missile.isAlive()) {
                flight.tickets.release();
                MianbaoMissileRemoteSync.remove(missile);
                iterator.remove();
                continue;
            }
            // Age lives in NBT so it continues after a reload; the lifetime limit comes from
            // per-missile settings.
            int age = missile.getPersistentData().getInt(AGE_TAG) + 1;
            missile.getPersistentData().putInt(AGE_TAG, age);
            if (age >= MissileSettings.lifetimeTicks(missile)) {
                missile.discard();
                flight.tickets.release();
                MianbaoMissileRemoteSync.remove(missile);
                iterator.remove();
                continue;
            }
            Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            // Fusing starts only after the guidance delay. The segment from the previous to the
            // current position is swept, a block contact takes precedence, and otherwise the
            // nearest body centre of mass within fuse range is used. Detonation happens at the
            // contact point, or at the current position for a proximity trigger.
            if (age >= MianbaoAirDefenseCompat.guidanceDelayTicks()) {
                ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
                var contact = SableMissileFuze.firstBlockContact(root, flight.previousPosition, position);
                UUID targetBody = contact != null ? contact.subLevelId()
                        : SableMissileFuze.closestCenterOfMassWithinRange(root, flight.previousPosition, position,
                        flight.proximityFuseRange);
                if (targetBody != null) {
                    MianbaoMissileDetonation.detonate(missile, contact == null ? position : contact.position(),
                            MianbaoMissileDetonation.explosionStrength(missile), targetBody);
                    flight.tickets.release();
                    MianbaoMissileRemoteSync.remove(missile);
                    iterator.remove();
                    continue;
                }
            }
            // Updated after fusing so the next tick's sweep starts from here.
            flight.previousPosition = position;

            StabilizerControllerBlockEntity current = flight.controller;
            // A missing or removed controller is looked up again from the owner binding and
            // dropped unless the binding's isSameTarget accepts its level.
            if (current == null || current.isRemoved()) {
                current = flight.owner == null ? null
                        : ControllerTracker.findLoadedForMissile(missile, flight.owner.pos(), flight.owner.subLevelId(), true);
                if (current != null && !flight.owner.isSameTarget(current.getLevel())) current = null;
                flight.controller = current;
            }
            Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
            double speed = flight.profile.speedAt(age);
            // A stationary missile keeps the last commanded direction.
            Vec3 direction = velocity.lengthSqr() > 1.0E-8 ? velocity.normalize() : flight.lastDirection;
            // Keep the current heading at the scheduled speed unless the controller's beam is available.
            Vec3 commanded = direction.scale(speed);
            // From the third tick on, ride the controller's measured aim beam.
            if (age >= 3 && current != null && !current.isRemoved()) {
                // Guidance needs both a measured origin and a non-zero beam; otherwise the heading
                // command stands.
                Vec3 origin = current.getMeasuredAimOrigin();
                Vec3 beam = current.getMeasuredAimDirection();
                if (origin != null && beam != null && beam.lengthSqr() > 1.0E-8) {
                    commanded = guide(MianbaoMissileCompat.getWorldPosition(missile), velocity,
                            origin, beam, speed);
                }
            }
            // Kept as the fallback heading for the next tick.
            flight.lastDirection = commanded.normalize();
            // Gravity is switched off again every tick.
            missile.setNoGravity(true);
            MianbaoMissileCompat.setWorldVelocity(missile, commanded);
            // Chunk tickets follow the commanded velocity rather than the pre-command one.
            flight.tickets.update(missile, commanded, 96.0);
            MianbaoMissileRemoteSync.broadcast(missile);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Releases every flight's tickets before the tracking map is cleared.
        for (Flight flight : ACTIVE.values()) flight.tickets.release();
        ACTIVE.clear();
    }

    /**
     * Per-missile in-memory state, rebuilt from persistent tags whenever tracking starts.
     */
    private static final class Flight {
        final BindingRef owner;
        final AcceleratingMissileIntercept.SpeedProfile profile;
        final MissileChunkTickets tickets = new MissileChunkTickets(TICKET, true);
        StabilizerControllerBlockEntity controller;
        Vec3 lastDirection;
        Vec3 previousPosition;
        final double proximityFuseRange;

        Flight(Entity missile, StabilizerControllerBlockEntity controller) {
            owner = BindingRef.load(missile.getPersistentData(), OWNER_TAG);
            this.controller = controller;
            // The maximum speed and acceleration come from per-missile settings. A missing speed
            // tag reads as 0.0 and is clamped up to 0.1.
            double maximum = MissileSettings.speedBlocksPerTick(missile);
            double initial = missile.getPersistentData().getDouble(INITIAL_SPEED_TAG);
            profile = new AcceleratingMissileIntercept.SpeedProfile(
                    Double.isFinite(initial) ? Math.max(0.1, Math.min(maximum, initial)) : LAUNCH_SPEED,
                    maximum, MissileSettings.accelerationTicks(missile, ACCELERATION_TICKS));
            // The fuse range is clamped to 0..10 blocks.
            proximityFuseRange = Math.max(0.0, Math.min(10.0, missile.getPersistentData().getDouble(FUSE_TAG)));
            previousPosition = MianbaoMissileCompat.getWorldPosition(missile);
            Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
            // A missile with no velocity starts heading toward -Z.
            lastDirection = velocity.lengthSqr() > 1.0E-8 ? velocity.normalize() : new Vec3(0.0, 0.0, -1.0);
            tickets.update(missile, velocity, 96.0);
        }
    }

    private OrdinaryAirDefenseGuidance() {}
}
