/*
 * Simulates one guided missile on the server, advanced one step per tick call. Each tick refreshes
 * the aim point from a display contact, a live entity or a ground-resolved fixed point. It leads
 * that point by the target's velocity and picks a flight phase from age and remaining distance. It
 * then turns the heading by a phase-limited rate and moves by the current speed. Near the target
 * it either waits for a prepared impact area or sweeps the step for collisions, and hands
 * detonation to MissileManager.
 */
package com.ralnevan.stabilizedturret.content.missile;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.AircraftHitEffects;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.display.ConnectedDisplayBlockEntity;
import com.ralnevan.stabilizedturret.content.missile.impact.CollisionDetector;
import com.ralnevan.stabilizedturret.content.missile.impact.ImpactAreaManager;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A virtual missile that steers toward a predicted target, accelerates through boost and terminal
 * guidance, and sweeps for collisions only during the terminal phase.
 */
public final class VirtualMissile {
    private final UUID id;
    private final ConnectedDisplayBlockEntity display;
    @Nullable
    private final ConnectedDisplayBlockEntity.TargetKey targetKey;
    @Nullable
    private final Vec3 fixedTarget;
    private final Vec3 launchPosition;
    private final double initialHorizontalDistance;
    private final double desiredApogee;

    private Vec3 position;
    private Vec3 previousPosition;
    private Vec3 velocity;
    private Vec3 direction;
    private Vec3 lastTarget;
    private Vec3 lastTargetVelocity = Vec3.ZERO;
    private Phase phase = Phase.LAUNCH;
    private double speed;
    private int age;

    VirtualMissile(UUID id, ConnectedDisplayBlockEntity display,
            @Nullable ConnectedDisplayBlockEntity.TargetKey targetKey,
            @Nullable Vec3 fixedTarget, Vec3 position, Vec3 velocity, Vec3 direction, Vec3 initialTarget) {
        this.id = id;
        this.display = display;
        this.targetKey = targetKey;
        this.fixedTarget = fixedTarget;
        this.position = position;
        this.previousPosition = position;
        this.velocity = velocity;
        // Heading comes from the velocity if it is non-negligible, else from the given direction,
        // else straight up, so the heading is always a unit vector.
        this.direction = velocity.lengthSqr() >= 1.0e-8D ? velocity.normalize()
                : direction.lengthSqr() < 1.0e-8D ? new Vec3(0.0D, 1.0D, 0.0D) : direction.normalize();
        // Speed never starts below the configured initial speed, even for a missile spawned at
        // rest.
        this.speed = Math.max(velocity.length(), MissilePhysicsConfig.speedPerTick(MissilePhysicsConfig.INITIAL_SPEED));
        this.launchPosition = position;
        this.lastTarget = initialTarget;
        // Floored at 1 so the travelled fraction in desiredDirection never divides by zero when
        // launched on top of the target.
        this.initialHorizontalDistance = Math.max(1.0D, horizontalDistance(position, initialTarget));
        // Apogee grows with range, then is clamped; with a minimum of 50, a factor of 0.1 and 1000
        // blocks of range it is 150, unless the maximum is lower.
        this.desiredApogee = Mth.clamp(
                MissilePhysicsConfig.MIN_APOGEE.get()
                        + this.initialHorizontalDistance * MissilePhysicsConfig.APOGEE_DISTANCE_FACTOR.get(),
                MissilePhysicsConfig.MIN_APOGEE.get(), MissilePhysicsConfig.MAX_APOGEE.get());
    }

