/*
 * Takes guided missiles flown in mathematical mode out of normal entity ticking and simulates them
 * from a static table of shots. capture cancels an adopted missile's level join and records a Shot
 * for it, keyed by UUID. advance, given that entity, steps its flight once per game tick and runs
 * its engine profile, then hands armed steps to collide, which sweeps them for terrain, structure
 * and entity contacts. After each server tick, sync drops removed shots and sends each player the
 * state of nearby missiles in their level plus the ids removed there. All maps are static and
 * shared across levels, and stop empties them when the server stops.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;
import com.ralnevan.stabilizedturret.mixin.MathematicalMissileEntityAccess;
import com.ralnevan.stabilizedturret.mixin.MathematicalMissileImpactAccess;
import com.ralnevan.stabilizedturret.network.MathematicalMissilePayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side state for guided missiles flown in mathematical mode. */
@EventBusSubscriber(modid = "create_fire_control")
public final class MathematicalMissileManager {
    /**
     * Shots by missile UUID; insertion order fixes the order in which sync sends states. An entry
     * stays until sync sees its entity removed.
     */
    private static final Map<UUID, Shot> ACTIVE = new LinkedHashMap<>();
    /**
     * One terrain cache per level, created on first use by groundHeight, advance or collide;
     * identity keys compare level objects, not their contents.
     */
    private static final Map<ServerLevel, RocketTerrainCache> TERRAIN = new IdentityHashMap<>();
    /**
     * UUIDs of shots dropped from ACTIVE, grouped by root level and held only until the next sync
     * pass sends them.
     */
    private static final Map<ServerLevel, List<UUID>> REMOVED = new IdentityHashMap<>();

    private MathematicalMissileManager() {
    }

    /** Number of active mathematical-guidance shots. */
    public static int activeCount() {
        return ACTIVE.size();
    }

    /** Ground height at the given x/z, read through the level's cached terrain. */
    public static double groundHeight(final ServerLevel level, final double x, final double z) {
        return TERRAIN.computeIfAbsent(level, RocketTerrainCache::new).groundHeight(x, z);
    }

    public static boolean contains(final Entity entity) {
        // A match needs both the UUID and the very same entity object, so a different instance
        // carrying a known UUID is not treated as managed.
        final Shot shot = entity == null ? null : ACTIVE.get(entity.getUUID());
        return shot != null && shot.adapter == entity;
    }

    /** The root level the shot was captured in. */
    public static ServerLevel root(final Entity entity) {
        // Valid only for a managed entity: for an unknown UUID the lookup yields null and
        // dereferencing it throws.
        return ACTIVE.get(entity.getUUID()).root;
    }

    public static Entity find(final ServerLevel root, final UUID id) {
        final Shot shot = ACTIVE.get(id);
        // Null for unknown ids, for shots held by another root level, and for removed entities
        // still waiting for sync.
        return shot == null || shot.root != root || shot.adapter.isRemoved()
                ? null : shot.adapter;
    }

