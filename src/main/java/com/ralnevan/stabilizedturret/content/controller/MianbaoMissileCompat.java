/*
 * Connects fire control to launcher blocks and guided missile entities registered under MOD_ID.
 * Launchers are matched by block registry id and their ammo is read through MianbaoLauncherAmmo. A
 * shot calls a static four-argument execute method by reflection; the method is looked up once per
 * launcher id and cached, and the shot counts as fired only if the ammo count drops. Position and
 * velocity helpers use Sable to convert between sub-level local and world coordinates, except for
 * entities tracked by MathematicalMissileManager, whose values are used as they are.
 * Persistent-data markers stamped with the root level's game time let callers tell whether a
 * missile already moved this tick, and if not, move and broadcast it.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Holds only static helpers; the private constructor stops instantiation.
 */
public final class MianbaoMissileCompat {

    public static final String MOD_ID = "mianbaos_modernwarfare";

    /**
     * Exact block ids accepted as launchers; a block in the same namespace that is not listed is
     * rejected by isLauncher and resolveLauncher.
     */
    private static final Set<ResourceLocation> LAUNCHERS = Set.of(
        id("antitankemissilelauncher"),
        id("antitankemissilelauncherh_2"),
        id("antitankmissilelaunchererxing_right"),
        id("antitankmissilelaunchererxing_left"),
        id("antitankmissilelaunchersixing"),
        id("antitankmissilelaunchersanxing"),
        id("antitank_missile_launcher_type_1"),
        id("antitank_missile_launcher_type_2_left"),
        id("antitank_missile_launcher_type_2_right"),
        id("antitank_missile_launcher_type_3"),
        id("antitank_missile_launcher_type_4")
    );

    /**
     * Entity type ids treated as guided missiles by both isGuidedMissile overloads.
     */
    private static final Set<ResourceLocation> GUIDED_MISSILES = Set.of(
        id("antitankmissile_1tanshe"),
        id("antitankmissile_2tanshe"),
        id("antitankmissile_5tanshe"),
        id("antitankmissile_6tanshe"),
        id("antitankmissile_7tanshe")
    );

    /**
     * Caches the fire method per launcher id. Optional.empty is stored when the lookup fails, so a
     * failed lookup is neither retried nor logged again. The concurrent map lets computeIfAbsent
     * run from any thread.
     */
    private static final Map<ResourceLocation, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();
    private static final double VISUAL_ONLY_CLEARANCE = 8.0D;
    /**
     * Persistent-data key holding the root game time of the last tick in which the missile moved;
     * advanceIfNativeTickMissed compares it with the current time.
     */
    private static final String SERVER_TICK_MARKER = "CreateFireControlNativeTick";
    /**
     * Persistent-data key stamped by markCruiseTrailMissed and cleared by consumeCruiseTrailMissed
     * within the same game tick.
     */
    private static final String CRUISE_TRAIL_MISSED_MARKER = "CreateFireControlCruiseTrailMissed";

    private MianbaoMissileCompat() {
    }