    /**
     * Returns true when the missile should be removed: on expiry or a removed display, or whatever
     * detonate returns. Returns false while still flying or holding.
     */
    boolean tick(ServerLevel level, ImpactAreaManager impacts, FlareManager flares) {
        if (++age > MissileManager.MAX_LIFETIME_TICKS || display.isRemoved()) {
            phase = Phase.DEAD;
            return true;
        }
        updateTarget(level);
        Vec3 target = predictTarget();
        double remaining = position.distanceTo(target);
        // Speed is blocks per tick, so times 20 gives blocks per second; 5 blocks/tick with 2
        // prepare seconds starts terminal 200 blocks out.
        double prepareDistance = speed * 20.0D * MissilePhysicsConfig.IMPACT_PREPARE_SECONDS.get();
        boolean blocksEnabled = FireControlSettings.weaponBlockDamageEnabled();
        if (remaining <= Math.max(MissilePhysicsConfig.TERMINAL_START_DISTANCE.get(), prepareDistance)) {
            phase = Phase.TERMINAL;
            if (blocksEnabled) impacts.prepare(id, target, requiredImpactChunkRadius());
        } else {
            // The phase is recomputed every tick, so a target that moves away can drop the missile
            // out of TERMINAL. Otherwise ticks 1 to 8 are LAUNCH, 9 to 100 BOOST, and later
            // MIDCOURSE.
            phase = age <= 8 ? Phase.LAUNCH
                    : age <= 100
                    ? Phase.BOOST : Phase.MIDCOURSE;
        }
        updateSpeed();
        flares.maybeDispense(this);
        // During LAUNCH the missile keeps its current heading instead of steering.
        Vec3 desired = phase == Phase.LAUNCH ? direction : desiredDirection(target);
        direction = rotateTowards(direction, desired, turnRateRadiansPerTick());
        velocity = direction.scale(speed);
        // previousPosition is updated before any hold or impact return, so on a held tick it
        // equals the unchanged position.
        previousPosition = position;
        Vec3 nextPosition = position.add(velocity);
        if (phase == Phase.TERMINAL) {
            // With block damage on, the step is swept only once the prepared impact area is ready
            // and covers the next position. With it off, the step is swept only if the chunks
            // along it are loaded.
            boolean impactAreaReady = blocksEnabled && impacts.ready(id) && impacts.contains(id, nextPosition);
            boolean canLoadedSweep = !blocksEnabled && CollisionDetector.canSweepLoaded(level, position, nextPosition);
            if (!impactAreaReady && !canLoadedSweep) {
                if (blocksEnabled && impacts.contains(id, position) && !impacts.ready(id)) {
                    // Hold inside the impact area until it is ready.
                    velocity = Vec3.ZERO;
                    return false;
                }
            } else {
                // A ready impact area may shorten the swept segment's start; otherwise the whole
                // step is swept.
                Vec3 sweepStart = impactAreaReady ? impacts.segmentStart(id, position, nextPosition) : position;
                double proximityRadius = display.getMissileProximityRange();
                CollisionDetector.Impact impact = CollisionDetector.sweep(level, sweepStart, nextPosition,
                        lastTarget, proximityRadius, targetKey != null && proximityRadius > 0.0D);
                if (impact != null) {
                    position = impact.position();
                    phase = Phase.IMPACT;
                    AircraftHitEffects.beforeExplosion(level, impact.body());
                    return MissileManager.detonate(level, id, position);
                }
            }
        }
        position = nextPosition;
        // Detonates within 1 block (distance squared <= 1) of the target. With block damage off,
        // it also detonates when the step passed through the target.
        if (phase == Phase.TERMINAL && (position.distanceToSqr(lastTarget) <= 1.0D
                || !blocksEnabled && CollisionDetector.crossesTarget(previousPosition, position, lastTarget))) {
            // With block damage off, the blast is placed exactly on the target rather than at the
            // overshoot point.
            if (!blocksEnabled) position = lastTarget;
            phase = Phase.IMPACT;
            return MissileManager.detonate(level, id, position);
        }
        return false;
    }

