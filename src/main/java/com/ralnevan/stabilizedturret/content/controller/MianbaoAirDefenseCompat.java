/*
 * Recognises another mod's anti-air launcher blocks and missile entities by registry id, and
 * inspects and fires the launcher a BindingRef points at. Each launcher query first resolves the
 * binding to a LauncherContext: the live block entity, or else a rebuilt one. If that fails, the
 * query returns 0, false or null. Firing either hands an ordinary round to
 * OrdinaryAirDefenseLauncher, or calls a static execute procedure found by reflection and cached
 * per class name. It counts as a success only if the ammo count drops. Muzzle geometry uses the
 * block's horizontal facing and projects local points into world space through Sable.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Bound air-defense compatibility. Fires and inspects the launcher block entity
 * the binding resolves to.
 */
public final class MianbaoAirDefenseCompat {
    /**
     * Block ids accepted by isLauncher and isLauncherId; a match must be exact, and every id is
     * built by id() in one fixed namespace.
     */
    private static final Set<ResourceLocation> LAUNCHERS = Set.of(
            id("antiairmissilelauncherblock"),
            id("antiairmissilelauncherleft"),
            id("antiairmissilelauncherright"),
            id("antiairmissilelauncherthird_h_1"),
            id("antiairmissilelauncherthird_h_2"),
            id("antiairmissilelauncherthird_h_1sand"),
            id("antiairmissilelauncherthird_h_2sand"),
            id("antiair_missile_launcher_type_1"),
            id("antiair_missile_launcher_type_2_left"),
            id("antiair_missile_launcher_type_2_right"),
            id("antiair_missile_launcher_type_3_green"),
            id("antiair_missile_launcher_type_3_sand"));
    /**
     * Entity type ids accepted by isMissile and isMissileType; isHighSpeedMissile matches only the
     * first of them.
     */
    private static final Set<ResourceLocation> MISSILES = Set.of(
            id("antiairmissiletanshe"),
            id("portableantiairmissiletanshe"),
            id("portableantiairmissiletanshe_2"));
    /**
     * Maps a procedure class name to its execute method; computeIfAbsent also stores
     * Optional.empty, so a class that fails to load is looked up only once.
     */
    private static final Map<String, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();