    public static List<Entity> missiles(final ServerLevel root) {
        // Live shots of one root level in capture order; removed ones are skipped even before sync
        // drops them.
        return ACTIVE.values().stream()
                .filter(shot -> shot.root == root && !shot.adapter.isRemoved())
                .map(shot -> shot.adapter).toList();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(final EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        final Entity missile = event.getEntity();
        if (!GuidedMissileMode.eligible(missile)) return;
        // Adopt only missiles this mod tagged as guided, and only in mathematical mode.
        final var tags = missile.getPersistentData();
        final boolean adopted = tags.getBoolean("CreateFireControlAircraftGuided")
                || tags.getBoolean("CreateFireControlAaGuided")
                || tags.getBoolean("CreateFireControlDisplayGuided")
                || tags.getBoolean("CreateFireControlCruiseGuided");
        if (!adopted || !GuidedMissileMode.mathematical(missile)) return;
        // A missile that is already held is not recorded again, but its join is still cancelled
        // below.
        if (!contains(missile)) {
            final ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
            final Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
            final Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
            // With no root level, or a non-finite world position or velocity, the event is left
            // uncancelled, so the missile joins the level normally and is not managed.
            if (root == null || !finite(position) || !finite(velocity)) return;
            missile.setPos(position.x, position.y, position.z);
            missile.setDeltaMovement(velocity);
            ((MathematicalMissileEntityAccess) missile).createFireControl$setAdapterLevel(root);
            final Vec3 heading = MianbaoAircraftGuidanceHandler.flightHeading(missile);
            // Passing true seeds the old rotation, so the missile starts facing its heading
            // instead of easing in from zero.
            if (heading != null) rotate(missile, heading, true);
            ACTIVE.put(missile.getUUID(), new Shot(missile, root, position));
        }
        event.setCanceled(true);
    }

    /**
     * Advances the shot at most once per game tick. Returns whether it was advanced.
     */
    public static boolean advance(final Entity entity) {
        // Precondition: the entity must be in ACTIVE, or this lookup is null and the next line
        // throws.
        final Shot shot = ACTIVE.get(entity.getUUID());
        final long now = shot.root.getGameTime();
        // Compares against the root level's game time, so a second call in the same tick does
        // nothing; removed entities are never advanced.
        if (shot.advanced == now || entity.isRemoved()) return false;
        shot.advanced = now;
        final Vec3 position = entity.position();
        final Vec3 velocity = entity.getDeltaMovement();
        if (!finite(position) || !finite(velocity)) {
            entity.discard();
            return false;
        }

        // Stores the pre-step position and rotation as the old values before the step and rotate
        // change them.
        entity.setOldPosAndRot();
        final RocketTerrainCache terrain = TERRAIN.computeIfAbsent(shot.root, RocketTerrainCache::new);
        final GuidedMissileFlight.Step step = GuidedMissileFlight.step(
                position, velocity, !entity.isNoGravity(), terrain.inWater(position));
        // previous keeps the start of this step, which sync sends to clients next to the new
        // position.
        shot.previous = step.from();
        entity.setPos(step.to().x, step.to().y, step.to().z);
        entity.setDeltaMovement(step.afterArrow());
        entity.tickCount++;
        final boolean antiRadiation =
                MianbaoAircraftCompat.isAntiRadiation(MianbaoAircraftCompat.typeOf(entity));
        // Land-attack missiles keep their own configured lifetime.
        final int fallbackLifetime = LandAttackMissileFlight.managed(entity)
                ? MissileSettings.lifetimeTicks(entity)
                : Math.max(MissileSettings.lifetimeTicks(entity),
                AirToAirMissileFlight.fallbackLifetimeTicks(entity));
        // Discards on any of three conditions: age past the lifetime, more than 64 blocks below
        // the minimum build height (below -128 when that minimum is -64), or leaving the world
        // border. The rest of the method still runs this tick, and sync drops the shot afterwards.
        if (entity.tickCount > fallbackLifetime
                // Anti-radiation missiles are exempt from the below-world floor.
                || (!antiRadiation && step.to().y < shot.root.getMinBuildHeight() - 64)
                || !shot.root.getWorldBorder().isWithinBounds(step.to())) {
            entity.discard();
        }
        // Runs after the move, so the motor multiplier shapes the velocity used by the next tick's
        // step.
        advanceNativeEngine(entity);

        final Vec3 heading = MianbaoAircraftGuidanceHandler.flightHeading(entity);
        // Without a guidance heading the missile faces its velocity from before this step; old
        // rotations that are both exactly zero are treated as never set and snapped.
        if (heading != null) rotate(entity, heading, false);
        else rotate(entity, velocity, entity.yRotO == 0.0F && entity.xRotO == 0.0F);

        // Safety period defaults to 10 ticks when the tag is absent.
        final int safety = entity.getPersistentData().contains("CreateFireControlSafetyTicks")
                ? entity.getPersistentData().getInt("CreateFireControlSafetyTicks") : 10;
        final boolean countermeasureGrace =
                entity.getPersistentData().getBoolean("CreateFireControlCountermeasureDecoyed")
                        && entity.tickCount <= entity.getPersistentData()
                        .getInt("CreateFireControlCountermeasureGraceUntil");
        // Only steps taken while armed, outside the decoy grace and with physics on are queued;
        // other steps are never checked for contact, even later.
        if (MissileFuseSafety.armed(entity, safety) && !countermeasureGrace
                && !entity.noPhysics) {
            shot.pending.addLast(step);
        }
        // collide works through the queue front first, so older unchecked steps are tested before
        // this one.
        collide(shot);
        return true;
    }

    private static void advanceNativeEngine(final Entity entity) {
        final CompoundTag data = entity.getPersistentData();
        MianbaoAircraftCompat.typeOf(entity);
        final MianbaoCruiseMissileCompat.Type cruise = MianbaoCruiseMissileCompat.missileType(entity);
        final MianbaoMissileFlightProfile profile = MianbaoMissileFlightProfile.of(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath());
        final String timer = profile.timer();
        final double previousAge = data.getDouble(timer);
        // Each advance adds one to the profile's timer tag, so age counts advanced ticks; the
        // previous and new age let ignition react to the crossing.
        final double age = previousAge + 1.0;
        data.putDouble(timer, age);

        if (cruise != null) {
            MianbaoCruiseMissileCompat.playMathematicalIgnition(entity, cruise, previousAge, age);
            // A cluster split needs age 50 or more, no split tag yet, a falling velocity, the
            // coordinate-mode tag and a target within 150 blocks, since 22500 is 150 squared.
            if (cruise.cluster() && age >= 50.0
                    && !data.getBoolean("分裂") && entity.getDeltaMovement().y < 0.0
                    && data.getBoolean("坐标模式")) {
                final Vec3 target = new Vec3(data.getDouble("x_target"),
                        data.getDouble("y_target"), data.getDouble("z_target"));
                if (target.distanceToSqr(entity.position()) <= 22500.0) splitCluster(entity);
            }
            // Cruise types keep their gravity setting and velocity here; the motor profile below
            // applies only to other types.
            return;
        }

        // Other types fly without gravity; a multiplier of 1.05 turns a speed of 2.0 blocks per
        // tick into 2.1.
        entity.setNoGravity(true);
        // Scale the velocity by the profile's motor multiplier for this age.
        entity.setDeltaMovement(entity.getDeltaMovement()
                .scale(profile.motorMultiplier(age)));
    }

    private static void splitCluster(final Entity parent) {
        final ServerLevel root = MianbaoMissileCompat.getRootServerLevel(parent);
        final var type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.parse("mianbaos_modernwarfare:littlebomb"))
                .orElse(null);
        // If the child type is not registered nothing spawns and the split tag stays unset.
        if (type == null) return;
        final Vec3 velocity = parent.getDeltaMovement();
        for (int index = 0; index < 24; index++) {
            final Entity child = type.create(root);
            // A child that is not a projectile is skipped; a null from create also fails this
            // check.
            if (!(child instanceof Projectile projectile)) continue;
            child.setPos(parent.position());
            child.setSilent(true);
            if (child instanceof AbstractArrow arrow) arrow.setBaseDamage(5.0);
            try {
                // setKnockback is looked up by reflection and skipped when the child's class has
                // no such method.
                child.getClass().getMethod("setKnockback", int.class).invoke(child, 1);
            } catch (final ReflectiveOperationException ignored) {
            }
            final RandomSource random = RandomSource.create();
            // shoot normalises the vector and scales it to the given speed, so the offset of -2 to
            // 2 per axis only bends the direction; every child keeps the parent's speed, with
            // inaccuracy 10 adding further spread.
            projectile.shoot(velocity.x + random.nextDouble() * 4.0 - 2.0,
                    velocity.y + random.nextDouble() * 4.0 - 2.0,
                    velocity.z + random.nextDouble() * 4.0 - 2.0,
                    (float) velocity.length(), 10.0F);
            // The bomb handler may take the child into its own simulation; otherwise it joins the
            // level as an ordinary entity.
            if (!MianbaoBombProjectileHandler.adoptMathematicalCruiseChild(root, child)) {
                root.addFreshEntity(child);
            }
        }
        root.playSound(null, parent.blockPosition(), SoundEvents.STONE_BUTTON_CLICK_OFF,
                SoundSource.VOICE, 1.0F, 1.0F);
        // The tag stops a second split on later ticks.
        parent.getPersistentData().putBoolean("分裂", true);
    }

