/*
 * Binds turret controllers to rocket pod blocks in the mianbaos_modernwarfare namespace and models
 * the flight of the rockets they fire. Block and entity ids map to pod families and warheads
 * through two static tables, and resolve turns a BindingRef into a PodContext that the per-binding
 * queries start from. Firing and native rocket flight call the pod mod's static procedure methods
 * by reflection, and each lookup is cached per family or warhead. The muzzle, direction, speed,
 * drag and gravity helpers supply predictImpact, which traces the flight tick by tick against
 * terrain and Sable structures. Fired rockets then get per-tick drag and gravity here, and their
 * detonations are handed to deferred handling.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Binding and physical handoff to Mianbao rocket pods. */
public final class MianbaoRocketPodCompat {
    public static final String ADOPTED_TAG = "CreateFireControlRocket";
    /**
     * Passed to MianbaoRocketFlight.trace by predictImpact as the number of ticks to predict.
     */
    public static final int LIFETIME_TICKS = 300;
    public static final int SAFETY_TICKS = 10;
    /**
     * Default returned by muzzleSpeed when the pod cannot be resolved, has no block entity, or is
     * a non-heavy pod without a visual-guided round.
     */
    public static final double MUZZLE_SPEED = 10.0D;
    public static final double HEAVY_MUZZLE_SPEED = 9.0D;
    /**
     * Per-tick velocity multipliers: applyPostMovePhysics picks one by whether the rocket is in
     * water, and firstTickDrag picks one by the fluid at the muzzle.
     */
    public static final double AIR_DRAG = 0.9900000095367432D;
    public static final double WATER_DRAG = 0.6000000238418579D;
    /**
     * Subtracted from vertical velocity after drag each tick unless the rocket has no gravity; it
     * is also the default first-tick gravity for predictions.
     */
    public static final double GRAVITY_PER_TICK = 0.05D;

    /**
     * Each family has a base block path, an ammo capacity and the simple name of the procedure
     * class that fires it; several families share one procedure. Families that keep ammo in the
     * block id encode the count as a suffix, so rocketpod_7 is a STANDARD pod holding 7 rockets.
     */
    private enum PodFamily {
        STANDARD("rocketpod", 14, "RocketpodfireProcedure"),
        MEDIUM("mediumrocketpod", 36, "MediumrocketpodgoProcedure"),
        SECOND("rocketpodsecond", 9, "Rocketpodfire2Procedure"),
        SECOND_RIGHT("rocketpodsecondright", 9, "Rocketpodfire3Procedure"),
        SECOND_LEFT("rocketpodsecondleft", 9, "Rocketpodfire3Procedure"),
        TYPE_1("medium_rocket_pod_type_1", 14, "MediumrocketpodgoProcedure"),
        TYPE_2("medium_rocket_pod_type_2", 36, "MediumrocketpodgoProcedure"),
        TYPE_3("medium_rocket_pod_type_3", 9, "MediumrocketpodgoProcedure"),
        HEAVY("heavy_rocketpod", 15, "HeavyrocketpodgoProcedure"),
        HEAVY_SECOND("heavy_rocketpod_2", 15, "HeavyrocketpodgoProcedure");

        final String basePath;
        final int capacity;
        final String fireProcedure;

        PodFamily(String basePath, int capacity, String fireProcedure) {
            this.basePath = basePath;
            this.capacity = capacity;
            this.fireProcedure = fireProcedure;
        }

        /** Medium, heavy and modern pods keep their ammo in the block entity rather than in the block id. */
        boolean usesBlockEntityAmmo() {
            return this == MEDIUM || isHeavy() || isModern();
        }

        boolean isModern() {
            return this == TYPE_1 || this == TYPE_2 || this == TYPE_3;
        }

        boolean isHeavy() {
            return this == HEAVY || this == HEAVY_SECOND;
        }
    }

    private enum RocketWarhead {
        STANDARD, VISUAL_GUIDED, HEAVY_EXPLOSIVE, HEAVY_FIRE, HEAVY_GUIDED
    }

    /**
     * The level that actually holds the pod (a sub-level's level or the given level), the bound
     * position, its block state, registry id and family.
     */
    private record PodContext(Level level, BlockPos pos, BlockState state, ResourceLocation blockId, PodFamily family) {}