    public static boolean isLauncher(BlockState state) {
        return isLauncherId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * A null id, for example an unregistered key, gives false instead of a failed lookup.
     */
    public static boolean isLauncherId(@Nullable ResourceLocation blockId) {
        return blockId != null && LAUNCHERS.contains(blockId);
    }

    /**
     * An invalid ref gives false, but a ref whose chunk is not loaded gives true without resolving
     * anything. Only in a loaded chunk must the launcher actually resolve.
     */
    public static boolean isBoundLauncherPresent(Level level, BindingRef ref) {
        if (!ref.isValidIn(level)) return false;
        if (!level.hasChunkAt(ref.pos())) return true;
        return resolve(level, ref) != null;
    }

    /**
     * There is no null check here, unlike isHighSpeedMissile, so the caller must pass a non-null
     * entity.
     */
    public static boolean isMissile(Entity entity) {
        return MISSILES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static boolean isHighSpeedMissile(Entity entity) {
        return entity != null && id("antiairmissiletanshe")
                .equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static boolean isMissileType(EntityType<?> type) {
        return MISSILES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /**
     * Strength is 6 for the first missile type, 5 and 4 for the two portable types, and 0 for any
     * other entity.
     */
    public static float nativeExplosionStrength(Entity missile) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(missile.getType());
        if (id("portableantiairmissiletanshe").equals(id)) return 5.0f;
        if (id("portableantiairmissiletanshe_2").equals(id)) return 4.0f;
        return id("antiairmissiletanshe").equals(id) ? 6.0f : 0f;
    }

    /**
     * Returns 400 ticks whichever missile is passed.
     */
    public static int getLifetimeTicks(Entity missile) {
        return 400;
    }

    public static AcceleratingMissileIntercept.SpeedProfile speedProfile(double launchSpeed) {
        // Launch speed is clamped to [0.1, 34.03]; the missile then accelerates
        // to 34.03 over 200 ticks.
        double v0 = Double.isFinite(launchSpeed) ? Math.min(34.03D, Math.max(0.1D, launchSpeed)) : 0.1D;
        // Non-finite input such as NaN falls to the 0.1 floor. For example, launchSpeed 50 gives
        // v0 34.03, so the profile starts at its ceiling, while 5 stays 5.
        return new AcceleratingMissileIntercept.SpeedProfile(v0, 34.03D, 200);
    }

    public static int guidanceDelayTicks() {
        // Ticks after launch before guidance starts steering.
        return 10;
    }

    /**
     * Math.toRadians(13.0) is about 0.2269 radians.
     */
    public static double maxTurnRadians() {
        // Fixed turn limit of 13 degrees.
        return Math.toRadians(13.0D);
    }

    /**
     * Speed-aware turn limit (see MissileSteeringLimits), based on the 34.03
     * speed ceiling and maxTurnRadians().
     */
    public static double maxTurnRadians(double speed) {
        // Uses the same 34.03 ceiling as speedProfile, so the turn limit and the speed profile
        // scale against one top speed.
        return MissileSteeringLimits.maxTurn(speed, 34.03D, maxTurnRadians(),
                Double.POSITIVE_INFINITY);
    }

    /**
     * Detection/intercept identification is shared across all Mianbao
     * missile and rocket families checked here.
     */
    public static boolean isAnyFireControlMissile(Entity entity) {
        // Evaluated left to right with short-circuiting, so the first family that matches ends the
        // check.
        return MianbaoMissileCompat.isGuidedMissile(entity)
                || isMissile(entity)
                || MianbaoAircraftCompat.isMissile(entity)
                || MianbaoCruiseMissileCompat.isMissile(entity)
                || MianbaoRocketPodCompat.isRocket(entity)
                || MianbaoBallisticMissileCompat.isMissile(entity);
    }

    public static int getAmmoCount(Level level, BindingRef ref) {
        LauncherContext context = resolve(level, ref);
        if (context == null) return 0;
        // The count is read from the resolved block entity, which may be the rebuilt launcher, not
        // the original.
        return MianbaoLauncherAmmo.airDefense(context.blockEntity());
    }

    /**
     * Whether the bound launcher holds an ordinary round.
     */
    public static boolean hasOrdinaryRound(Level level, BindingRef ref) {
        LauncherContext context = resolve(level, ref);
        return context != null && OrdinaryAirDefenseLauncher.hasRound(context.blockEntity());
    }

    /**
     * Ammo count exposed to the search radar. A launcher holding an ordinary
     * round reports zero.
     */
    public static int getRadarAmmoCount(Level level, BindingRef ref) {
        // Resolves the binding twice, once in each call. A launcher with an ordinary round loaded
        // and 3 air-defense rounds still reports 0.
        return hasOrdinaryRound(level, ref) ? 0 : getAmmoCount(level, ref);
    }

    public static boolean fireOne(Level level, BindingRef ref) {
        // No stabilizer controller is passed, so an ordinary round fires with a null computer.
        return fireOne(level, ref, null);
    }

    /** Ordinary rounds are fired with {@code computer}; other launchers run their fire procedure. */
    public static boolean fireOne(Level level, BindingRef ref, StabilizerControllerBlockEntity computer) {
        LauncherContext context = resolve(level, ref);
        // An unresolved launcher or a zero ammo count fails before any round or procedure is
        // touched.
        if (context == null || getAmmoCount(level, ref) <= 0) return false;
        // A loaded ordinary round takes precedence over the launcher's own procedure.
        if (OrdinaryAirDefenseLauncher.hasRound(context.blockEntity())) {
            return OrdinaryAirDefenseLauncher.fire(level, ref, context.blockEntity(), computer);
        }
        String procedure = fireProcedureClass(context.blockEntity(), context.blockId().getPath());
        Optional<Method> method = FIRE_METHODS.computeIfAbsent(procedure,
                MianbaoAirDefenseCompat::findFireMethod);
        if (method.isEmpty()) return false;
        // The count is sampled before the call because the procedure returns nothing. For example,
        // 3 before and 2 after is a success, while 3 after means the shot is reported as failed.
        int before = getAmmoCount(level, ref);
        // The guard scope stays open for the whole reflective call, and try-with-resources closes
        // it even when the call throws.
        try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
            // The method is static, so the receiver is null. It takes the context's level and
            // block position as doubles, which come from the resolved block entity rather than
            // from the ref.
            method.get().invoke(null, context.level(), (double) context.pos().getX(),
                    (double) context.pos().getY(), (double) context.pos().getZ());
            return getAmmoCount(level, ref) < before;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to fire bound air-defense launcher {} at {}",
                    context.blockId(), context.pos(), exception);
            return false;
        }
    }

    @Nullable
    public static Vec3 getLauncherMuzzlePosition(Level level, BindingRef ref) {
        LauncherContext context = resolve(level, ref);
        if (context == null) return null;
        Direction facing = facing(context.level().getBlockState(context.pos()));
        // The point is 2.6 blocks from the block centre along the facing. For pos (10,64,20)
        // facing east, that gives (13.1, 64.5, 20.5) before projection.
        Vec3 local = Vec3.atCenterOf(context.pos()).add(
                facing.getStepX() * 2.6D, facing.getStepY() * 2.6D, facing.getStepZ() * 2.6D);
        return Sable.HELPER.projectOutOfSubLevel(context.level(), local);
    }

    /** Muzzle direction derived from the block facing. */
    @Nullable
    public static Vec3 getLauncherDirection(Level level, BindingRef ref) {
        LauncherContext c = resolve(level, ref);
        if (c == null) return null;
        Direction f = facing(c.level().getBlockState(c.pos()));
        Vec3 lb = Vec3.atCenterOf(c.pos());
        // A second point one block ahead is projected as well, so the difference carries any
        // rotation of the sub-level. A difference shorter than 1e-4 gives null.
        Vec3 lf = lb.add(f.getStepX(), f.getStepY(), f.getStepZ());
        Vec3 wb = Sable.HELPER.projectOutOfSubLevel(c.level(), lb);
        Vec3 wf = Sable.HELPER.projectOutOfSubLevel(c.level(), lf);
        Vec3 d = wf.subtract(wb);
        return d.lengthSqr() < 1e-8 ? null : d.normalize();
    }

    /** Squared muzzle distance, using the closer of the missile's projected and raw positions. */
    public static double getLauncherSpawnDistanceSqr(Level level, BindingRef ref, Entity missile) {
        Vec3 muzzle = getLauncherMuzzlePosition(level, ref);
        // Infinity when no launcher resolves, so any distance threshold comparison fails.
        if (muzzle == null) return Double.POSITIVE_INFINITY;
        Vec3 worldMissile = MianbaoMissileCompat.getWorldPosition(missile);
        // The smaller of the two squared distances is used, so a missile counts as near if either
        // its world-projected or its raw position is close.
        return Math.min(muzzle.distanceToSqr(worldMissile), muzzle.distanceToSqr(missile.position()));
    }

    public static Vec3 getTargetVelocity(SubLevel subLevel, Vec3 currentCenter) {
        // Always returns zero, whatever the sub-level or centre.
        return Vec3.ZERO;
    }

    static String fireProcedureClass(BlockEntity launcher, String blockPath) {
        // Launchers with an inventory slot always use the go procedure, whatever their block path.
        if (MianbaoLauncherAmmo.hasInventorySlot(launcher)) {
            return "net.mcreator.myfirstmod.procedures.AntiairmissilelaunchergoProcedure";
        }
        return switch (blockPath) {
            case "antiairmissilelauncherleft", "antiairmissilelauncherright" ->
                    "net.mcreator.myfirstmod.procedures.Anti_air_missile_launcher_second_fireProcedure";
            default -> "net.mcreator.myfirstmod.procedures.AntiairmissilelaunchergoProcedure";
        };
    }

    private static Optional<Method> findFireMethod(String className) {
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                // The first public four-parameter method named execute is taken. If several
                // overloads match, whichever getMethods lists first wins.
                if (method.getName().equals("execute") && method.getParameterCount() == 4) {
                    return Optional.of(method);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Procedure class unavailable; treated as no fire method.
        }
        return Optional.empty();
    }

    @Nullable
    private static LauncherContext resolve(Level level, BindingRef ref) {
        if (level == null || ref == null) return null;
        // Live block entity first, falling back to a rebuilt launcher block entity.
        BlockEntity blockEntity = ref.resolve(level);
        if (blockEntity == null) blockEntity = ref.resolveRebuiltAirDefenseLauncher(level);
        // The block entity must belong to a level and currently hold a launcher state. A rebuilt
        // entity whose state is not a launcher is rejected.
        if (blockEntity == null || blockEntity.getLevel() == null || !isLauncher(blockEntity.getBlockState())) return null;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        // The context takes its level from the block entity rather than from the caller's level,
        // and later firing and projection use that level.
        return new LauncherContext(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity, id);
    }

    private static Direction facing(BlockState state) {
        // States without a horizontal facing default to NORTH, so the result always has a zero Y
        // step.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }

    static Vec3 localDirection(BlockState state) {
        Direction direction = facing(state);
        // A horizontal unit vector in the launcher's local frame, with no sub-level projection
        // applied.
        return new Vec3(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path);
    }

    /**
     * Bundles the level, position, block entity and block id that resolve produced, so callers
     * need not look them up again.
     */
    private record LauncherContext(Level level, BlockPos pos, BlockEntity blockEntity, ResourceLocation blockId) {}

    private MianbaoAirDefenseCompat() {}
}