    private static void collide(final Shot shot) {
        final RocketTerrainCache terrain = TERRAIN.computeIfAbsent(shot.root, RocketTerrainCache::new);
        // Counts only steps that gave no contact, so one call clears at most 8 misses and leaves
        // the rest queued.
        int checked = 0;
        while (checked < 8 && !shot.pending.isEmpty()) {
            final GuidedMissileFlight.Step step = shot.pending.peekFirst();
            final RocketTerrainCache.Contact terrainHit = terrain.sweep(step.from(), step.to());
            // An unready sweep returns with the step still at the front, so it is retried on a
            // later call and step order is kept.
            if (!terrainHit.ready()) return;
            shot.pending.removeFirst();

            final SableMissileFuze.Contact structure =
                    SableMissileFuze.firstBlockContact(shot.root, step.from(), step.to(), shot.carrierBodies);
            final MathematicalMissileImpactAccess access =
                    (MathematicalMissileImpactAccess) shot.adapter;
            // The box is moved to the step start, stretched along the incoming motion and grown by
            // one block on each side.
            final EntityHitResult target = ProjectileUtil.getEntityHitResult(shot.root,
                    shot.adapter, step.from(), step.to(),
                    shot.adapter.getBoundingBox().move(step.from().subtract(shot.adapter.position()))
                            .expandTowards(step.incoming()).inflate(1.0),
                    entity -> access.createFireControl$canHit(entity) && !entity.isSpectator()
                            && !MianbaoCountermeasureCompat.isCountermeasure(entity));
            // Keeps the contact closest to the step start; on a tie the earlier argument wins, so
            // terrain beats structure and structure beats entity.
            final Vec3 hit = nearest(step.from(), terrainHit.hit(),
                    structure == null ? null : structure.position(),
                    target == null ? null : target.getLocation());
            if (hit == null) {
                checked++;
                continue;
            }

            final Entity missile = shot.adapter;
            // The struck face opposes the travel: incoming (0, -3, 0) gives UP.
            final Direction face = Direction.getNearest(-step.incoming().x,
                    -step.incoming().y, -step.incoming().z);
            // Identity checks work because nearest returns one of these very objects.
            final HitResult result = target != null && hit == target.getLocation() ? target
                    : structure != null && hit == structure.position()
                    ? new SableMissileFuze.StructureHit(structure, face)
                    : new BlockHitResult(hit, face, BlockPos.containing(hit), false);
            final Vec3 after = missile.position();
            final Vec3 afterVelocity = missile.getDeltaMovement();
            // Rewinds the missile to the step start and its incoming velocity, so impact handlers
            // see the state just before contact.
            missile.setPos(step.from().x, step.from().y, step.from().z);
            missile.setDeltaMovement(step.incoming());
            // NeoForge returns true when the impact event is cancelled, in which case the
            // missile's own impact is skipped.
            if (!EventHooks.onProjectileImpact((Projectile) missile, result)) {
                access.createFireControl$impact(result);
            }
            // Only a surviving missile gets back its post-step position and velocity.
            if (!missile.isRemoved()) {
                missile.setPos(after.x, after.y, after.z);
                missile.setDeltaMovement(afterVelocity);
            }
            // The impact may change blocks, so the cached terrain at the hit is dropped.
            terrain.invalidate(hit);
            // One impact per call; any later queued steps are thrown away unchecked.
            shot.pending.clear();
            return;
        }
    }