    /**
     * Sources in priority order: fixed point (no key), display contact, then the live living
     * entity. A non-living key with no contact keeps the previous target and velocity.
     */
    private void updateTarget(ServerLevel root) {
        if (targetKey == null) {
            // A fixed target is re-resolved every tick, so it snaps to the ground once its chunk
            // loads; it is treated as stationary.
            if (fixedTarget != null) lastTarget = resolveFixedTarget(root, fixedTarget);
            lastTargetVelocity = Vec3.ZERO;
            return;
        }
        ConnectedDisplayBlockEntity.Contact contact = display.getContact(targetKey);
        if (contact != null) {
            lastTarget = contact.center();
            lastTargetVelocity = contact.velocity();
            return;
        }
        // Without a display contact, fall back to the live entity, also searching sub-levels.
        if (targetKey.living()) {
            Entity entity = root.getEntity(targetKey.id());
            if (entity == null) {
                SubLevelContainer container = SubLevelContainer.getContainer(root);
                for (SubLevel subLevel : container.getAllSubLevels()) {
                    if (subLevel != null && !subLevel.isRemoved() && subLevel.getLevel() instanceof ServerLevel sublevelLevel) {
                        entity = sublevelLevel.getEntity(targetKey.id());
                        if (entity != null) break;
                    }
                }
            }
            if (entity instanceof LivingEntity living && living.isAlive()) {
                lastTarget = MianbaoMissileCompat.getWorldPosition(living);
                lastTargetVelocity = MianbaoMissileCompat.getWorldVelocity(living);
            }
        }
    }

    /**
     * True if the tracked id is in the set, or the id's non-missile display contact has any member
     * in it. Always false for fixed-point shots.
     */
    boolean targetsAny(Set<UUID> structure) {
        if (targetKey == null) return false;
        if (structure.contains(targetKey.id())) return true;
        ConnectedDisplayBlockEntity.Contact contact = display.getContact(targetKey);
        return contact != null && !contact.missile()
                && contact.members().stream().anyMatch(structure::contains);
    }

    /**
     * Returns the raw point if its chunk is not loaded. Otherwise it uses the top motion-blocking,
     * non-leaf height minus half a block. Raw x 100.7, z -3.2 floors to block 100, -4, which is
     * chunk 6, -1.
     */
    private static Vec3 resolveFixedTarget(ServerLevel root, Vec3 raw) {
        int x = Mth.floor(raw.x);
        int z = Mth.floor(raw.z);
        if (root.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) return raw;
        return new Vec3(raw.x, root.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 0.5D, raw.z);
    }

    private Vec3 predictTarget() {
        // Estimated flight time in ticks; the 0.01 floor avoids dividing by zero speed.
        double travelTicks = position.distanceTo(lastTarget) / Math.max(0.01D, speed);
        // Lead is capped at 200 ticks. At 600 blocks and 3 blocks/tick that is exactly 200 ticks,
        // so a target moving 0.5 blocks/tick is led by 100 blocks.
        return lastTarget.add(lastTargetVelocity.scale(Math.min(200.0D, travelTicks)));
    }

    /**
     * TERMINAL flies straight at the predicted point. Other phases chase a waypoint slightly ahead
     * on an arc from the launch point to the target. The arc is lifted by a sine-shaped hump
     * peaking at desiredApogee halfway in horizontal distance.
     */
    private Vec3 desiredDirection(Vec3 target) {
        if (phase == Phase.TERMINAL) return normalized(target.subtract(position), direction);
        double remaining = horizontalDistance(position, target);
        double travelled = Mth.clamp(1.0D - remaining / initialHorizontalDistance, 0.0D, 1.0D);
        // Looking 4% ahead keeps the waypoint in front; at travelled 0.5 the lookahead is 0.54 and
        // sin(0.54π) ≈ 0.99, nearly full apogee.
        double lookaheadT = Math.min(1.0D, travelled + 0.04D);
        double y = Mth.lerp(lookaheadT, launchPosition.y, target.y)
                + Math.sin(Math.PI * lookaheadT) * desiredApogee;
        Vec3 waypoint = new Vec3(
                Mth.lerp(lookaheadT, launchPosition.x, target.x),
                y,
                Mth.lerp(lookaheadT, launchPosition.z, target.z));
        return normalized(waypoint.subtract(position), direction);
    }