    /**
     * Built once at class load; lookups give null for ids that are not pods.
     */
    private static final Map<ResourceLocation, PodFamily> PODS = podBlocks();
    private static final Map<ResourceLocation, RocketWarhead> ROCKETS = rocketEntities();
    /**
     * Caches reflective lookups; an empty Optional records a failed lookup so it is not retried,
     * and computeIfAbsent on a ConcurrentHashMap runs the lookup atomically per key.
     */
    private static final Map<PodFamily, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();
    private static final Map<RocketWarhead, Optional<Method>> FLIGHT_METHODS = new ConcurrentHashMap<>();

    /**
     * Registers every base id, and for block-id ammo families also each suffix from 1 to capacity:
     * STANDARD yields rocketpod plus rocketpod_1 to rocketpod_14, fifteen ids, while MEDIUM yields
     * only mediumrocketpod. The returned map is immutable.
     */
    private static Map<ResourceLocation, PodFamily> podBlocks() {
        var result = new HashMap<ResourceLocation, PodFamily>();
        for (PodFamily family : PodFamily.values()) {
            result.put(id(family.basePath), family);
            if (!family.usesBlockEntityAmmo()) {
                for (int ammo = 1; ammo <= family.capacity; ammo++) {
                    result.put(id(family.basePath + "_" + ammo), family);
                }
            }
        }
        return Map.copyOf(result);
    }

    private static Map<ResourceLocation, RocketWarhead> rocketEntities() {
        // Two entity ids share the STANDARD warhead; the other four warheads have one id each.
        return Map.of(
                id("rocketstanshewu"), RocketWarhead.STANDARD,
                id("rocket_he_tanshe"), RocketWarhead.STANDARD,
                id("rocket_visual_guided_tanshe"), RocketWarhead.VISUAL_GUIDED,
                id("heavyrocketexplosiontanshe"), RocketWarhead.HEAVY_EXPLOSIVE,
                id("heavyrocketfiretanshe"), RocketWarhead.HEAVY_FIRE,
                id("heavyrocketlaserguidedtanshe"), RocketWarhead.HEAVY_GUIDED);
    }

    public static boolean isPod(BlockState state) {
        return state != null && isPodId(blockId(state));
    }

    public static boolean isPodId(ResourceLocation blockId) {
        return blockId != null && PODS.containsKey(blockId);
    }

    public static boolean isVisualGuidedRocket(ResourceLocation entityId) {
        return entityId != null && ROCKETS.get(entityId) == RocketWarhead.VISUAL_GUIDED;
    }

    /**
     * Compares families, not ammo state, so rocketpod_3 and rocketpod_12 count as the same
     * variant; an unknown first id gives false.
     */
    public static boolean isSamePodVariant(ResourceLocation first, ResourceLocation second) {
        var firstFamily = PODS.get(first);
        return firstFamily != null && firstFamily == PODS.get(second);
    }