    public static boolean isLauncher(BlockState state) {
        return LAUNCHERS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * Null ids, or two identical ids, are never a variant pair. Otherwise two ids match when
     * MianbaoLauncherIdMigration treats one as a rename of the other, or when they are the two
     * hard-coded ids, in either order.
     */
    public static boolean isSameAdjustableLauncherVariant(ResourceLocation first, ResourceLocation second) {
        if (first == null || second == null || first.equals(second)) {
            return false;
        }
        if (MianbaoLauncherIdMigration.isRenamedLauncher(first, second)) {
            return true;
        }
        return (first.equals(id("antitankemissilelauncher")) && second.equals(id("antitankemissilelauncherh_2")))
            || (first.equals(id("antitankemissilelauncherh_2")) && second.equals(id("antitankemissilelauncher")));
    }

    public static boolean isGuidedMissile(Entity entity) {
        return GUIDED_MISSILES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static boolean isGuidedMissileType(EntityType<?> type) {
        return GUIDED_MISSILES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /**
     * Returns 0 when the binding no longer resolves to a listed launcher, so callers see a stale
     * binding as empty.
     */
    public static int getAmmoCount(Level level, BindingRef ref) {
        LauncherContext context = resolveLauncher(level, ref);
        return context == null ? 0 : MianbaoLauncherAmmo.antiTank(context.blockEntity(), context.blockId().getPath());
    }

    public static boolean fireOne(Level level, BindingRef ref) {
        LauncherContext context = resolveLauncher(level, ref);
        if (context == null) {
            return false;
        }

        // This resolves the launcher a second time through getAmmoCount; the count is kept so the
        // result after firing can be compared with it.
        int ammoBefore = getAmmoCount(level, ref);
        if (ammoBefore <= 0) {
            return false;
        }

        // The first call for a launcher id does the reflective lookup; later calls reuse the
        // cached Optional, including an empty one.
        Optional<Method> fireMethod = FIRE_METHODS.computeIfAbsent(context.blockId(), MianbaoMissileCompat::findFireMethod);
        if (fireMethod.isEmpty()) {
            return false;
        }

        // The guard scope stays open only for the reflective call, and try-with-resources closes
        // it on every exit path, including exceptions. The procedure gets the launcher's own level
        // and block coordinates as doubles.
        try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
            fireMethod.get().invoke(null, context.level(), (double) context.pos().getX(), (double) context.pos().getY(), (double) context.pos().getZ());
            // A call that returns without using ammo counts as a failed shot: 4 rounds before and
            // 3 after gives true, while 4 and 4 gives false.
            return getAmmoCount(level, ref) < ammoBefore;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to fire bound Mianbao launcher {} at {}", context.blockId(), context.pos(), exception);
            return false;
        }
    }

    /**
     * Returns null unless the binding still matches this level and the block is a listed launcher.
     * The muzzle is the block centre pushed muzzleOffset blocks along the horizontal facing, which
     * is NORTH when the property is absent. For example, a block at (10,64,20) facing east with
     * offset 2.6 gives the local point (13.1,64.5,20.5) before projection.
     */
    @Nullable
    public static Vec3 getLauncherMuzzlePosition(Level level, BindingRef ref) {
        if (!ref.isSameTarget(level)) {
            return null;
        }

        BlockState state = level.getBlockState(ref.pos());
        if (!isLauncher(state)) {
            return null;
        }

        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : Direction.NORTH;
        double muzzleOffset = getMuzzleOffset(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        Vec3 localMuzzle = Vec3.atCenterOf(ref.pos()).add(
            facing.getStepX() * muzzleOffset,
            facing.getStepY() * muzzleOffset,
            facing.getStepZ() * muzzleOffset
        );
        return Sable.HELPER.projectOutOfSubLevel(level, localMuzzle);
    }

    /**
     * Projects both the block centre and a point one block ahead of it, then takes their
     * difference, so the result reflects the sub-level's orientation in the world. Returns null
     * when that difference is shorter than 1e-4, because normalizing a near-zero vector is
     * meaningless.
     */
    @Nullable
    public static Vec3 getLauncherDirection(Level level, BindingRef ref) {
        if (!ref.isSameTarget(level)) {
            return null;
        }

        BlockState state = level.getBlockState(ref.pos());
        if (!isLauncher(state)) {
            return null;
        }

        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : Direction.NORTH;
        Vec3 localOrigin = Vec3.atCenterOf(ref.pos());
        Vec3 localForward = localOrigin.add(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        Vec3 worldOrigin = Sable.HELPER.projectOutOfSubLevel(level, localOrigin);
        Vec3 worldForward = Sable.HELPER.projectOutOfSubLevel(level, localForward);
        Vec3 direction = worldForward.subtract(worldOrigin);
        return direction.lengthSqr() < 0.00000001d ? null : direction.normalize();
    }

    /**
     * Returns the smallest of three squared distances: projected muzzle to projected missile,
     * projected muzzle to raw missile, and local muzzle to raw missile. This lets a fresh missile
     * match its launcher whichever coordinate space its position is in. Infinity means no
     * launcher, so every distance threshold fails.
     */
    public static double getLauncherSpawnDistanceSqr(Level level, BindingRef ref, Entity missile) {
        Vec3 worldMuzzle = getLauncherMuzzlePosition(level, ref);
        if (worldMuzzle == null) {
            return Double.POSITIVE_INFINITY;
        }

        BlockState state = level.getBlockState(ref.pos());
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : Direction.NORTH;
        double muzzleOffset = getMuzzleOffset(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        Vec3 localMuzzle = Vec3.atCenterOf(ref.pos()).add(
            facing.getStepX() * muzzleOffset,
            facing.getStepY() * muzzleOffset,
            facing.getStepZ() * muzzleOffset
        );
        Vec3 rawMissile = missile.position();
        Vec3 projectedMissile = getWorldPosition(missile);
        return Math.min(worldMuzzle.distanceToSqr(projectedMissile),
            Math.min(worldMuzzle.distanceToSqr(rawMissile), localMuzzle.distanceToSqr(rawMissile)));
    }

    /**
     * Managed missiles already hold world coordinates; every other entity's position is projected
     * out of any containing sub-level.
     */
    public static Vec3 getWorldPosition(Entity entity) {
        if (MathematicalMissileManager.contains(entity)) {
            return entity.position();
        }
        return Sable.HELPER.projectOutOfSubLevel(entity.level(), entity.position());
    }

    /**
     * Projects a caller-supplied local position in the entity's level, or returns it unchanged for
     * a managed missile.
     */
    public static Vec3 getWorldPosition(Entity entity, Vec3 localPosition) {
        if (MathematicalMissileManager.contains(entity)) {
            return localPosition;
        }
        return Sable.HELPER.projectOutOfSubLevel(entity.level(), localPosition);
    }

    /**
     * The world point is inverse-transformed into the local space of the containing sub-level
     * before setPos. Returns false, leaving the entity where it was, for a null entity, non-finite
     * input, or a non-finite transformed result.
     */
    public static boolean setWorldPosition(Entity entity, Vec3 worldPosition) {
        if (entity == null || !isFinite(worldPosition)) {
            return false;
        }
        if (MathematicalMissileManager.contains(entity)) {
            entity.setPos(worldPosition.x, worldPosition.y, worldPosition.z);
            return true;
        }

        SubLevel subLevel = Sable.HELPER.getContaining(entity);
        if (subLevel == null) {
            entity.setPos(worldPosition.x, worldPosition.y, worldPosition.z);
            return true;
        }

        Vector3d localPosition = new Vector3d(worldPosition.x, worldPosition.y, worldPosition.z);
        subLevel.logicalPose().transformPositionInverse(localPosition);
        if (!Double.isFinite(localPosition.x)
            || !Double.isFinite(localPosition.y)
            || !Double.isFinite(localPosition.z)) {
            return false;
        }
        entity.setPos(localPosition.x, localPosition.y, localPosition.z);
        return true;
    }

    /**
     * Velocity is converted with the pose's transformNormal, as a direction rather than a point,
     * so the sub-level's position does not shift it.
     */
    public static Vec3 getWorldVelocity(Entity entity) {
        Vec3 velocity = entity.getDeltaMovement();
        if (MathematicalMissileManager.contains(entity)) {
            return velocity;
        }
        SubLevel subLevel = Sable.HELPER.getContaining(entity);
        return subLevel == null ? velocity : subLevel.logicalPose().transformNormal(velocity);
    }

    /**
     * Null entities and non-finite velocities are ignored silently. Otherwise the world velocity
     * goes through the inverse normal transform into sub-level local space.
     */
    public static void setWorldVelocity(Entity entity, Vec3 worldVelocity) {
        if (entity == null || !isFinite(worldVelocity)) {
            return;
        }
        if (MathematicalMissileManager.contains(entity)) {
            entity.setDeltaMovement(worldVelocity);
            return;
        }

        SubLevel subLevel = Sable.HELPER.getContaining(entity);
        entity.setDeltaMovement(subLevel == null ? worldVelocity : subLevel.logicalPose().transformNormalInverse(worldVelocity));
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * An impact is visual-only when it can harm nothing: weapon block damage is off, so terrain is
     * kept, and no living entity stands within VISUAL_ONLY_CLEARANCE blocks of it.
     */
    public static boolean visualOnlyImpact(ServerLevel level, Vec3 position) {
        // The settings check runs first, so the entity search is skipped whenever block damage is
        // on. The zero-size box grows by the clearance on every side: an impact at (0,70,0)
        // searches from (-8,62,-8) to (8,78,8).
        return !FireControlSettings.weaponBlockDamageEnabled()
                && level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(position, position).inflate(VISUAL_ONLY_CLEARANCE)).isEmpty();
    }

    /**
     * Tries three sources in order: the manager's root level for managed missiles, then the
     * containing sub-level's level if it is a server level, then the entity's own level if it is a
     * server level. Returns null otherwise.
     */
    @Nullable
    public static ServerLevel getRootServerLevel(Entity entity) {
        if (MathematicalMissileManager.contains(entity)) {
            return MathematicalMissileManager.root(entity);
        }

        SubLevel subLevel = Sable.HELPER.getContaining(entity);
        if (subLevel != null && subLevel.getLevel() instanceof ServerLevel root) {
            return root;
        }
        return entity.level() instanceof ServerLevel serverLevel ? serverLevel : null;
    }

    /**
     * Does nothing when no root server level is found, so a missile without one is never stamped.
     */
    public static void noteNativeMissileTick(Entity entity) {
        ServerLevel root = getRootServerLevel(entity);
        if (root != null) {
            entity.getPersistentData().putLong(SERVER_TICK_MARKER, root.getGameTime());
        }
    }

    public static void markCruiseTrailMissed(Entity entity) {
        ServerLevel root = getRootServerLevel(entity);
        if (root != null) {
            entity.getPersistentData().putLong(CRUISE_TRAIL_MISSED_MARKER, root.getGameTime());
        }
    }

    /**
     * Returns true only if the marker equals the current root game time, and removes it so a
     * second call in the same tick returns false. A marker from an earlier tick stays in place and
     * yields false.
     */
    public static boolean consumeCruiseTrailMissed(Entity entity) {
        ServerLevel root = getRootServerLevel(entity);
        if (root == null) {
            return false;
        }

        CompoundTag data = entity.getPersistentData();
        if (data.getLong(CRUISE_TRAIL_MISSED_MARKER) != root.getGameTime()) {
            return false;
        }

        data.remove(CRUISE_TRAIL_MISSED_MARKER);
        return true;
    }

    /**
     * Adds the delta movement directly through setPos, so no collision is checked. A non-finite
     * velocity is zeroed instead of applied. Both paths set hasImpulse and stamp the tick marker,
     * so the missile is not advanced twice in one tick.
     */
    public static void advanceWithoutRootChunkCollision(Entity entity) {
        Vec3 localMovement = entity.getDeltaMovement();
        if (!isFinite(localMovement)) {
            entity.setDeltaMovement(Vec3.ZERO);
            entity.hasImpulse = true;
            noteNativeMissileTick(entity);
            return;
        }

        entity.setPos(entity.getX() + localMovement.x, entity.getY() + localMovement.y, entity.getZ() + localMovement.z);
        if (MianbaoRocketPodCompat.isRocket(entity)) {
            MianbaoRocketPodCompat.applyPostMovePhysics(entity);
        }
        entity.hasImpulse = true;
        noteNativeMissileTick(entity);
    }

    /**
     * Public entry point that always broadcasts.
     */
    public static boolean advanceIfNativeTickMissed(Entity entity) {
        return advanceIfNativeTickMissed(entity, true);
    }

    /**
     * Managed missiles are advanced by the manager alone. For others, getLong returns 0 when the
     * marker is absent, so a never-stamped missile counts as missed on any later tick. Rockets get
     * their native flight step after the manual move. The broadcast is skipped only for
     * low-altitude cruise missiles carrying the CreateFireControlCruiseGuided flag.
     */
    static boolean advanceIfNativeTickMissed(Entity entity, boolean broadcast) {
        if (MathematicalMissileManager.contains(entity)) {
            return MathematicalMissileManager.advance(entity);
        }

        ServerLevel root = getRootServerLevel(entity);
        if (root == null) {
            return false;
        }

        boolean advanced = false;
        if (entity.getPersistentData().getLong(SERVER_TICK_MARKER) != root.getGameTime()) {
            advanceWithoutRootChunkCollision(entity);
            if (MianbaoRocketPodCompat.isRocket(entity)) {
                MianbaoRocketPodCompat.runNativeFlight(entity);
            }
            advanced = true;
        }
        if (broadcast && (MianbaoCruiseMissileCompat.missileType(entity) != MianbaoCruiseMissileCompat.Type.LOW_ALTITUDE_CRUISE
            || !entity.getPersistentData().getBoolean("CreateFireControlCruiseGuided"))) {
            MianbaoMissileRemoteSync.broadcast(entity);
        }
        return advanced;
    }

    /**
     * Checks every chunk column touched by the radius plus a one-block margin. For x=100 and
     * radius 8, floor(91)>>4=5 and floor(109)>>4=6, so chunks 5 and 6 are checked. getChunkNow
     * does not load chunks, so any chunk not already loaded makes the result false, as does a
     * missing root level.
     */
    public static boolean areRootChunksLoaded(Entity entity, Vec3 worldPosition, double radius) {
        ServerLevel root = getRootServerLevel(entity);
        if (root == null) {
            return false;
        }

        int minChunkX = Mth.floor(worldPosition.x - radius - 1.0d) >> 4;
        int maxChunkX = Mth.floor(worldPosition.x + radius + 1.0d) >> 4;
        int minChunkZ = Mth.floor(worldPosition.z - radius - 1.0d) >> 4;
        int maxChunkZ = Mth.floor(worldPosition.z + radius + 1.0d) >> 4;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (root.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    private static LauncherContext resolveLauncher(Level level, BindingRef ref) {
        BlockEntity blockEntity = ref.resolve(level);
        if (blockEntity == null || blockEntity.getLevel() == null) {
            return null;
        }

        Level targetLevel = blockEntity.getLevel();
        BlockState state = targetLevel.getBlockState(blockEntity.getBlockPos());
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return LAUNCHERS.contains(blockId)
            ? new LauncherContext(targetLevel, blockEntity.getBlockPos(), blockEntity, blockId)
            : null;
    }

    /**
     * Maps each launcher id to a procedure class name, and returns empty for unmapped ids. The
     * class is loaded without being initialized, and the first public static execute method with
     * four parameters is used. Lookup failures are logged and return empty, which the cache then
     * keeps.
     */
    private static Optional<Method> findFireMethod(ResourceLocation launcherId) {
        String className = switch (launcherId.getPath()) {
            case "antitankemissilelauncher", "antitankemissilelauncherh_2" -> "net.mcreator.myfirstmod.procedures.AntitankMissilelaunchergoProcedure";
            case "antitank_missile_launcher_type_1" -> "net.mcreator.myfirstmod.procedures.AntitankMissilelaunchergoProcedure";
            case "antitankmissilelaunchererxing_right", "antitankmissilelaunchererxing_left" -> "net.mcreator.myfirstmod.procedures.AntitankmissilelaunchererxingWORKProcedure";
            case "antitank_missile_launcher_type_2_right", "antitank_missile_launcher_type_2_left" -> "net.mcreator.myfirstmod.procedures.AntitankmissilelaunchererxingWORKProcedure";
            case "antitankmissilelaunchersanxing" -> "net.mcreator.myfirstmod.procedures.AntitankmissilelaunchersanxingworkProcedure";
            case "antitank_missile_launcher_type_3" -> "net.mcreator.myfirstmod.procedures.AntitankmissilelaunchersanxingworkProcedure";
            case "antitankmissilelaunchersixing", "antitank_missile_launcher_type_4" -> "net.mcreator.myfirstmod.procedures.Antitankmissilelauncher_sixing_fireProcedure";
            default -> null;
        };
        if (className == null) {
            return Optional.empty();
        }

        try {
            Class<?> procedureClass = Class.forName(className, false, MianbaoMissileCompat.class.getClassLoader());
            for (Method method : procedureClass.getMethods()) {
                if (method.getName().equals("execute")
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 4) {
                    return Optional.of(method);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to resolve Mianbao firing procedure for {}", launcherId, exception);
        }
        return Optional.empty();
    }

    /**
     * The three listed ids put the muzzle 3.6 blocks from the block centre; every other launcher
     * uses 2.6.
     */
    private static double getMuzzleOffset(ResourceLocation launcherId) {
        return launcherId.getPath().equals("antitankemissilelauncher")
            || launcherId.getPath().equals("antitankemissilelauncherh_2")
            || launcherId.getPath().equals("antitank_missile_launcher_type_1")
            ? 3.6d
            : 2.6d;
    }

    /**
     * Builds an id in the MOD_ID namespace; used for the id sets and the variant comparison.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Bundles the resolved level, position, block entity and id, so firing uses the block entity's
     * own level.
     */
    private record LauncherContext(Level level, BlockPos pos, BlockEntity blockEntity, ResourceLocation blockId) {
    }
}