    private static Vec3 nearest(final Vec3 origin, final Vec3... points) {
        Vec3 best = null;
        for (final Vec3 point : points) {
            // Strict less-than keeps the first of equally distant points.
            if (point != null && (best == null || point.distanceToSqr(origin) < best.distanceToSqr(origin))) {
                best = point;
            }
        }
        return best;
    }

    private static void rotate(final Entity entity, final Vec3 direction, final boolean initialize) {
        final double horizontal = Math.hypot(direction.x, direction.z);
        // Yaw in degrees from x and z: direction (1, 0, 0) gives 90 and (0, 0, 1) gives 0;
        // straight up gives pitch 90.
        final float yaw = (float) (Mth.atan2(direction.x, direction.z) * 180.0 / Mth.PI);
        final float pitch = (float) (Mth.atan2(direction.y, horizontal) * 180.0 / Mth.PI);
        if (initialize) {
            entity.yRotO = yaw;
            entity.xRotO = pitch;
        }
        // Eases from the previous tick's rotation, so without initialize each tick closes 20% of
        // the gap.
        entity.setYRot(lerpRotation(entity.yRotO, yaw));
        entity.setXRot(lerpRotation(entity.xRotO, pitch));
    }

    // Eases 20% toward the target angle, taking the shorter way around.
    private static float lerpRotation(float from, float to) {
        while (to - from < -180.0F) from -= 360.0F;
        while (to - from >= 180.0F) from += 360.0F;
        // From 170 toward -170 the gap is -340, so from becomes -190 and the result is -186, the
        // same as 174 taken the short way.
        return Mth.lerp(0.2F, from, to);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void sync(final ServerTickEvent.Post event) {
        // Skips the pass when nothing is active and no removals are waiting.
        if (ACTIVE.isEmpty() && REMOVED.isEmpty()) return;
        final Iterator<Shot> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            final Shot shot = iterator.next();
            // Removed shots leave ACTIVE here and their ids wait in REMOVED for this pass.
            if (shot.adapter.isRemoved()) {
                REMOVED.computeIfAbsent(shot.root, ignored -> new ArrayList<>())
                        .add(shot.adapter.getUUID());
                iterator.remove();
            }
        }
        for (final ServerLevel root : event.getServer().getAllLevels()) {
            // Taking the list out of the map means each level's removals go out in one pass; if no
            // player is in that level, those ids are never sent.
            final List<UUID> removed = REMOVED.remove(root);
            final List<UUID> removals = removed == null ? List.of() : removed;
            for (final ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                // Players only receive missiles of the root level they are in.
                if (MianbaoMissileCompat.getRootServerLevel(player) != root) continue;
                final Vec3 viewer = MianbaoMissileCompat.getWorldPosition(player);
                final List<MathematicalMissilePayload.State> states = ACTIVE.values().stream()
                        .filter(shot -> shot.root == root
                                && shot.adapter.position().distanceToSqr(viewer) <= 4.0E8)
                        .map(shot -> {
                            final Entity missile = shot.adapter;
                            // The powered age comes from the air-to-air flight when it manages the
                            // missile, otherwise from the fadongji1 tag.
                            return new MathematicalMissilePayload.State(
                                    missile.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType()),
                                    shot.previous, missile.position(), missile.getDeltaMovement(),
                                    missile.getYRot(), missile.getXRot(), missile.yRotO,
                                    missile.xRotO, missile.tickCount,
                                    AirToAirMissileFlight.managed(missile)
                                            ? AirToAirMissileFlight.poweredAge(missile)
                                            : missile.getPersistentData().getDouble("fadongji1"),
                                    missile.getPersistentData().getDouble("fadongji"),
                                    missile.getPersistentData().getDouble("time"),
                                    MianbaoRackScale.get(missile));
                        }).toList();
                // States go out in packets of 128: 300 states make packets of 128, 128 and 44, and
                // removals ride only with the first.
                for (int offset = 0; offset < states.size();
                     offset += 128) {
                    PacketDistributor.sendToPlayer(player, new MathematicalMissilePayload(
                            root.dimension().location(), root.getGameTime(),
                            states.subList(offset, Math.min(states.size(),
                                    offset + 128)),
                            offset == 0 ? removals : List.of()));
                }
                // With no states in range, the removals still need a packet of their own.
                if (states.isEmpty() && !removals.isEmpty()) {
                    PacketDistributor.sendToPlayer(player, new MathematicalMissilePayload(
                            root.dimension().location(), root.getGameTime(), List.of(), removals));
                }
            }
        }
    }

    @SubscribeEvent
    public static void stop(final ServerStoppingEvent event) {
        // The maps are static and would outlive the server inside the same JVM unless cleared
        // here.
        ACTIVE.clear();
        TERRAIN.clear();
        REMOVED.clear();
    }

    private static boolean finite(final Vec3 value) {
        // False for null and for any NaN or infinite component.
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * One managed missile: its entity, root level, excluded carrier bodies, steps waiting for
     * contact checks, last step start and last advanced tick.
     */
    private static final class Shot {
        final Entity adapter;
        final ServerLevel root;
        /**
         * Computed once at capture and reused for every structure contact check.
         */
        final Set<UUID> carrierBodies;
        /**
         * Queue of armed steps in flight order; collide consumes it from the front.
         */
        final ArrayDeque<GuidedMissileFlight.Step> pending = new ArrayDeque<>();
        Vec3 previous;
        /**
         * Long.MIN_VALUE matches no game time, so the first advance always proceeds.
         */
        long advanced = Long.MIN_VALUE;

        Shot(final Entity adapter, final ServerLevel root, final Vec3 position) {
            this.adapter = adapter;
            this.root = root;
            this.carrierBodies = AircraftCarrierCollision.bodies(adapter);
            this.previous = position;
        }
    }
}