    /**
     * LAUNCH keeps the spawn speed. The min caps speed at the phase limit, so leaving TERMINAL
     * above cruise speed drops immediately to cruise.
     */
    private void updateSpeed() {
        if (phase == Phase.TERMINAL) {
            speed = Math.min(MissilePhysicsConfig.speedPerTick(MissilePhysicsConfig.TERMINAL_MAX_SPEED),
                    speed + MissilePhysicsConfig.accelerationPerTickSquared(MissilePhysicsConfig.TERMINAL_ACCELERATION));
        } else if (phase == Phase.BOOST || phase == Phase.MIDCOURSE) {
            speed = Math.min(MissilePhysicsConfig.speedPerTick(MissilePhysicsConfig.CRUISE_SPEED),
                    speed + MissilePhysicsConfig.accelerationPerTickSquared(MissilePhysicsConfig.BOOST_ACCELERATION));
        }
    }

    private double turnRateRadiansPerTick() {
        double degreesPerSecond = switch (phase) {
            case LAUNCH, BOOST -> MissilePhysicsConfig.BOOST_TURN_RATE.get();
            case MIDCOURSE -> MissilePhysicsConfig.MIDCOURSE_TURN_RATE.get();
            case TERMINAL, IMPACT, DEAD -> MissilePhysicsConfig.TERMINAL_TURN_RATE.get();
        };
        // Config rates are degrees per second; 60°/s becomes 3° per tick, about 0.052 rad.
        return Math.toRadians(degreesPerSecond / 20.0D);
    }

    private int requiredImpactChunkRadius() {
        // The configured radius is forced into the range 6 to 8 chunks.
        return Math.min(8, Math.max(MissilePhysicsConfig.IMPACT_CHUNK_RADIUS.get(), 6));
    }

    public UUID id() { return id; }
    public Vec3 position() { return position; }
    public Vec3 previousPosition() { return previousPosition; }
    public Vec3 velocity() { return velocity; }
    public Vec3 direction() { return direction; }
    public Vec3 target() { return lastTarget; }
    public Phase phase() { return phase; }
    public int age() { return age; }
    public Set<UUID> launchStructureIds() { return display.getOwnStructureIdsForIff(); }
    ConnectedDisplayBlockEntity display() { return display; }
    /**
     * Blends the two unit vectors by the fraction maxRadians/angle and renormalises. For wide
     * angles this turns less than maxRadians: 90° apart with a 3° limit gives weight 1/30 and
     * about 2° of turn.
     */
    private static Vec3 rotateTowards(Vec3 oldDirection, Vec3 targetDirection, double maxRadians) {
        oldDirection = normalized(oldDirection, targetDirection);
        targetDirection = normalized(targetDirection, oldDirection);
        double angle = Math.acos(Mth.clamp(oldDirection.dot(targetDirection), -1.0D, 1.0D));
        if (angle <= maxRadians || angle < 1.0e-8D) return targetDirection;
        double weight = maxRadians / angle;
        return normalized(oldDirection.scale(1.0D - weight).add(targetDirection.scale(weight)), targetDirection);
    }
    private static Vec3 normalized(Vec3 vector, Vec3 fallback) {
        // A near-zero vector returns the fallback unchanged rather than normalising to NaN.
        return vector.lengthSqr() < 1.0e-12D ? fallback : vector.normalize();
    }
    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    /**
     * IMPACT is set just before detonation and DEAD on expiry or display removal; TERMINAL, IMPACT
     * and DEAD share the terminal turn rate.
     */
    public enum Phase { LAUNCH, BOOST, MIDCOURSE, TERMINAL, IMPACT, DEAD }
}
