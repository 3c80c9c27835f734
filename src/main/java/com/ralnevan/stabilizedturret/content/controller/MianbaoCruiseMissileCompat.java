/*
 * Connects a fire-control system to missiles, launcher blocks and silos from the
 * mianbaos_modernwarfare mod, matching them by registry id and calling that mod's procedures
 * through reflection. A bound launcher is resolved into a LauncherContext, and fire checks what it
 * holds. spawnAndConsume then creates the missile entity, writes its target into persistent data
 * and adds it to the world. It hands the missile to CruiseMissileGuidance, plays a launch sound
 * and removes the missile block or clears the silo's ammo. Reflected methods and fields are looked
 * up lazily and cached in static maps and volatile fields shared by all callers. Detonation sets a
 * persistent tag first so that its effects run once per missile.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.display.CruiseMissileGuidance;

import dev.ryanhcode.sable.Sable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoCruiseMissileCompat {
    /**
     * Registry ids of the silo head and tail blocks; a valid silo is one head plus two tails,
     * checked by isValidSilo.
     */
    private static final ResourceLocation SILO_HEAD = id("groundmissilelauncherhead");
    private static final ResourceLocation SILO_TAIL = id("groundmissilelaunchertail");
    /**
     * Persistent-data key on a silo block entity that holds a Type key for a missile loaded by
     * loadUnsupportedSiloMissile; loadedSiloType and fireSilo read it, and launching removes it.
     */
    private static final String CUSTOM_SILO_TYPE = "CreateFireControlCruiseMissileType";
    /**
     * Persistent-data flag on a missile entity, set before any detonation effect so a second
     * detonate call on the same entity does nothing.
     */
    private static final String DETONATED_TAG = "CreateFireControlCruiseDetonated";
    /**
     * Silo persistent-data key that loadedSiloType reads only to tell which type the fourth native
     * counter holds; clearSiloAmmo removes it.
     */
    private static final String NATIVE_SLOT_FOUR_TYPE = "MianbaoSlotFourMissileType";
    /**
     * Per-missile flag that limits playMathematicalIgnition to one sound per missile.
     */
    private static final String IGNITION_SOUND_PLAYED = "CreateFireControlCruiseIgnitionSoundPlayed";
    /**
     * Caches the block firing procedure per type; a failed lookup is stored as Optional.empty, so
     * the class is not searched again on later shots.
     */
    private static final Map<Type, Optional<Method>> BLOCK_FIRE_METHODS = new ConcurrentHashMap<>();
    /**
     * Caches the flight (trail) procedure per type, with the same empty-result caching as
     * BLOCK_FIRE_METHODS.
     */
    private static final Map<Type, Optional<Method>> NATIVE_TRAIL_METHODS = new ConcurrentHashMap<>();
    /**
     * Null means the silo launcher procedure has not been looked up yet; Optional.empty means it
     * was looked up and not found.
     */
    private static volatile Optional<Method> siloFireMethod;
    /**
     * Kept apart from nativeFlightOriginFields because a null field set is a valid, final lookup
     * result, and this flag stops it from being looked up again.
     */
    private static volatile boolean nativeFlightOriginResolved;
    @Nullable
    private static volatile NativeFlightOriginFields nativeFlightOriginFields;
    /**
     * Ensures a failure to write the flight-origin fields is logged only the first time.
     */
    private static volatile boolean nativeFlightOriginFailureLogged;
    @Nullable
    private static volatile Optional<Method> nativeNuclearEffectsMethod;
    private static volatile boolean nativeNuclearEffectsFailureLogged;
    @Nullable
    private static volatile Optional<Method> nativeNuclearTerrainMethod;
    @Nullable
    private static volatile Optional<Method> nativeNuclearTerrainActiveMethod;
    /**
     * One flag shared by all three terrain-related methods, so only the first failure among them
     * is logged.
     */
    private static volatile boolean nativeNuclearTerrainFailureLogged;

    /**
     * Each constant links a fire-control key to the block, item and entity ids, the block launch
     * procedure class name and a nuclear flag. The key is the value stored under CUSTOM_SILO_TYPE
     * and appended to translation keys.
     */
    public enum Type {
        CRUISE("cruise", "巡航导弹", "cruisemissileblock", "cruisemissileitem", "cruisemissiletanshe", "CruisemissilegoProcedure", false),
        LOW_ALTITUDE_CRUISE("low_altitude_cruise", "巡航导弹(低空弹道)", "cruisemissilelowblock", "cruisemissilelowitem", "cruisemissilelowtanshe", "CruisemissilelowgoProcedure", false),
        NUCLEAR_CRUISE("nuclear_cruise", "巡航核导弹", "nuclearcruisemissile", "nuclearcruisemissileitem", "nuclearcruisemissiletanshe", "Nuclear_cruise_missile_goProcedure", true),
        GROUND_NUCLEAR("ground_nuclear", "陆基巡航核导弹", "groundnuclearcruisemissile", "groundnuclearcruisemissileitem", "groundnuclearcruisemissiletanshe", "Ground_nuclear_cruise_missile_goProcedure", true),
        GROUND_HIGH_EXPLOSIVE("ground_1", "陆基高爆导弹", "groundmissile_1", "groundmissile_1item", "groundmissiletanshe", "Groundmissile1goProcedure", false),
        GROUND_CLUSTER("ground_2", "陆基集束导弹", "groundmissile_2", "groundmissile_2item", "groundmissile_2tanshe", "Groundmissile2goProcedure", false),
        GROUND_CRUISE("ground_3", "陆基巡航导弹", "groundmissile_3", "groundmissile_3item", "groundmissile_3tanshe", "Groundmissile3goProcedure", false),
        GROUND_LOW_ALTITUDE("ground_4", "陆基低空巡航导弹", "groundmissile_4", "groundmissile_4item", "groundmissile_4tanshe", "Groundmissile4goProcedure", false);

        private final String key;
        private final String chineseName;
        private final ResourceLocation blockId;
        private final ResourceLocation itemId;
        private final ResourceLocation entityId;
        private final String procedureClass;
        private final boolean nuclear;

        /**
         * Paths go through id, which lowercases them and puts them in the mianbaos_modernwarfare
         * namespace.
         */
        Type(String key, String chineseName, String blockPath, String itemPath, String entityPath, String procedureClass, boolean nuclear) {
            this.key = key;
            this.chineseName = chineseName;
            this.blockId = id(blockPath);
            this.itemId = id(itemPath);
            this.entityId = id(entityPath);
            this.procedureClass = procedureClass;
            this.nuclear = nuclear;
        }

        public String key() {
            return key;
        }

        public String displayName() {
            return chineseName;
        }

        public boolean nuclear() {
            return nuclear;
        }

        public boolean cluster() {
            return this == GROUND_CLUSTER;
        }

        public boolean lowAltitude() {
            return this == LOW_ALTITUDE_CRUISE || this == GROUND_LOW_ALTITUDE;
        }

        /**
         * These three types keep their target under target_x/y/z and their engine age under
         * "fadongji"; every other type uses x_target/y_target/z_target and "fadongji1".
         */
        public boolean usesCruiseFlightData() {
            return this == CRUISE || this == LOW_ALTITUDE_CRUISE || this == NUCLEAR_CRUISE;
        }

        /**
         * Selects the explosion procedure in detonate and the 20.0 strength in visualStrength; the
         * other non-nuclear types use the ground-missile path.
         */
        public boolean usesConventionalCruiseWarhead() {
            return this == CRUISE || this == LOW_ALTITUDE_CRUISE;
        }

        /**
         * The switch lists every constant and has no default, so adding a constant is a compile
         * error until it is classified here.
         */
        public boolean isGroundLaunchType() {
            return switch (this) {
                case GROUND_NUCLEAR,
                        GROUND_HIGH_EXPLOSIVE,
                        GROUND_CLUSTER,
                        GROUND_CRUISE,
                        GROUND_LOW_ALTITUDE -> true;
                case CRUISE,
                        LOW_ALTITUDE_CRUISE,
                        NUCLEAR_CRUISE -> false;
            };
        }

        /**
         * Linear scan over the constants; returns null for any string that matches no key, which
         * is how loadedSiloType tells that no custom type is stored.
         */
        @Nullable
        public static Type byKey(String key) {
            for (Type type : values()) if (type.key.equals(key)) return type;
            return null;
        }
    }

    private MianbaoCruiseMissileCompat() {
    }

    /**
     * Accepts a missile block or a silo head; the silo's tail blocks are not checked here, only in
     * isValidSilo.
     */
    public static boolean isBindingTarget(BlockState state) {
        return blockType(state) != null || isSiloHead(state);
    }

    public static boolean isSiloHead(BlockState state) {
        return SILO_HEAD.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * A silo is valid when the two blocks behind the head, against its facing, are tails with the
     * same facing. For a head facing EAST at (10,64,0), the tails must be at (9,64,0) and
     * (8,64,0), both facing EAST. Otherwise it falls back to two tails directly below the head.
     */
    public static boolean isValidSilo(Level level, BlockPos head) {
        if (level == null) return false;
        BlockState headState = level.getBlockState(head);
        if (!isSiloHead(headState)) return false;
        // A head without a facing property is treated as pointing UP.
        Direction facing = facing(headState, Direction.UP);
        boolean directional = true;
        for (int distance = 1; distance <= 2; distance++) {
            BlockState tail = level.getBlockState(head.relative(facing.getOpposite(), distance));
            // Stops at the first tail that is missing or faces another way, so the legacy vertical
            // check decides.
            if (!SILO_TAIL.equals(BuiltInRegistries.BLOCK.getKey(tail.getBlock())) || facing(tail, facing) != facing) { directional = false; break; }
        }
        return directional || hasLegacyVerticalSilo(level, head);
    }

    @Nullable
    public static Type blockType(BlockState state) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        for (Type type : Type.values()) if (type.blockId.equals(blockId)) return type;
        return null;
    }

    /**
     * Null-safe; returns the Type whose launched-entity id matches, or null for every other
     * entity.
     */
    @Nullable
    public static Type missileType(Entity entity) {
        if (entity == null) return null;
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        for (Type type : Type.values()) if (type.entityId.equals(entityId)) return type;
        return null;
    }

    public static boolean isMissile(Entity entity) {
        return missileType(entity) != null;
    }

    /**
     * Broader than isMissile. Any entity in the mianbaos_modernwarfare namespace whose lowercased
     * path ends in "tanshe" and either contains "cruise" or starts with "groundmissile" counts,
     * even one that is not listed in Type.
     */
    public static boolean isRadarMissile(Entity entity) {
        if (isMissile(entity)) return true;
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null || !"mianbaos_modernwarfare".equals(id.getNamespace())) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("tanshe") && (path.contains("cruise") || path.startsWith("groundmissile"));
    }

    public static boolean wasDetonated(Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(DETONATED_TAG);
    }

    /**
     * Same matching as missileType, but on the EntityType, so it works before any entity exists.
     */
    public static boolean isMissileType(EntityType<?> entityType) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        for (Type type : Type.values()) if (type.entityId.equals(id)) return true;
        return false;
    }

    @Nullable
    public static Type availableType(Level rootLevel, BindingRef ref) {
        LauncherContext context = resolve(rootLevel, ref);
        if (context == null) return null;
        Type block = blockType(context.state());
        return block != null ? block : loadedSiloType(context.blockEntity());
    }

    public static boolean hasType(Level rootLevel, BindingRef ref, Type requested) {
        return requested != null && requested == availableType(rootLevel, ref);
    }

    @Nullable
    public static Vec3 getLaunchPosition(Level rootLevel, BindingRef ref) {
        LauncherContext context = resolve(rootLevel, ref);
        if (context == null) return null;
        return launchProfile(context).position();
    }

    @Nullable
    public static Vec3 getLaunchDirection(Level rootLevel, BindingRef ref) {
        LauncherContext context = resolve(rootLevel, ref);
        if (context == null) return null;
        return launchProfile(context).direction();
    }

    /**
     * Takes the smaller of the distances to the projected world position and to the raw position,
     * so a missile matches whether its coordinates are world or sub-level local. Positive infinity
     * when the launcher can't be resolved means no distance threshold is ever met.
     */
    public static double spawnDistanceSqr(Level rootLevel, BindingRef ref, Entity missile) {
        Vec3 launch = getLaunchPosition(rootLevel, ref);
        if (launch == null) return Double.POSITIVE_INFINITY;
        Vec3 worldMissile = MianbaoMissileCompat.getWorldPosition(missile);
        return Math.min(launch.distanceToSqr(worldMissile), launch.distanceToSqr(missile.position()));
    }

    /**
     * The requested type must equal exactly what the launcher holds; for example, asking for
     * CRUISE at a silo loaded with GROUND_CRUISE fails.
     */
    public static boolean fire(Level rootLevel, BindingRef ref, Type requested, Vec3 initialTarget) {
        LauncherContext context = resolve(rootLevel, ref);
        if (context == null || requested == null || requested != availableType(rootLevel, ref)) return false;
        return spawnAndConsume(context, requested, initialTarget);
    }

    public static void writeNativeTarget(Entity missile, Type type, Vec3 target) {
        if (missile == null || type == null || target == null) return;
        Vec3 nativeTarget = target;
        if (type.nuclear()) {
            // Targets closer than 160 blocks get an aim point 128 blocks further along the approach
            Vec3 current = MianbaoMissileCompat.getWorldPosition(missile);
            // Example: missile at (0,100,0), target (100,100,0). The approach is 100 long, under
            // 160, so the written aim becomes (228,100,0). A target 200 away is written unchanged.
            Vec3 approach = target.subtract(current);
            // The length check skips a zero-length approach, which could not be normalized.
            if (approach.lengthSqr() > 1.0E-8 && approach.length() < 160.0) {
                nativeTarget = target.add(approach.normalize().scale(128.0));
            }
        }
        // The key set must match what the native flight procedure for this type reads, as set out
        // by usesCruiseFlightData.
        if (type.usesCruiseFlightData()) {
            missile.getPersistentData().putDouble("target_x", nativeTarget.x);
            missile.getPersistentData().putDouble("target_y", nativeTarget.y);
            missile.getPersistentData().putDouble("target_z", nativeTarget.z);
        } else {
            missile.getPersistentData().putDouble("x_target", nativeTarget.x);
            missile.getPersistentData().putDouble("y_target", nativeTarget.y);
            missile.getPersistentData().putDouble("z_target", nativeTarget.z);
        }
        // This flag is set to true on every call that passes the null check, whichever key set was
        // written.
        missile.getPersistentData().putBoolean("坐标模式", true);
    }

    /**
     * Missiles held by MathematicalMissileManager are left to that manager, and nothing runs on
     * the client. Otherwise each type maps to its own flight procedure, looked up once as a
     * five-parameter execute and called with level, x, y, z and the entity. Each failing call is
     * logged.
     */
    public static void runNativeFlight(Entity missile, Type type) {
        if (MathematicalMissileManager.contains(missile)) return;
        if (missile == null || type == null || missile.level().isClientSide()) return;
        String procedure = switch (type) {
            case CRUISE -> "CruisemissiletrailProcedure";
            case LOW_ALTITUDE_CRUISE -> "CruisemissilelowtrailProcedure";
            case NUCLEAR_CRUISE -> "NuclearcruisemissiletrailProcedure";
            case GROUND_NUCLEAR -> "Ground_nuclear_cruise_missile_tanshe_trailProcedure";
            case GROUND_HIGH_EXPLOSIVE -> "GroundMissile1trailProcedure";
            case GROUND_CLUSTER -> "GroundMissile2trailProcedure";
            case GROUND_CRUISE -> "GroundMissile3trailProcedure";
            case GROUND_LOW_ALTITUDE -> "GroundMissile4trailProcedure";
        };
        // computeIfAbsent also stores an empty result, so a missing procedure is searched for only
        // once per type.
        Optional<Method> method =
                NATIVE_TRAIL_METHODS.computeIfAbsent(
                        type, ignored -> findExecute(
                                "net.mcreator.myfirstmod.procedures." + procedure,
                                5));
        if (method.isEmpty()) return;
        try {
            method.get().invoke(
                    null,
                    missile.level(),
                    missile.getX(),
                    missile.getY(),
                    missile.getZ(),
                    missile);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to run native Mianbao cruise flight {}",
                    type.key,
                    exception);
        }
    }

    /**
     * Writes the age clamped to 0..100 under the tag chosen by usesCruiseFlightData; for example,
     * 150 ticks is written as 100.0 and -5 as 0.0.
     */
    public static void synchronizeNativeFlightAge(
            Entity missile,
            Type type,
            int ageTicks) {
        if (missile == null || type == null) {
            return;
        }
        String ageTag = type.usesCruiseFlightData()
                ? "fadongji"
                : "fadongji1";
        missile.getPersistentData().putDouble(
                ageTag,
                Math.min(100, Math.max(0, ageTicks)));
    }

    /**
     * Resets the native flight origin to the missile's current position by writing private fields
     * through reflection. The fields are resolved once, under the class lock, from the first
     * missile that reaches this point and then reused for all missiles. A null result is cached
     * and never retried.
     */
    public static void refreshNativeFlightOrigin(Entity missile) {
        if (missile == null || missile.level().isClientSide()
                || !isMissile(missile)) {
            return;
        }
        NativeFlightOriginFields fields =
                nativeFlightOriginFields;
        if (!nativeFlightOriginResolved) {
            synchronized (MianbaoCruiseMissileCompat.class) {
                if (!nativeFlightOriginResolved) {
                    nativeFlightOriginFields
                            = fields
                            = resolveNativeFlightOriginFields(
                            missile);
                    nativeFlightOriginResolved = true;
                } else {
                    fields = nativeFlightOriginFields;
                }
            }
        }
        if (fields == null) {
            return;
        }
        // Setting a field on an object that is not an instance of its declaring class throws
        // IllegalArgumentException, a RuntimeException, which is caught here and logged only once.
        try {
            fields.initialized.setBoolean(missile, true);
            fields.x.setDouble(missile, missile.getX());
            fields.y.setDouble(missile, missile.getY());
            fields.z.setDouble(missile, missile.getZ());
        } catch (IllegalAccessException | RuntimeException exception) {
            if (!nativeFlightOriginFailureLogged) {
                nativeFlightOriginFailureLogged = true;
                StabilizedTurret.LOGGER.error(
                        "Unable to refresh Mianbao cruise missile flight origin",
                        exception);
            }
        }
    }

    /**
     * getDeclaredField sees only fields declared on that exact class, so the loop walks the
     * superclass chain until it reaches the class with that name. The method returns null if no
     * ancestor has that name or if a field is missing.
     */
    @Nullable
    private static NativeFlightOriginFields resolveNativeFlightOriginFields(
            Entity missile) {
        Class<?> current = missile.getClass();
        while (current != null && !current.getName().equals(
                "net.mcreator.myfirstmod.entity.LegacyProjectileArrow")) {
            current = current.getSuperclass();
        }
        if (current == null) {
            return null;
        }
        try {
            Field initialized = current.getDeclaredField(
                    "flightOriginInitialized");
            Field x = current.getDeclaredField("flightOriginX");
            Field y = current.getDeclaredField("flightOriginY");
            Field z = current.getDeclaredField("flightOriginZ");
            // setAccessible lets the setters write the fields even if they are private.
            initialized.setAccessible(true);
            x.setAccessible(true);
            y.setAccessible(true);
            z.setAccessible(true);
            return new NativeFlightOriginFields(
                    initialized,
                    x,
                    y,
                    z);
        } catch (ReflectiveOperationException
                 | RuntimeException exception) {
            StabilizedTurret.LOGGER.error(
                    "Unable to access Mianbao cruise missile flight origin",
                    exception);
            return null;
        }
    }

    /**
     * A null missile gives a null position, which makes the two-argument overload return without
     * doing anything.
     */
    public static void detonate(Entity missile) {
        detonate(missile, missile == null
                ? null
                : MianbaoMissileCompat.getWorldPosition(missile));
    }

    /**
     * Unknown entities, client-side calls and a null position only discard the entity. Otherwise
     * the once-only tag is set, and the detonation is handed to deferred detonation, paced nuclear
     * detonation or the native explosion procedure, in that order.
     */
    public static void detonate(
            Entity missile,
            @Nullable Vec3 detonationPosition) {
        Type type = missileType(missile);
        if (type == null || missile.level().isClientSide()
                || detonationPosition == null) {
            if (missile != null) missile.discard();
            return;
        }
        // The tag is checked and set before any effect, so a second call on the same entity
        // returns here.
        if (missile.getPersistentData().getBoolean(DETONATED_TAG)) return;
        missile.getPersistentData().putBoolean(DETONATED_TAG, true);
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        if (root == null) {
            missile.discard(); return;
        }
        // Profile 3 is nuclear, 0 is the conventional cruise warhead and 1 is every ground
        // non-nuclear type.
        byte profile = type.nuclear() ? (byte) 3
                : type.usesConventionalCruiseWarhead() ? (byte) 0 : (byte) 1;
        // When deferred detonation takes the missile, this method returns without discarding it.
        if (MianbaoDeferredDetonation.intercept(
                missile, detonationPosition, profile)) {
            return;
        }
        if (type.nuclear()) {
            StabilizedTurret.LOGGER.info(
                    "Scheduling paced fire-control nuclear detonation type={} entity={} at {}",
                    type.key, missile.getUUID(), detonationPosition);
            // Nuclear effects are scheduled on the root server level by UUID, so the missile can
            // be discarded straight away.
            MianbaoNuclearDetonation.detonate(
                    root, missile.getUUID(), detonationPosition);
            missile.discard();
            return;
        }
        String className = type.usesConventionalCruiseWarhead()
                ? "net.mcreator.myfirstmod.procedures.BombexplodeProcedure"
                : "net.mcreator.myfirstmod.procedures.GroundMissileexplodeProcedure";
        int parameterCount = 5;
        try {
            Method method = findExecute(className, parameterCount).orElse(null);
            if (method == null) {
                StabilizedTurret.LOGGER.error("Missing Mianbao cruise explosion procedure {} for type {}", className, type.key);
                missile.discard(); return;
            }
            StabilizedTurret.LOGGER.info("Detonating fire-control cruise missile type={} entity={} at {}", type.key, missile.getUUID(), detonationPosition);
            if (parameterCount == 4) {
                method.invoke(null, root, detonationPosition.x, detonationPosition.y, detonationPosition.z);
            } else {
                method.invoke(null, root, detonationPosition.x, detonationPosition.y, detonationPosition.z, missile);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to detonate Mianbao cruise missile {}", type.key, exception);
        } finally {
            missile.discard();
        }
    }

    /**
     * Returns false on a missing entry point or a failed call, so the caller can draw its own
     * fallback visuals. The lookup is cached after the first call, including an empty result.
     */
    static boolean playNativeNuclearEffects(ServerLevel level, Vec3 position) {
        if (level == null || position == null) return false;
        Optional<Method> resolved = nativeNuclearEffectsMethod;
        if (resolved == null) {
            resolved = findMethod("net.mcreator.myfirstmod.procedures.Nuke_dynamite_explodeProcedure", "executeVisualOnly", 4);
            nativeNuclearEffectsMethod = resolved;
        }
        if (resolved.isEmpty()) {
            if (!nativeNuclearEffectsFailureLogged) {
                nativeNuclearEffectsFailureLogged = true;
                StabilizedTurret.LOGGER.error("Mianbao nuclear visual-only entry point is unavailable; using fire-control fallback visuals");
            }
            return false;
        }
        try {
            resolved.get().invoke(null, level, position.x, position.y, position.z);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            StabilizedTurret.LOGGER.error("Unable to play native Mianbao nuclear effects at {}", position, exception);
            return false;
        }
    }

    /**
     * Starts only the terrain part of the native nuclear explosion; returns true only when the
     * reflective call completes without throwing.
     */
    static boolean startNativeNuclearTerrain(ServerLevel level, Vec3 position) {
        if (level == null || position == null) return false;
        Optional<Method> resolved = nativeNuclearTerrainMethod;
        if (resolved == null) {
            resolved = findMethod(
                    "net.mcreator.myfirstmod.procedures.Nuke_dynamite_explodeProcedure",
                    "executeTerrainOnly", 4);
            nativeNuclearTerrainMethod = resolved;
        }
        if (resolved.isEmpty()) {
            logNativeNuclearTerrainFailure(
                    "Mianbao nuclear terrain-only entry point is unavailable", null);
            return false;
        }
        try {
            resolved.get().invoke(null, level, position.x, position.y, position.z);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logNativeNuclearTerrainFailure(
                    "Unable to start native Mianbao nuclear terrain at " + position,
                    exception);
            return false;
        }
    }

    /**
     * Three results: the native Boolean, null when the query is missing or fails, and false (not
     * null) for a null level or position. A non-Boolean result throws ClassCastException, which is
     * caught and returns null.
     */
    @Nullable
    static Boolean isNativeNuclearTerrainActive(ServerLevel level, Vec3 position) {
        if (level == null || position == null) return false;
        Optional<Method> resolved = nativeNuclearTerrainActiveMethod;
        if (resolved == null) {
            resolved = findMethod(
                    "net.mcreator.myfirstmod.procedures.NuclearWaveScheduler",
                    "isDetonationActive", 4);
            nativeNuclearTerrainActiveMethod = resolved;
        }
        if (resolved.isEmpty()) {
            logNativeNuclearTerrainFailure(
                    "Mianbao nuclear completion entry point is unavailable", null);
            return null;
        }
        try {
            return (Boolean) resolved.get().invoke(
                    null, level, position.x, position.y, position.z);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logNativeNuclearTerrainFailure(
                    "Unable to query native Mianbao nuclear terrain at " + position,
                    exception);
            return null;
        }
    }

    /**
     * Because the flag is shared, after one terrain-related failure is logged, later ones from any
     * of the three callers are silent.
     */
    private static void logNativeNuclearTerrainFailure(
            String message,
            @Nullable Throwable throwable) {
        if (nativeNuclearTerrainFailureLogged) return;
        nativeNuclearTerrainFailureLogged = true;
        if (throwable == null) StabilizedTurret.LOGGER.error(message);
        else StabilizedTurret.LOGGER.error(message, throwable);
    }

    /**
     * Returns 2.0 for unknown entities, 40.0 for nuclear types, 20.0 for conventional cruise
     * warheads and 18.0 for the remaining ground types.
     */
    public static float visualStrength(Entity missile) {
        Type type = missileType(missile);
        if (type == null) return 2.0F;
        if (type.nuclear()) return 40.0F;
        return type.usesConventionalCruiseWarhead()
                ? 20.0F : 18.0F;
    }

    /**
     * Runs at HIGHEST priority and cancels the interaction with SUCCESS, so the silo's own
     * right-click handling does not also take the item. It only loads types that use cruise flight
     * data, only on the server, and only into a valid silo with no native or custom missile.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void loadUnsupportedSiloMissile(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        Type held = itemType(event.getItemStack().getItem());
        if (held == null || !held.usesCruiseFlightData()) return;
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!isValidSilo(level, pos)) return;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || loadedSiloType(blockEntity) != null
                || !nativeSlotsEmpty(blockEntity)) return;
        blockEntity.getPersistentData().putString(CUSTOM_SILO_TYPE, held.key);
        blockEntity.setChanged();
        // Passing the same state as both old and new state sends the changed block entity data to
        // clients without changing the block.
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
        // Creative players (instabuild) keep the item.
        if (!player.getAbilities().instabuild) {
            event.getItemStack().shrink(1);
        }
        player.displayClientMessage(Component.translatable(
                "message.create_fire_control.cruise_missile.loaded",
                Component.translatable(
                        "screen.create_fire_control.connected_display.missile_type."
                                + held.key())),
                true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Calls the block's own launch procedure inside a command-guard scope. It counts as fired only
     * when the block at that position is no longer the requested missile block, meaning the
     * procedure removed or replaced it.
     */
    private static boolean fireBlock(LauncherContext context, Type requested) {
        Optional<Method> method = BLOCK_FIRE_METHODS.computeIfAbsent(requested,
                type -> findExecute("net.mcreator.myfirstmod.procedures." + type.procedureClass, 4));
        if (method.isEmpty()) return false;
        try {
            try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
                method.get().invoke(null, context.level(), (double) context.pos.getX(), (double) context.pos.getY(), (double) context.pos.getZ());
                return blockType(context.level().getBlockState(context.pos)) != requested;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to fire bound cruise missile block {} at {}", requested.key, context.pos, exception);
            return false;
        }
    }

    /**
     * A custom-loaded silo spawns its missile directly. Otherwise the native launcher procedure
     * runs whatever is loaded, but the result is true only when the silo held the requested type
     * beforehand and holds something else afterwards.
     */
    private static boolean fireSilo(LauncherContext context, Type requested, Vec3 target) {
        if (!isValidSilo(context.level(), context.pos)) return false;
        String custom = context.blockEntity.getPersistentData().getString(CUSTOM_SILO_TYPE);
        if (requested.key.equals(custom)) return spawnCustomSiloMissile(context, requested, target);
        Optional<Method> method = siloFireMethod;
        if (method == null) {
            method = findExecute("net.mcreator.myfirstmod.procedures.GroundmissilelaunchergoProcedure", 4);
            siloFireMethod = method;
        }
        if (method.isEmpty()) return false;
        Type before = loadedSiloType(context.blockEntity);
        try {
            try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
                method.get().invoke(null, context.level(), (double) context.pos.getX(), (double) context.pos.getY(), (double) context.pos.getZ());
                return before == requested && loadedSiloType(context.blockEntity) != before;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            StabilizedTurret.LOGGER.error("Unable to fire bound Mianbao vertical launcher at {}", context.pos, exception);
            return false;
        }
    }

    /**
     * Spawns straight up from above the head's center. Low-altitude types start 1.0 above with
     * upward speed 2.0 and keep gravity; others start 1.5 above with speed 0.2 and no gravity. For
     * a head at (10,64,-3), a non-low missile starts at (10.5,65.5,-2.5).
     */
    private static boolean spawnCustomSiloMissile(LauncherContext context, Type requested, Vec3 target) {
        if (!(context.level() instanceof ServerLevel server)) return false;
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(requested.entityId);
        Entity missile = entityType.create(server);
        if (missile == null) return false;
        double launchY = context.pos.getY() + (requested.lowAltitude() ? 1.0 : 1.5);
        missile.setPos(context.pos.getX() + 0.5, launchY, context.pos.getZ() + 0.5);
        missile.setDeltaMovement(0.0, requested.lowAltitude() ? 2.0 : 0.2, 0.0);
        if (!requested.lowAltitude()) {
            missile.setNoGravity(true);
        }
        missile.setSilent(true);
        if (missile instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(20.0);
        }
        writeNativeTarget(missile, requested, target);
        boolean added;
        try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
            // Adding inside the guard scope; the result is checked together with
            // MathematicalMissileManager below.
            added = server.addFreshEntity(missile);
        }
        // A false result from addFreshEntity still counts as a launch when
        // MathematicalMissileManager already holds the missile.
        if (!added && !MathematicalMissileManager.contains(missile)) return false;
        CruiseMissileGuidance.adoptSpawnedMissile(missile);
        // The custom type is cleared only after a successful spawn, so a failed shot leaves the
        // silo loaded.
        context.blockEntity.getPersistentData().remove(CUSTOM_SILO_TYPE);
        context.blockEntity.setChanged();
        context.level().sendBlockUpdated(context.pos, context.state, context.state, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Spawns in the server level for the launcher's dimension at the projected world launch point.
     * The starting velocity is the launch direction times 2.0, meaning 2 blocks per tick along the
     * launch direction. The launcher is consumed only after the missile is accepted.
     */
    private static boolean spawnAndConsume(LauncherContext context, Type requested, Vec3 target) {
        if (context.level().getServer() == null) return false;
        ServerLevel root = context.level().getServer().getLevel(context.level().dimension());
        if (root == null) return false;
        LaunchProfile profile = launchProfile(context);
        Vec3 launch = profile.position();
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(requested.entityId);
        Entity missile = entityType.create(root);
        if (missile == null) return false;
        missile.setPos(launch.x, launch.y, launch.z);
        missile.setDeltaMovement(profile.direction().scale(2.0));
        if (!requested.lowAltitude()) {
            missile.setNoGravity(true);
        }
        missile.setSilent(true);
        if (missile instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(20.0);
        }
        writeNativeTarget(missile, requested, target);
        boolean added;
        try (FireControlMissileCommandGuard.Scope ignored = FireControlMissileCommandGuard.enter()) {
            added = root.addFreshEntity(missile);
        }
        if (!added && !MathematicalMissileManager.contains(missile)) return false;
        CruiseMissileGuidance.adoptSpawnedMissile(missile);
        playLaunchSound(context, root, requested, launch);
        // A standalone missile block is used up by removing it; otherwise the target is a silo and
        // only its ammo is cleared.
        if (blockType(context.state()) == requested) context.level().removeBlock(context.pos, false);
        else {
            clearSiloAmmo(context.blockEntity(), requested);
            context.blockEntity().setChanged();
            context.level().sendBlockUpdated(context.pos, context.state(), context.state(), Block.UPDATE_ALL);
        }
        return true;
    }

    /**
     * Three cases. A silo plays the launch sound at the projected head center with volume 6 and
     * pitch 0.8. A ground-type missile block plays it at the launch block center with volume 8 and
     * a random pitch from 0.8 to 1.0. Any other block plays a quiet click with volume 5 and pitch
     * 0.6.
     */
    private static void playLaunchSound(
            LauncherContext context,
            ServerLevel root,
            Type type,
            Vec3 launch) {
        boolean silo = isSiloHead(context.state());
        boolean groundBlock = !silo && type.isGroundLaunchType();
        boolean rackRelease = !silo && !groundBlock;
        SoundEvent sound = rackRelease
                ? SoundEvents.METAL_PRESSURE_PLATE_CLICK_OFF
                : BuiltInRegistries.SOUND_EVENT.get(
                id("missilelaunch"));
        // The registry lookup gives null when the sound id isn't registered, and then nothing
        // plays.
        if (sound == null) return;
        Vec3 origin = groundBlock
                ? Vec3.atCenterOf(BlockPos.containing(launch))
                : Sable.HELPER.projectOutOfSubLevel(context.level(), Vec3.atCenterOf(context.pos));
        float volume = rackRelease ? 5.0F : (silo ? 6.0F : 8.0F);
        float pitch = rackRelease
                ? 0.6F
                : (silo
                ? 0.8F
                : (float) Mth.nextDouble(
                root.getRandom(), 0.8, 1.0));
        root.playSound(null, origin.x, origin.y, origin.z, sound,
                rackRelease
                        ? SoundSource.BLOCKS : SoundSource.NEUTRAL,
                volume, pitch);
    }

    /**
     * Plays only on the step where the age crosses the ignition tick: previousAge below it and age
     * at or above it. With tick 10, ages 9.5→10.5 play, but 10→11 does not. The persistent flag
     * stops a repeat.
     */
    static void playMathematicalIgnition(Entity missile, Type type, double previousAge, double age) {
        int ignitionTick = type.isGroundLaunchType() ? 10 : 15;
        if (previousAge >= ignitionTick || age < ignitionTick
                || missile.getPersistentData().getBoolean(IGNITION_SOUND_PLAYED)) return;
        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(missile);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(id("missile_launcher"));
        if (root == null || sound == null) return;
        Vec3 position = MianbaoMissileCompat.getWorldPosition(missile);
        root.playSound(null, BlockPos.containing(position), sound, SoundSource.NEUTRAL,
                type.isGroundLaunchType() ? 8.0F : 2.0F, type.isGroundLaunchType() ? 0.8F : 1.0F);
        missile.getPersistentData().putBoolean(IGNITION_SOUND_PLAYED, true);
    }

    /**
     * Takes one item from slot 0 and removes every native ammo key and both type keys, so
     * loadedSiloType returns null afterwards unless slot 0 still holds an item.
     */
    static void clearSiloAmmo(BlockEntity blockEntity, Type type) {
        if (blockEntity instanceof Container container && container.getContainerSize() > 0 && !container.getItem(0).isEmpty()) {
            container.removeItem(0, 1);
        }
        blockEntity.getPersistentData().remove("ammo");
        for (String key : new String[]{"loadmissile", "loadmissile2", "loadmissile3", "loadmissile4"}) blockEntity.getPersistentData().remove(key);
        blockEntity.getPersistentData().remove(NATIVE_SLOT_FOUR_TYPE);
        blockEntity.getPersistentData().remove(CUSTOM_SILO_TYPE);
    }

    /**
     * Writes the target under the cruise-style key set on a block entity and marks it changed so
     * it is saved.
     */
    private static void writeNativeTarget(BlockEntity blockEntity, Vec3 target) {
        blockEntity.getPersistentData().putBoolean("坐标模式", true);
        blockEntity.getPersistentData().putDouble("target_x", target.x);
        blockEntity.getPersistentData().putDouble("target_y", target.y);
        blockEntity.getPersistentData().putDouble("target_z", target.z);
        blockEntity.setChanged();
    }

    /**
     * Checked in a fixed order: the item in slot 0, the custom type key, the "ammo" string, then
     * counters 1 to 4. For example, "ammo" set to "CLUSTER" with loadmissile at 1.0 gives
     * GROUND_CLUSTER. The fourth counter resolves only when NATIVE_SLOT_FOUR_TYPE names a known
     * value.
     */
    @Nullable
    static Type loadedSiloType(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        if (blockEntity instanceof Container container && container.getContainerSize() > 0 && !container.getItem(0).isEmpty()) {
            // A low-altitude cruise item in a silo launches as the ground low-altitude type
            Type stored = itemType(container.getItem(0).getItem());
            return stored == Type.LOW_ALTITUDE_CRUISE ? Type.GROUND_LOW_ALTITUDE : stored;
        }
        String custom = blockEntity.getPersistentData().getString(CUSTOM_SILO_TYPE);
        Type customType = Type.byKey(custom);
        if (customType != null) return customType;
        Type namedType = switch (blockEntity.getPersistentData().getString("ammo")) {
            case "HE" -> Type.GROUND_HIGH_EXPLOSIVE;
            case "CLUSTER" -> Type.GROUND_CLUSTER;
            case "CRUISE" -> Type.GROUND_CRUISE;
            case "CRUISELOW" -> Type.GROUND_LOW_ALTITUDE;
            case "NUCLEAR" -> Type.GROUND_NUCLEAR;
            default -> null;
        };
        if (namedType != null) return namedType;
        if (blockEntity.getPersistentData().getDouble("loadmissile") >= 1.0) return Type.GROUND_HIGH_EXPLOSIVE;
        if (blockEntity.getPersistentData().getDouble("loadmissile2") >= 1.0) return Type.GROUND_CLUSTER;
        if (blockEntity.getPersistentData().getDouble("loadmissile3") >= 1.0) return Type.GROUND_CRUISE;
        if (blockEntity.getPersistentData().getDouble("loadmissile4") >= 1.0) {
            String slotFour = blockEntity.getPersistentData().getString(NATIVE_SLOT_FOUR_TYPE);
            if ("ground_nuclear_cruise".equals(slotFour)) return Type.GROUND_NUCLEAR;
            if ("ground_low_cruise".equals(slotFour)) return Type.GROUND_LOW_ALTITUDE;
            if ("cruise_missile_low_item".equals(slotFour)) return Type.GROUND_LOW_ALTITUDE;
        }
        return null;
    }

    /**
     * Only native storage is checked here; the custom type key is not, so
     * loadUnsupportedSiloMissile also checks loadedSiloType.
     */
    static boolean nativeSlotsEmpty(BlockEntity blockEntity) {
        if (blockEntity instanceof Container container && container.getContainerSize() > 0 && !container.getItem(0).isEmpty()) return false;
        return blockEntity.getPersistentData().getString("ammo").isEmpty()
                && blockEntity.getPersistentData().getDouble("loadmissile") == 0.0
                && blockEntity.getPersistentData().getDouble("loadmissile2") == 0.0
                && blockEntity.getPersistentData().getDouble("loadmissile3") == 0.0
                && blockEntity.getPersistentData().getDouble("loadmissile4") == 0.0;
    }

    @Nullable
    private static Type itemType(Item item) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        for (Type type : Type.values()) if (type.itemId.equals(itemId)) return type;
        return null;
    }

    /**
     * The context keeps the block entity's own level, which may be a sub-level rather than
     * rootLevel, so later positions must be projected out of it.
     */
    @Nullable
    private static LauncherContext resolve(Level rootLevel, BindingRef ref) {
        if (rootLevel == null || ref == null || !ref.isSameTarget(rootLevel)) return null;
        BlockEntity blockEntity = ref.resolve(rootLevel);
        if (blockEntity == null || blockEntity.getLevel() == null) return null;
        BlockState state = blockEntity.getBlockState();
        if (!isBindingTarget(state)) return null;
        return new LauncherContext(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity, state);
    }

    /**
     * Chooses a local launch direction by launcher kind, then offsets from the block.
     * Cruise-flight blocks start 0.6 along it and 2 below the block's base; for a block at
     * (0,64,0) facing NORTH, this gives (0.5,62.0,-0.1). Others start 1.6 from the center, giving
     * (0.5,66.1,0.5) for a silo at (0,64,0) pointing UP.
     */
    private static LaunchProfile launchProfile(LauncherContext context) {
        Type block = blockType(context.state());
        boolean legacyCruiseBlock = block != null
                && block.usesCruiseFlightData();
        boolean groundMissileBlock = block != null
                && block.isGroundLaunchType();
        Direction localDirection = isSiloHead(context.state())
                ? siloLaunchDirection(context.level(), context.pos, context.state())
                : groundMissileBlock
                ? facing(context.state(), Direction.UP)
                : legacyCruiseBlock
                ? facing(context.state(), Direction.NORTH)
                : Direction.UP;
        Vec3 center = Vec3.atCenterOf(context.pos);
        Vec3 localPosition = legacyCruiseBlock
                ? new Vec3(context.pos.getX() + 0.5 + localDirection.getStepX() * 0.6, context.pos.getY() - 2.0 + localDirection.getStepY() * 0.6, context.pos.getZ() + 0.5 + localDirection.getStepZ() * 0.6)
                : new Vec3(
                context.pos.getX() + 0.5 + localDirection.getStepX() * 1.6,
                context.pos.getY() + 0.5 + localDirection.getStepY() * 1.6,
                context.pos.getZ() + 0.5 + localDirection.getStepZ() * 1.6);
        // Projecting the center and a point one step along the direction gives the world
        // direction, including any sub-level rotation.
        Vec3 worldCenter = Sable.HELPER.projectOutOfSubLevel(context.level(), center);
        Vec3 worldDirectionPoint = Sable.HELPER.projectOutOfSubLevel(context.level(), center.add(localDirection.getStepX(), localDirection.getStepY(), localDirection.getStepZ()));
        Vec3 worldDirection = worldDirectionPoint.subtract(worldCenter);
        // If the projected points coincide, the unrotated local direction is used so normalize
        // never gets a zero vector.
        if (worldDirection.lengthSqr() < 1.0E-8) {
            worldDirection = new Vec3(localDirection.getStepX(), localDirection.getStepY(), localDirection.getStepZ());
        }
        return new LaunchProfile(
                Sable.HELPER.projectOutOfSubLevel(context.level(), localPosition),
                worldDirection.normalize());
    }

    /**
     * Uses the head's facing when the directional tails match, UP for the legacy vertical layout,
     * and otherwise still the facing.
     */
    private static Direction siloLaunchDirection(Level level, BlockPos head, BlockState headState) {
        Direction facing = facing(headState, Direction.UP);
        if (hasDirectionalSilo(level, head, facing)) return facing;
        return hasLegacyVerticalSilo(level, head) ? Direction.UP : facing;
    }

    private static boolean hasDirectionalSilo(Level level, BlockPos head, Direction facing) {
        for (int distance = 1; distance <= 2; distance++) {
            BlockState tail = level.getBlockState(head.relative(facing.getOpposite(), distance));
            if (!SILO_TAIL.equals(BuiltInRegistries.BLOCK.getKey(tail.getBlock())) || facing(tail, facing) != facing) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the ids of the two blocks below are compared; their facing is ignored.
     */
    private static boolean hasLegacyVerticalSilo(Level level, BlockPos head) {
        return SILO_TAIL.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(head.below()).getBlock()))
                && SILO_TAIL.equals(BuiltInRegistries.BLOCK.getKey(level.getBlockState(head.below(2)).getBlock()));
    }

    /**
     * FACING takes precedence over HORIZONTAL_FACING; states with neither use the caller's
     * fallback.
     */
    private static Direction facing(BlockState state, Direction fallback) {
        if (state.hasProperty(BlockStateProperties.FACING)) return state.getValue(BlockStateProperties.FACING);
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return fallback;
    }

    private static Optional<Method> findExecute(String className, int parameterCount) {
        return findMethod(className, "execute", parameterCount);
    }

    /**
     * Returns the first public method, including inherited ones, with that name and parameter
     * count; parameter types are not compared. A class that can't be loaded or linked gives an
     * empty result.
     */
    private static Optional<Method> findMethod(
            String className,
            String methodName,
            int parameterCount) {
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName)
                        && method.getParameterCount() == parameterCount) return Optional.of(method);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {}
        return Optional.empty();
    }

    /**
     * Lowercases the path so mixed-case names passed in still form a valid id.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path.toLowerCase(Locale.ROOT));
    }

    /**
     * Level is the block entity's own level, which can differ from the root level given to the
     * public methods.
     */
    private record LauncherContext(
            Level level,
            BlockPos pos,
            BlockEntity blockEntity,
            BlockState state) {
    }

    /**
     * Both vectors are in world coordinates; the direction is unit length.
     */
    private record LaunchProfile(Vec3 position, Vec3 direction) {
    }

    /**
     * Reflective handles to the flight-origin flag and coordinates on the native projectile base
     * class, made accessible when they are resolved.
     */
    private record NativeFlightOriginFields(
            Field initialized,
            Field x,
            Field y,
            Field z) {
    }
}