    public static boolean isRocket(Entity entity) {
        return entity != null && ROCKETS.containsKey(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    /**
     * Heavy explosive and heavy guided rockets give 5, the other known warheads 3, and null or
     * unknown entities 0.
     */
    public static float nativeExplosionStrength(Entity entity) {
        if (entity == null) {
            return 0.0F;
        }
        var warhead = ROCKETS.get(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
        return warhead == RocketWarhead.HEAVY_EXPLOSIVE || warhead == RocketWarhead.HEAVY_GUIDED
                ? 5.0F : warhead == null ? 0.0F : 3.0F;
    }

    /**
     * Block-id families parse the count from the block id suffix; the others ask
     * MianbaoLauncherAmmo with the heavy and modern flags. An unresolved binding or a missing or
     * removed block entity gives 0.
     */
    public static int ammoCount(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        if (context == null) {
            return 0;
        }
        var family = context.family();
        if (!family.usesBlockEntityAmmo()) {
            return ammoFromBlockId(context.blockId(), family);
        }
        var blockEntity = context.level().getBlockEntity(context.pos());
        return blockEntity == null || blockEntity.isRemoved() ? 0
                : MianbaoLauncherAmmo.rocketPod(blockEntity, family.isHeavy(), family.isModern());
    }

    /**
     * Success is judged by ammunition, not by the call returning: the count is read before firing
     * and again after, and true means it fell. An empty pod, an unresolved binding, a missing
     * procedure or any failure during the call gives false.
     */
    public static boolean fireOne(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        int before = ammoCount(level, ref);
        if (context == null || before <= 0) {
            return false;
        }
        // findFireMethod prefers the five-parameter execute form and falls back to the
        // four-parameter one.
        var method = FIRE_METHODS.computeIfAbsent(context.family(), MianbaoRocketPodCompat::findFireMethod);
        if (method.isEmpty()) {
            return false;
        }
        // The guard from FireControlMissileCommandGuard.enter stays open for the whole reflective
        // call and is closed by try-with-resources, even when the call throws.
        try (var ignored = FireControlMissileCommandGuard.enter()) {
            var fire = method.get();
            // The five-parameter form also receives the block state; both forms take the level and
            // the pod's block coordinates as doubles.
            Object[] arguments = fire.getParameterCount() == 5
                    ? new Object[] { context.level(), (double) context.pos().getX(), (double) context.pos().getY(),
                            (double) context.pos().getZ(), context.state() }
                    : new Object[] { context.level(), (double) context.pos().getX(),
                            (double) context.pos().getY(), (double) context.pos().getZ() };
            fire.invoke(null, arguments);
            // The recount resolves the binding again, so for block-id families the block at the
            // bound position must have changed to a lower suffix for this to be true.
            return ammoCount(level, ref) < before;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to fire bound Mianbao rocket pod {} at {}",
                    context.blockId(), context.pos(), exception);
            return false;
        }
    }

    @Nullable
    public static Vec3 muzzle(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        return context == null ? null : Sable.HELPER.projectOutOfSubLevel(context.level(), localMuzzle(context));
    }

    /**
     * Gives the carrier's world velocity at the muzzle point in blocks per tick. Sable's velocity
     * is divided by 20 to convert per-second to per-tick; if that call throws or gives a
     * non-finite vector, the movement of the same local point between the last and current pose is
     * used instead, which is already per tick. No sub-level, a removed one or a failure of both
     * paths gives zero.
     */
    public static Vec3 carrierVelocityAtMuzzle(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        if (context == null || ref.subLevelId() == null) {
            return Vec3.ZERO;
        }
        var carrier = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        if (carrier == null || carrier.isRemoved()) {
            return Vec3.ZERO;
        }
        var localMuzzle = localMuzzle(context);
        var localPoint = new Vector3d(localMuzzle.x, localMuzzle.y, localMuzzle.z);
        try {
            var physicalVelocity = Sable.HELPER.getVelocity(context.level(), carrier, localPoint, new Vector3d()).div(20.0);
            if (physicalVelocity.isFinite()) {
                return new Vec3(physicalVelocity.x, physicalVelocity.y, physicalVelocity.z);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the pose difference below.
        }
        try {
            // Each transform gets its own copy of the local point so the two results do not share
            // one vector.
            var currentWorld = carrier.logicalPose().transformPosition(new Vector3d(localPoint));
            var previousWorld = carrier.lastPose().transformPosition(new Vector3d(localPoint));
            var velocity = currentWorld.sub(previousWorld);
            return velocity.isFinite() ? new Vec3(velocity.x, velocity.y, velocity.z) : Vec3.ZERO;
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    @Nullable
    public static Vec3 launchDirection(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        if (context == null) {
            return null;
        }
        var facing = facing(context.state());
        var localOrigin = Vec3.atCenterOf(context.pos());
        var localForward = localOrigin.add(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        var worldOrigin = Sable.HELPER.projectOutOfSubLevel(context.level(), localOrigin);
        var worldForward = Sable.HELPER.projectOutOfSubLevel(context.level(), localForward);
        var direction = worldForward.subtract(worldOrigin);
        return direction.lengthSqr() < 1.0E-8D ? null : direction.normalize();
    }

    /**
     * Modern pods loaded with a visual-guided round give 6, heavy pods defer to
     * MianbaoLauncherAmmo.heavyMuzzleSpeed, and everything else gives MUZZLE_SPEED.
     */
    public static double muzzleSpeed(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        if (context == null) {
            return MUZZLE_SPEED;
        }
        var blockEntity = context.level().getBlockEntity(context.pos());
        if (blockEntity == null) {
            return MUZZLE_SPEED;
        }
        if (!context.family().isHeavy()) {
            return context.family().isModern() && MianbaoLauncherAmmo.hasVisualGuidedRound(blockEntity)
                    ? 6.0D : MUZZLE_SPEED;
        }
        return MianbaoLauncherAmmo.heavyMuzzleSpeed(blockEntity);
    }

    /**
     * Only modern pods can report a visual-guided round; other families always give false.
     */
    public static boolean hasVisualGuidedRound(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        return context != null && context.family().isModern()
                && MianbaoLauncherAmmo.hasVisualGuidedRound(context.level().getBlockEntity(context.pos()));
    }

    /**
     * Modern pods get no gravity on the first predicted tick; other families and unresolved
     * bindings get GRAVITY_PER_TICK.
     */
    public static double firstGravity(Level level, BindingRef ref) {
        var context = resolve(level, ref);
        return context != null && context.family().isModern() ? 0.0D : GRAVITY_PER_TICK;
    }

    /**
     * A visual-guided round has no drop; heavy pods use HEAVY_DROP, and other pods, including
     * unresolved bindings, use STANDARD_DROP.
     */
    public static double flightDrop(Level level, BindingRef ref) {
        if (hasVisualGuidedRound(level, ref)) {
            return 0.0D;
        }
        var context = resolve(level, ref);
        return context != null && context.family().isHeavy() ? MianbaoRocketFlight.HEAVY_DROP : MianbaoRocketFlight.STANDARD_DROP;
    }

    /**
     * Only the STANDARD warhead gets STANDARD_DROP; other non-visual-guided types, including
     * entities not in ROCKETS, get HEAVY_DROP.
     */
    public static double flightDrop(Entity rocket) {
        if (isVisualGuidedRocket(BuiltInRegistries.ENTITY_TYPE.getKey(rocket.getType()))) {
            return 0.0D;
        }
        return ROCKETS.get(BuiltInRegistries.ENTITY_TYPE.getKey(rocket.getType())) == RocketWarhead.STANDARD
                ? MianbaoRocketFlight.STANDARD_DROP : MianbaoRocketFlight.HEAVY_DROP;
    }

    public static double firstTickDrag(Level level, BindingRef ref) {
        // The fluid is sampled in the pod's own level at the local muzzle point, so a water-filled
        // muzzle block gives WATER_DRAG.
        var context = resolve(level, ref);
        return context != null && context.level().getFluidState(BlockPos.containing(localMuzzle(context))).is(FluidTags.WATER)
                ? WATER_DRAG : AIR_DRAG;
    }

    /**
     * Runs only on the server and only for known warheads. Each warhead maps to its trail
     * procedure; the visual-guided one uses a six-parameter form that also takes the projectile's
     * owner, or null for non-projectiles. A missing method is skipped silently and failures are
     * logged.
     */
    public static void runNativeFlight(Entity rocket) {
        var warhead = ROCKETS.get(BuiltInRegistries.ENTITY_TYPE.getKey(rocket.getType()));
        if (warhead == null || rocket.level().isClientSide()) {
            return;
        }
        var method = FLIGHT_METHODS.computeIfAbsent(warhead, type -> {
            String procedure = switch (type) {
                case STANDARD -> "Rocket_trailProcedure";
                case VISUAL_GUIDED -> "RocketVisualGuidedTansheTrailProcedure";
                case HEAVY_EXPLOSIVE, HEAVY_FIRE -> "HeavyRocketTtrailProcedure";
                case HEAVY_GUIDED -> "FarrocketlaserguidedtrailProcedure";
            };
            return findProcedure(procedure, type == RocketWarhead.VISUAL_GUIDED ? 6 : 5);
        });
        if (method.isEmpty()) {
            return;
        }
        try {
            if (warhead == RocketWarhead.VISUAL_GUIDED) {
                var owner = rocket instanceof Projectile projectile
                        ? projectile.getOwner() : null;
                method.get().invoke(null, rocket.level(), rocket.getX(), rocket.getY(), rocket.getZ(), owner, rocket);
            } else {
                method.get().invoke(null, rocket.level(), rocket.getX(), rocket.getY(), rocket.getZ(), rocket);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to advance native Mianbao rocket flight", exception);
        }
    }

    /**
     * Takes the smaller of the squared distances from the muzzle to the rocket's Sable world
     * position and to its raw position; a missing muzzle or rocket gives positive infinity.
     */
    public static double spawnDistanceSqr(Level level, BindingRef ref, Entity rocket) {
        var muzzle = muzzle(level, ref);
        return muzzle == null || rocket == null ? Double.POSITIVE_INFINITY
                : Math.min(muzzle.distanceToSqr(MianbaoMissileCompat.getWorldPosition(rocket)),
                        muzzle.distanceToSqr(rocket.position()));
    }

    @Nullable
    public static Vec3 predictImpact(ServerLevel root, Vec3 origin, Vec3 initialVelocity, double firstDrag,
            double drop, Set<UUID> ignoredSubLevels) {
        return predictImpact(root, origin, initialVelocity, firstDrag, drop, GRAVITY_PER_TICK, ignoredSubLevels);
    }

    @Nullable
    public static Vec3 predictImpact(ServerLevel root, Vec3 origin, Vec3 initialVelocity, double firstDrag,
            double drop, double firstGravity, Set<UUID> ignoredSubLevels) {
        if (root == null || !finite(origin) || !finite(initialVelocity)) {
            return null;
        }
        var ignored = ignoredSubLevels == null ? Set.<UUID>of() : ignoredSubLevels;
        double terrainFloor = root.getMinBuildHeight() - 64.0D;
        return MianbaoRocketFlight.trace(origin, initialVelocity, LIFETIME_TICKS, 0, firstDrag, drop, firstGravity, terrainFloor,
                (position, next) -> {
            Vec3 closest = null;
            double closestDistanceSq = Double.POSITIVE_INFINITY;
            // The terrain clip only runs when every sampled chunk along the segment is already
            // loaded; otherwise only structure contacts are checked.
            if (isSegmentLoaded(root, position, next)) {
                BlockHitResult terrain = root.clip(new ClipContext(position, next, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, CollisionContext.empty()));
                if (terrain.getType() != HitResult.Type.MISS) {
                    closest = terrain.getLocation();
                    closestDistanceSq = position.distanceToSqr(closest);
                }
            }
            // A structure contact replaces the terrain hit only when it is closer to the segment
            // start.
            var structure = SableMissileFuze.firstBlockContact(root, position, next, ignored);
            if (structure != null) {
                double distanceSq = position.distanceToSqr(structure.position());
                if (distanceSq < closestDistanceSq) {
                    closest = structure.position();
                }
            }
            return closest;
        });
    }

    /**
     * Applied after movement: drag first, then gravity. A rocket moving at 10 along z in air ends
     * the tick at about 9.9 along z and -0.05 vertically.
     */
    public static void applyPostMovePhysics(Entity rocket) {
        if (!isRocket(rocket)) {
            return;
        }
        double drag = rocket.isInWater() ? WATER_DRAG : AIR_DRAG;
        var velocity = rocket.getDeltaMovement().scale(drag);
        if (!rocket.isNoGravity()) {
            velocity = velocity.add(0.0D, -GRAVITY_PER_TICK, 0.0D);
        }
        rocket.setDeltaMovement(velocity);
        // Marks the entity as having received an impulse after its velocity was set.
        rocket.hasImpulse = true;
    }

    public static boolean detonateAt(Entity rocket, SableMissileFuze.Contact contact) {
        // Delegates to deferDetonation at the contact position; client-side calls and null
        // arguments give false.
        if (rocket == null || contact == null || rocket.level().isClientSide()) {
            return false;
        }
        return deferDetonation(rocket, contact.position());
    }

    /**
     * Server-side only and only for known rocket types; the warhead's profile byte goes to
     * MianbaoDeferredDetonation with the world position.
     */
    public static boolean deferDetonation(Entity rocket, Vec3 worldPosition) {
        if (rocket == null || worldPosition == null || rocket.level().isClientSide()) {
            return false;
        }
        if (!isRocket(rocket)) {
            return false;
        }
        return MianbaoDeferredDetonation.interceptRocket(rocket, worldPosition, detonationProfile(rocket));
    }

    /**
     * Standard and visual-guided rockets give 4, heavy explosive and heavy guided give 5, and
     * heavy fire gives 6. Switching on null throws, so the entity must already be a known rocket,
     * as deferDetonation checks.
     */
    static byte detonationProfile(Entity rocket) {
        return switch (ROCKETS.get(BuiltInRegistries.ENTITY_TYPE.getKey(rocket.getType()))) {
            case STANDARD, VISUAL_GUIDED -> 4;
            case HEAVY_EXPLOSIVE, HEAVY_GUIDED -> 5;
            case HEAVY_FIRE -> 6;
        };
    }

    /**
     * The bare base id means an empty pod. Only the path is compared, and the number after the
     * underscore is clamped to 0 through capacity, so rocketpod_7 gives 7; a non-numeric suffix
     * gives 0.
     */
    private static int ammoFromBlockId(ResourceLocation blockId, PodFamily family) {
        if (blockId == null || blockId.equals(id(family.basePath))) {
            return 0;
        }
        String prefix = family.basePath + "_";
        if (!blockId.getPath().startsWith(prefix)) {
            return 0;
        }
            try {
            return Math.max(0, Math.min(family.capacity, Integer.parseInt(blockId.getPath().substring(prefix.length()))));
        } catch (NumberFormatException ignored) {
                return 0;
            }
    }

    private static boolean isSegmentLoaded(ServerLevel level, Vec3 from, Vec3 to) {
        // Samples the horizontal line at steps of at most 8 blocks: for dx 20 and dz 5, samples is
        // ceil(20 / 8) = 3, so chunks at fractions 0, 1/3, 2/3 and 1 are checked; shifting right
        // by 4 turns block coordinates into chunk coordinates.
        int samples = Math.max(1, Mth.ceil(Math.max(Math.abs(to.x - from.x), Math.abs(to.z - from.z)) / 8.0D));
        for (int sample = 0; sample <= samples; sample++) {
            double fraction = sample / (double) samples;
            int blockX = Mth.floor(Mth.lerp(fraction, from.x, to.x));
            int blockZ = Mth.floor(Mth.lerp(fraction, from.z, to.z));
            if (level.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    private static Optional<Method> findFireMethod(PodFamily family) {
        var current = findProcedure(family.fireProcedure, 5);
        return current.isPresent() ? current : findProcedure(family.fireProcedure, 4);
    }

    /** Looks up the static execute method of a Mianbao procedure class by reflection. */
    private static Optional<Method> findProcedure(String simpleName, int parameters) {
        // Returns the first public method named execute with the given parameter count; a missing
        // class or linkage failure gives empty, which the callers cache.
        try {
            Class<?> owner = Class.forName("net.mcreator.myfirstmod.procedures." + simpleName);
            for (Method method : owner.getMethods()) {
                if (method.getName().equals("execute") && method.getParameterCount() == parameters) {
                    return Optional.of(method);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return Optional.empty();
    }

    @Nullable
    private static PodContext resolve(Level level, BindingRef ref) {
        // The binding must match this level. A live sub-level is searched first, and if it holds
        // no known pod at the position, the given level is searched at the same position; null
        // means neither holds a pod.
        if (level == null || ref == null || !ref.isSameTarget(level)) {
            return null;
        }
        Level targetLevel = level;
        if (ref.subLevelId() != null) {
            var subLevel = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
            if (subLevel != null && !subLevel.isRemoved()) {
                targetLevel = subLevel.getLevel();
            }
        }
        var state = targetLevel.getBlockState(ref.pos());
        var blockId = blockId(state);
        var family = PODS.get(blockId);
        if (family == null && targetLevel != level) {
            targetLevel = level;
            state = targetLevel.getBlockState(ref.pos());
            blockId = blockId(state);
            family = PODS.get(blockId);
        }
        return family == null ? null
                : new PodContext(targetLevel, ref.pos(), state, blockId, family);
    }

    /**
     * FACING wins over HORIZONTAL_FACING, then the positive direction of AXIS, so an X axis gives
     * EAST; a state with none of these faces NORTH.
     */
    private static Direction facing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.getValue(BlockStateProperties.FACING);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            return Direction.fromAxisAndDirection(state.getValue(BlockStateProperties.AXIS), Direction.AxisDirection.POSITIVE);
        }
        return Direction.NORTH;
    }

    /**
     * Block centre plus 2.6 blocks along the facing, in the pod's local coordinates: a pod at 10,
     * 64, 10 facing EAST gives 13.1, 64.5, 10.5.
     */
    private static Vec3 localMuzzle(PodContext context) {
        var facing = facing(context.state());
        return Vec3.atCenterOf(context.pos()).add(facing.getStepX() * 2.6D,
                facing.getStepY() * 2.6D, facing.getStepZ() * 2.6D);
    }

    private static ResourceLocation blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    /**
     * Every pod block and rocket entity id in the tables is built in this one namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
    }

    /**
     * Static members only, so no instances are created.
     */
    private MianbaoRocketPodCompat() {
    }
}
