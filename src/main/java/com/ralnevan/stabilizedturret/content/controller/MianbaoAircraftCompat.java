/*
 * Maps blocks and entities in the mianbaos_modernwarfare namespace to WeaponType values, and
 * supplies per-type flight figures (lifetime, speed, turn and lateral-acceleration limits) to
 * steering and intercept code. Lookup tables are built when the class loads. They classify a bound
 * rack block by its registry id, checking bomb ids first through MianbaoBombCompat, and classify
 * spawned missile entities by entity type. Firing finds a launch procedure class by reflection,
 * caches that lookup per type and calls it at the rack's position; a shot counts as fired when the
 * rack no longer resolves to a weapon. Muzzle, launch direction and carrier velocity start in the
 * carrier sub-level's local frame and are carried into world space through Sable.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class MianbaoAircraftCompat {
    /**
     * LOADED and MISSILES use only ten of these constants; bomb constants come from
     * MianbaoBombCompat.weaponAt, and ROCKET_POD appears in no table in this class.
     */
    public enum WeaponType {
        FAR, MEDIUM, CLOSE,
        AIR_TO_GROUND_DIRECT, AIR_TO_GROUND_TOP_ATTACK,
        LASER_GUIDED, ROCKET_POD, OPTICAL_GUIDED, MICA_EM, AIM_120D,
        BOMB, MEDIUM_BOMB, CLUSTER_BOMB, EARTH_PENETRATOR_BOMB,
        FIRE_BOMB, RETARDED_BOMB, LASER_BOMB, JDAM_BOMB, NUCLEAR_BOMB,
        WHITE_PHOSPHORUS_BOMB, GAS_BOMB, GLIDE_BOMB, SMALL_BOMB, ANTI_RADIATION;

        /**
         * Locale.ROOT keeps the lower-casing independent of the default locale; AIM_120D gives
         * weapon.create_fire_control.aircraft.aim_120d.
         */
        public String translationKey() {
            return "weapon.create_fire_control.aircraft." + name().toLowerCase(Locale.ROOT);
        }

        public Component displayName() {
            return Component.translatable(translationKey());
        }
    }

    public static final String MOD_ID = "mianbaos_modernwarfare";
    private static final ResourceLocation EMPTY_RACK = id("rack");
    private static final ResourceLocation RADAR = id("jetradar");

    /**
     * Declaration order matters: RACKS is built from LOADED's keys and from EMPTY_RACK, so both
     * must be initialised above it or rackBlocks would read null.
     */
    private static final Map<ResourceLocation, WeaponType> LOADED = loadedBlocks();
    private static final Map<ResourceLocation, WeaponType> MISSILES = missileEntities();
    private static final Set<ResourceLocation> RACKS = rackBlocks();
    /**
     * Caches the reflective lookup per type, empty results included, so a missing procedure class
     * is searched for once; the ConcurrentHashMap lets concurrent callers of computeIfAbsent share
     * the map without outside locking.
     */
    private static final Map<WeaponType, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();

    private static Map<ResourceLocation, WeaponType> loadedBlocks() {
        Map<ResourceLocation, WeaponType> result = new HashMap<>();
        // The result is copied into an immutable map; a path registered under two types would keep
        // only the later type, because put overwrites.
        registerVariants(result, WeaponType.FAR, "far_missile_1rack", "far_missile_2rack");
        registerVariants(result, WeaponType.MEDIUM, "medium_missile_rack", "medium_ai_mmissile_2rack");
        registerVariants(result, WeaponType.CLOSE, "close_missile_1rack", "close_missile_2rack");
        registerVariants(result, WeaponType.AIR_TO_GROUND_DIRECT, "agm_missile_1rack", "agm_missile_3rack");
        registerVariants(result, WeaponType.AIR_TO_GROUND_TOP_ATTACK, "agm_missile_2rack", "agm_missile_4rack");
        registerVariants(result, WeaponType.LASER_GUIDED, "laser_guided_missile_rack");
        registerVariants(result, WeaponType.OPTICAL_GUIDED, "opticalguidedmissilerack");
        registerVariants(result, WeaponType.MICA_EM, "mica_em_rack");
        registerVariants(result, WeaponType.AIM_120D, "aim_120_rack");
        registerVariants(result, WeaponType.ANTI_RADIATION, "antiradiationmissilerack");
        return Map.copyOf(result);
    }

    private static Map<ResourceLocation, WeaponType> missileEntities() {
        Map<ResourceLocation, WeaponType> result = new HashMap<>();
        // Keyed by entity-type registry id for typeOf and weaponForEntityId; each air-to-ground
        // type lists three entity ids here but only two rack blocks.
        registerVariants(result, WeaponType.FAR, "farmissile_1tanshe", "farmissile_2tanshe");
        registerVariants(result, WeaponType.MEDIUM, "missile_2tanshe", "medium_aim_missile_2tanshe");
        registerVariants(result, WeaponType.CLOSE, "closemissile_1tanshe", "closemissile_2tanshe");
        registerVariants(result, WeaponType.AIR_TO_GROUND_DIRECT, "agm_1tanshe", "agm_3tanshe", "agmmissile_3");
        registerVariants(result, WeaponType.AIR_TO_GROUND_TOP_ATTACK, "agm_2tanshe", "agm_4tanshe", "agmmissile_4");
        registerVariants(result, WeaponType.LASER_GUIDED, "missiletanshe");
        registerVariants(result, WeaponType.OPTICAL_GUIDED, "opticalguidedmissiletanshe");
        registerVariants(result, WeaponType.MICA_EM, "mica_em_tanshe");
        registerVariants(result, WeaponType.AIM_120D, "aim_120_tanshe");
        registerVariants(result, WeaponType.ANTI_RADIATION, "antiradiationmissiletanshe");
        return Map.copyOf(result);
    }

    private static void registerVariants(Map<ResourceLocation, WeaponType> result,
                                         WeaponType type,
                                         String... paths) {
        // Each path becomes an id in the MOD_ID namespace, so "rack" yields
        // mianbaos_modernwarfare:rack.
        for (String path : paths) {
            result.put(id(path), type);
        }
    }

    private static Set<ResourceLocation> rackBlocks() {
        // Union of the loaded missile racks, the bomb rack ids from MianbaoBombCompat and the
        // empty rack, frozen with Set.copyOf.
        Set<ResourceLocation> result = new HashSet<>(LOADED.keySet());
        result.addAll(MianbaoBombCompat.rackIds());
        result.add(EMPTY_RACK);
        return Set.copyOf(result);
    }

    private MianbaoAircraftCompat() {
    }

    public static boolean isRack(BlockState state) {
        // Mixed racks are not in RACKS and are recognised separately by MianbaoAircraftRackCompat.
        return RACKS.contains(blockId(state)) || MianbaoAircraftRackCompat.isMixedRack(state);
    }

    public static boolean isRadar(BlockState state) {
        return RADAR.equals(blockId(state));
    }

    public static boolean isSameRackVariant(ResourceLocation a, ResourceLocation b) {
        // A mixed rack never counts as the same variant as anything, not even another mixed rack
        // with the same id.
        if (MianbaoAircraftRackCompat.isMixedRackId(a) || MianbaoAircraftRackCompat.isMixedRackId(b)) {
            return false;
        }
        // Apart from mixed racks, any two known rack ids match whatever their weapon, so
        // far_missile_1rack and the empty rack count as one variant; an unknown id on either side
        // gives false.
        return RACKS.contains(a) && RACKS.contains(b);
    }

    @Nullable
    public static WeaponType weaponAt(Level level, BindingRef ref) {
        // An unloaded position returns null without its block state being read, and the binding
        // must also pass isSameTarget for this level.
        if (level == null || ref == null || !level.hasChunkAt(ref.pos()) || !ref.isSameTarget(level)) {
            return null;
        }
        ResourceLocation id = blockId(level.getBlockState(ref.pos()));
        // Bomb ids are tried first; the missile rack table decides only when MianbaoBombCompat has
        // no type for the id, and an unlisted block gives null.
        WeaponType bomb = MianbaoBombCompat.weaponAt(id);
        return bomb != null ? bomb : LOADED.get(id);
    }

    public static int ammoCount(Level level, BindingRef ref, WeaponType type) {
        if (weaponAt(level, ref) != type) {
            return 0;
        }
        // A bomb rack reports its stored count from MianbaoBombCompat.ammoAt, while a matching
        // missile rack always reports exactly one round.
        return MianbaoBombCompat.isBomb(type)
                ? MianbaoBombCompat.ammoAt(blockId(level.getBlockState(ref.pos())))
                : 1;
    }

    public static boolean isMissile(Entity entity) {
        return typeOf(entity) != null;
    }

    public static boolean isAirToGroundMissile(Entity entity) {
        // The guard is needed because typeOf reads entity.getType() directly.
        if (entity == null) {
            return false;
        }
        WeaponType type = typeOf(entity);
        // Laser, optical and anti-radiation missiles count as air-to-ground here, although
        // isAirToGround accepts only the two AGM types; an unmapped entity gives a null type and
        // false.
        return isAirToGround(type) || isLaserGuided(type)
                || isOpticalGuided(type) || isAntiRadiation(type);
    }

    public static boolean isAirToAir(WeaponType type) {
        return type == WeaponType.FAR
                || type == WeaponType.MEDIUM
                || type == WeaponType.CLOSE
                || type == WeaponType.MICA_EM
                || type == WeaponType.AIM_120D;
    }

    public static boolean isInfrared(WeaponType type) {
        return type == WeaponType.CLOSE;
    }

    public static boolean isRadarGuided(WeaponType type) {
        // CLOSE is the only infrared type, so this is true for FAR, MEDIUM, MICA_EM and AIM_120D.
        return isAirToAir(type) && !isInfrared(type);
    }

    public static boolean isAirToGround(WeaponType type) {
        return type == WeaponType.AIR_TO_GROUND_DIRECT
                || type == WeaponType.AIR_TO_GROUND_TOP_ATTACK;
    }

    public static boolean isLaserGuided(WeaponType type) {
        return type == WeaponType.LASER_GUIDED;
    }

    public static boolean isAntiRadiation(WeaponType type) {
        return type == WeaponType.ANTI_RADIATION;
    }

    public static boolean isOpticalGuided(WeaponType type) {
        return type == WeaponType.OPTICAL_GUIDED;
    }

    @Nullable
    public static WeaponType typeOf(Entity entity) {
        // Only entities whose registry key is in MISSILES get a type; any other entity yields
        // null.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return MISSILES.get(id);
    }

    @Nullable
    public static WeaponType weaponForEntityId(ResourceLocation id) {
        return MISSILES.get(id);
    }

    /**
     * The motor of an air-to-air missile burns for the first half of its lifetime, as the close
     * missile's 100 of 200 ticks.
     */
    public static int airToAirBurnTicks(WeaponType type) {
        // Integer division, so FAR gives 400 / 2 = 200 ticks; the result is computed the same way
        // for any type passed in.
        return lifetimeTicks(type) / 2;
    }

    public static int lifetimeTicks(WeaponType type) {
        // The switch expression names every constant and has no default, so adding a WeaponType
        // constant without a case here stops compilation.
        return switch (type) {
            case FAR -> 400;
            case MEDIUM -> 300;
            case CLOSE -> 200;
            case AIR_TO_GROUND_DIRECT -> 300;
            case AIR_TO_GROUND_TOP_ATTACK -> 300;
            case LASER_GUIDED -> 300;
            case OPTICAL_GUIDED -> 400;
            case MICA_EM -> 300;
            case AIM_120D -> 300;
            case ANTI_RADIATION -> 400;
            case ROCKET_POD -> 300;
            case BOMB,
                 MEDIUM_BOMB,
                 CLUSTER_BOMB,
                 EARTH_PENETRATOR_BOMB,
                 FIRE_BOMB,
                 RETARDED_BOMB,
                 LASER_BOMB,
                 JDAM_BOMB,
                 NUCLEAR_BOMB,
                 WHITE_PHOSPHORUS_BOMB,
                 GAS_BOMB,
                 GLIDE_BOMB,
                 SMALL_BOMB -> 1200;
        };
    }

    public static int maneuverDelayTicks(WeaponType type) {
        // Air-to-air and top-attack missiles wait 9 ticks before maneuvering and direct
        // air-to-ground waits 10; every other type, bombs included, gets 0.
        if (isAirToAir(type) || type == WeaponType.AIR_TO_GROUND_TOP_ATTACK) {
            return 9;
        }
        return type == WeaponType.AIR_TO_GROUND_DIRECT ? 10 : 0;
    }

    public static double maximumSpeedBlocksPerTick(WeaponType type) {
        // Anti-radiation and optical-guided speeds are set outright. Otherwise rocket pods get
        // 10.0, air-to-air types 34.03, and everything else (laser-guided, AGM and bombs) 17.015
        // blocks per tick.
        if (type == WeaponType.ANTI_RADIATION) {
            return 51.045;
        }
        if (type == WeaponType.OPTICAL_GUIDED) {
            return 8.5075;
        }
        return type == WeaponType.ROCKET_POD
                ? 10.0
                : isAirToAir(type) ? 34.03 : 17.015;
    }

    public static int accelerationTicks(WeaponType type) {
        // Every type gets the same ramp length; the parameter is not read.
        return 100;
    }

    public static AcceleratingMissileIntercept.SpeedProfile speedProfile(WeaponType type,
                                                                         double launchSpeed) {
        // A NaN, infinite or negative launch speed becomes 0.0, so the profile always starts from
        // a finite, non-negative speed.
        double initialSpeed = Double.isFinite(launchSpeed)
                ? Math.max(0.0, launchSpeed)
                : 0.0;
        return new AcceleratingMissileIntercept.SpeedProfile(
                initialSpeed,
                maximumSpeedBlocksPerTick(type),
                accelerationTicks(type));
    }

    public static double maxTurnRadians(WeaponType type) {
        double baseDegrees = switch (type) {
            case FAR -> 10.0;
            case MEDIUM -> 14.0;
            case CLOSE -> 22.0;
            case AIR_TO_GROUND_DIRECT -> 8.0;
            case AIR_TO_GROUND_TOP_ATTACK -> 7.0;
            case LASER_GUIDED -> 8.0;
            case OPTICAL_GUIDED -> 18.0;
            case MICA_EM -> 14.0;
            case AIM_120D -> 14.0;
            case ANTI_RADIATION -> 8.0;
            case ROCKET_POD,
                 BOMB,
                 MEDIUM_BOMB,
                 CLUSTER_BOMB,
                 EARTH_PENETRATOR_BOMB,
                 FIRE_BOMB,
                 RETARDED_BOMB,
                 LASER_BOMB,
                 JDAM_BOMB,
                 NUCLEAR_BOMB,
                 WHITE_PHOSPHORUS_BOMB,
                 GAS_BOMB,
                 GLIDE_BOMB,
                 SMALL_BOMB -> 0.0;
        };
        // A smaller scale gives a larger limit: MICA_EM gives 14 / 0.25 = 56 degrees and CLOSE
        // gives 22 / 0.5 = 44 degrees. Types with scale 1.0 keep their base value, and bombs stay
        // at 0.
        return Math.toRadians(baseDegrees / turnRadiusScale(type));
    }

    static double turnRadiusScale(WeaponType type) {
        // Both maxTurnRadians and maxLateralAcceleration divide by this value, so changing a scale
        // here changes both limits together.
        if (type == WeaponType.MICA_EM || type == WeaponType.AIM_120D) {
            return 0.25;
        }
        return type == WeaponType.MEDIUM || type == WeaponType.CLOSE ? 0.5 : 1.0;
    }

    public static double maxLateralAcceleration(WeaponType type) {
        double maximumG = switch (type) {
            case FAR -> 400.0;
            case MEDIUM -> 450.0;
            case CLOSE -> 500.0;
            case AIR_TO_GROUND_DIRECT -> 45.0;
            case AIR_TO_GROUND_TOP_ATTACK -> 40.0;
            case LASER_GUIDED -> 45.0;
            case OPTICAL_GUIDED -> 0.0;
            case MICA_EM -> 450.0;
            case AIM_120D -> 450.0;
            case ANTI_RADIATION -> 45.0;
            case ROCKET_POD,
                 BOMB,
                 MEDIUM_BOMB,
                 CLUSTER_BOMB,
                 EARTH_PENETRATOR_BOMB,
                 FIRE_BOMB,
                 RETARDED_BOMB,
                 LASER_BOMB,
                 JDAM_BOMB,
                 NUCLEAR_BOMB,
                 WHITE_PHOSPHORUS_BOMB,
                 GAS_BOMB,
                 GLIDE_BOMB,
                 SMALL_BOMB -> 0.0;
        };
        // Worked example: CLOSE gives 500 / 0.5 * 0.024516625 = 24.516625 and FAR gives 400 *
        // 0.024516625 = 9.80665, while OPTICAL_GUIDED and every bomb type give 0.
        return maximumG / turnRadiusScale(type) * 0.024516625;
    }

    public static double interceptMaxTurnRadians(WeaponType type, double speed) {
        // Hands the current speed and this type's top speed, angular limit and lateral limit to
        // MissileSteeringLimits.maxTurn, which combines them.
        return MissileSteeringLimits.maxTurn(
                speed,
                maximumSpeedBlocksPerTick(type),
                maxTurnRadians(type),
                maxLateralAcceleration(type));
    }

    public static boolean fireOne(Level level, BindingRef ref, WeaponType expected) {
        // Bomb types go to MianbaoBombCompat before any check here; rocket pods have no fire path
        // in this class and always return false.
        if (MianbaoBombCompat.isBomb(expected)) {
            return MianbaoBombCompat.fireOne(level, ref, expected);
        }
        if (expected == WeaponType.ROCKET_POD) {
            return false;
        }
        // Re-reads the block so that a rack which has changed since it was bound is not fired.
        if (weaponAt(level, ref) != expected) {
            return false;
        }
        BlockEntity be = ref.resolve(level);
        if (be == null || be.getLevel() == null) {
            return false;
        }
        // computeIfAbsent stores the Optional even when it is empty, so a type with no procedure
        // class fails here on later calls without a new class search.
        Optional<Method> method = FIRE_METHODS.computeIfAbsent(expected, MianbaoAircraftCompat::findFireMethod);
        if (method.isEmpty()) {
            return false;
        }
        // The guard from FireControlMissileCommandGuard.enter() is held only around the procedure
        // call, and try-with-resources closes it even when the call throws.
        try (var ignored = FireControlMissileCommandGuard.enter()) {
            // The target method is static, so the receiver is null; after the level, the position
            // is passed as three doubles, matching the four-parameter execute chosen in
            // findFireMethod.
            method.get().invoke(null, be.getLevel(), (double) ref.pos().getX(),
                    (double) ref.pos().getY(), (double) ref.pos().getZ());
            // Success is read from the world, not from the call: the shot counts only when the
            // block no longer resolves to any weapon type.
            return weaponAt(level, ref) == null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            StabilizedTurret.LOGGER.error("Unable to fire aircraft rack {} at {}", expected, ref.pos(), ex);
            return false;
        }
    }

    @Nullable
    public static Vec3 muzzle(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        BlockEntity blockEntity = ref.resolve(level);
        if (blockEntity == null || blockEntity.getLevel() == null) {
            return null;
        }
        Level targetLevel = blockEntity.getLevel();
        BlockState state = blockEntity.getBlockState();
        // The muzzle is built in the block's own coordinates, then projectOutOfSubLevel carries it
        // into world space, so a rack on a moving carrier yields its current world position.
        return Sable.HELPER.projectOutOfSubLevel(targetLevel, localMuzzle(ref, state));
    }

    public static Vec3 carrierVelocityAtMuzzle(Level level, BindingRef ref) {
        // A null level, a null binding or an unresolved block entity all give zero velocity rather
        // than null.
        BlockEntity blockEntity = level == null || ref == null ? null : ref.resolve(level);
        if (blockEntity == null) {
            return Vec3.ZERO;
        }
        return carrierVelocityAtPoint(level, ref, localMuzzle(ref, blockEntity.getBlockState()));
    }

    public static Vec3 carrierVelocityAtPoint(Level level, BindingRef ref, Vec3 muzzle) {
        // A binding without a sub-level id is treated as stationary, as is a carrier that is
        // missing or removed.
        if (level == null || ref == null || ref.subLevelId() == null) {
            return Vec3.ZERO;
        }
        SubLevel carrier = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        if (carrier == null || carrier.isRemoved()) {
            return Vec3.ZERO;
        }
        Vector3d localPoint = new Vector3d(muzzle.x, muzzle.y, muzzle.z);
        try {
            // Velocity is sampled at the local muzzle point, so it depends on where the muzzle
            // sits on the carrier; dividing by 20, the ticks in a second, gives blocks per tick.
            Vector3d physicalVelocity = Sable.HELPER.getVelocity(
                            carrier.getLevel(), carrier, localPoint, new Vector3d())
                    .div(20.0);
            // A non-finite result, or an exception from the helper, falls through to the
            // pose-difference estimate below.
            if (physicalVelocity.isFinite()) {
                return new Vec3(physicalVelocity.x, physicalVelocity.y, physicalVelocity.z);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the difference between the current and previous pose.
        }
        try {
            // Each transform gets its own copy of the point, so the two results are separate
            // vectors; their difference is the point's displacement from the last pose to the
            // current one.
            Vector3d currentWorld = carrier.logicalPose().transformPosition(new Vector3d(localPoint));
            Vector3d previousWorld = carrier.lastPose().transformPosition(new Vector3d(localPoint));
            Vector3d velocity = currentWorld.sub(previousWorld);
            return velocity.isFinite()
                    ? new Vec3(velocity.x, velocity.y, velocity.z)
                    : Vec3.ZERO;
        } catch (RuntimeException | LinkageError ignored) {
            return Vec3.ZERO;
        }
    }

    @Nullable
    public static Vec3 launchDirection(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        BlockEntity blockEntity = ref.resolve(level);
        if (blockEntity == null || blockEntity.getLevel() == null) {
            return null;
        }
        Level targetLevel = blockEntity.getLevel();
        BlockState state = blockEntity.getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        // Projects both the block centre and the point one block further along the facing, so the
        // world-space difference carries any rotation of the carrier.
        Vec3 localOrigin = Vec3.atCenterOf(ref.pos());
        Vec3 localForward = localOrigin.add(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(targetLevel, localOrigin);
        Vec3 worldForward = Sable.HELPER.projectOutOfSubLevel(targetLevel, localForward);
        Vec3 direction = worldForward.subtract(worldOrigin);
        // A squared length under 1.0E-8 (length under 1.0E-4) is treated as no direction and gives
        // null instead of normalising a near-zero vector.
        return direction.lengthSqr() < 1.0E-8 ? null : direction.normalize();
    }

    public static double spawnDistanceSqr(Level level, BindingRef ref, Entity missile) {
        // When the muzzle is unavailable the distance is positive infinity, which exceeds any
        // finite threshold.
        Vec3 muzzle = muzzle(level, ref);
        if (muzzle == null) {
            return Double.POSITIVE_INFINITY;
        }
        // The nearer of two readings decides: the position from
        // MianbaoMissileCompat.getWorldPosition or the entity's plain position.
        return Math.min(
                muzzle.distanceToSqr(MianbaoMissileCompat.getWorldPosition(missile)),
                muzzle.distanceToSqr(missile.position()));
    }

    private static Vec3 localMuzzle(BindingRef ref, BlockState state) {
        // Same facing choice as launchDirection: FACING first, then HORIZONTAL_FACING, then NORTH
        // for blocks with neither.
        Direction facing = state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
        // The muzzle sits 2.6 blocks out from the block centre along the facing and one block
        // below the block's origin height; a rack at (10, 64, 20) facing east gives (13.1, 63.0,
        // 20.5).
        return new Vec3(ref.pos().getX() + 0.5 + facing.getStepX() * 2.6,
                ref.pos().getY() - 1.0 + facing.getStepY() * 2.6,
                ref.pos().getZ() + 0.5 + facing.getStepZ() * 2.6);
    }

    private static Optional<Method> findFireMethod(WeaponType type) {
        // MEDIUM, MICA_EM and AIM_120D share one procedure class, as do both air-to-ground types;
        // rocket pods and every bomb type get an empty name and so no method.
        String name = switch (type) {
            case FAR -> "FarMissile1rackgoProcedure";
            case MEDIUM -> "Missile2rackgoProcedure";
            case CLOSE -> "CloseMissile1rackgoProcedure";
            case AIR_TO_GROUND_DIRECT, AIR_TO_GROUND_TOP_ATTACK -> "AgmMissilerackgoProcedure";
            case LASER_GUIDED -> "MissilerackgoProcedure";
            case OPTICAL_GUIDED -> "OpticalguidedmissilerackgoProcedure";
            case ANTI_RADIATION -> "AntiradiationmissilerackgoProcedure";
            case MICA_EM -> "Missile2rackgoProcedure";
            case AIM_120D -> "Missile2rackgoProcedure";
            case ROCKET_POD -> "";
            default -> "";
        };
        if (name.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Loading the class by name avoids a compile-time dependency on it; a missing class or
            // a linkage problem is swallowed and gives an empty result.
            Class<?> owner = Class.forName("net.mcreator.myfirstmod.procedures." + name);
            // getMethods lists only public methods, and the first one named execute with four
            // parameters is taken; parameter types are not checked.
            for (Method method : owner.getMethods()) {
                if (method.getName().equals("execute") && method.getParameterCount() == 4) {
                    return Optional.of(method);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        return Optional.empty();
    }

    private static ResourceLocation blockId(BlockState state) {
        // The block's registry key, used to look up LOADED, RACKS and the bomb tables.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
