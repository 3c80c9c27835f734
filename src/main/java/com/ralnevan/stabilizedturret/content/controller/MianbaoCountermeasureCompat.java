/*
 * Lets turret controllers drive an external mod's countermeasure launcher blocks and flare
 * entities. It resolves a bound block entity, reads ammo from its persistent data and a "reload"
 * block-state property, and calls the launcher's static five-argument firing procedure, found by
 * reflection. fireOne opens a launch scope with MianbaoCountermeasureManager so the entity the
 * procedure spawns can be captured. It then checks that ammo dropped by exactly one before
 * registering that entity or deferring the launch. spawnBurst creates flares directly without a
 * launcher, and the two physics helpers advance flare motion one tick at a time.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Direct runtime contract for Mianbao's Modern Warfare countermeasure launchers and their lightweight burst entities.
 */
public final class MianbaoCountermeasureCompat {
    /**
     * Persistent-data flag put on burst flares; fireOne strips it from a captured entity whose
     * launch did not consume ammo.
     */
    public static final String TRACKED_TAG = "CreateFireControlCountermeasureTracked";
    /**
     * Counted in runManagedTrail's "time" value, so at 20 ticks per second a managed flare lasts
     * 10 seconds.
     */
    public static final int LIFETIME_TICKS = 200;

    private static final Set<ResourceLocation> LAUNCHER_IDS = Set.of(
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "countermeasurelauncher"),
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "countermeasurelauncher_2")
    );
    private static final ResourceLocation COUNTERMEASURE_ID = ResourceLocation.fromNamespaceAndPath(
        "mianbaos_modernwarfare", "countermeasure");
    /**
     * Keyed by launcher block id; a failed lookup is cached as an empty Optional, so the
     * reflection search and its error log run once per id.
     */
    private static final Map<ResourceLocation, Optional<Method>> FIRE_METHODS = new ConcurrentHashMap<>();

    public static boolean isLauncher(BlockState state) {
        return state != null && LAUNCHER_IDS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public static boolean isCountermeasure(Entity entity) {
        return entity != null && COUNTERMEASURE_ID.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    public static int getAmmoCount(Level level, BindingRef ref) {
        LauncherContext launcher = resolve(level, ref);
        if (launcher == null) {
            return 0;
        }
        // Ammo is stored as a double and floored, then clamped at zero: 2.7 gives 2, and -0.5
        // floors to -1 and becomes 0.
        return Math.max(0, (int) Math.floor(launcher.blockEntity().getPersistentData().getDouble("ammo")));
    }

    /** Advances a flare by one tick and discards it once its lifetime has run out. */
    public static void runManagedTrail(Entity entity) {
        runManagedTrail(entity, true);
    }

    /**
     * The game-time marker makes repeat calls within one tick no-ops, so the counter and the pull
     * advance once per tick. Vanilla gravity is switched off and replaced by a fixed -0.02 added
     * to vertical velocity. Only the server discards the entity once the counter reaches
     * LIFETIME_TICKS.
     */
    static void runManagedTrail(Entity entity, boolean discardWhenExpired) {
        if (entity == null) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        long currentGameTime = entity.level().getGameTime();
        String tickMarker = "CreateFireControlFlareTrailTick";
        if (data.contains(tickMarker) && data.getLong(tickMarker) == currentGameTime) {
            return;
        }

        data.putLong(tickMarker, currentGameTime);
        entity.setNoGravity(true);
        entity.setDeltaMovement(entity.getDeltaMovement().add(0.0, -0.02, 0.0));
        double elapsedTicks = data.getDouble("time") + 1.0;
        data.putDouble("time", elapsedTicks);
        if (discardWhenExpired && elapsedTicks >= LIFETIME_TICKS && !entity.level().isClientSide()) {
            entity.discard();
        }
    }

    /** Applies arrow-style drag and gravity for one tick. */
    public static void applySkippedArrowPhysics(Entity entity) {
        // Each tick velocity is multiplied by 0.99 and then lowered by 0.05 unless gravity is off,
        // so flares from runManagedTrail only get the drag.
        entity.setDeltaMovement(entity.getDeltaMovement()
            .scale(0.99F)
            .add(0.0, entity.isNoGravity() ? 0.0 : -0.05, 0.0));
    }

    /**
     * Same checks fireOne makes before invoking the procedure, so a true result means only that
     * firing will be attempted.
     */
    public static boolean canFire(Level level, BindingRef ref) {
        LauncherContext launcher = resolve(level, ref);
        return launcher != null && ammoCount(launcher) > 0 && !isReloading(launcher.state());
    }

        @Nullable
    public static Entity fireOne(Level level, BindingRef ref) {
        LauncherContext launcher = resolve(level, ref);
        if (launcher == null) {
            return null;
        }
        int beforeAmmo = ammoCount(launcher);
        if (beforeAmmo <= 0 || isReloading(launcher.state())) {
            return null;
        }

        // The block id selects which procedure class to look up; an empty result means the
        // launcher type cannot be fired.
        Optional<Method> fireMethod = FIRE_METHODS.computeIfAbsent(launcher.blockId(), MianbaoCountermeasureCompat::findFireMethod);
        if (fireMethod.isEmpty()) {
            return null;
        }

        // Collected before the procedure runs so the manager can tie the launched entity to the
        // launcher's carrier and its connected chain.
        Set<UUID> srcSubLevelIds = connectedCarrierIds(level, ref);
        Entity captured;
        boolean ammoConsumed;
        // Try-with-resources closes the launch scope even when the reflective call throws.
        try (MianbaoCountermeasureManager.LaunchScope ignored =
            MianbaoCountermeasureManager.expectLaunch(srcSubLevelIds)) {
            // The procedure is static, so the receiver is null; it takes the level, the block
            // coordinates as doubles and the block state.
            fireMethod.get().invoke(null, launcher.level(), (double) launcher.pos().getX(), (double) launcher.pos().getY(), (double) launcher.pos().getZ(), launcher.state());
            captured = MianbaoCountermeasureManager.capturedLaunch();
            // Ammo is read again through a fresh resolve; a launch counts only if the count fell
            // by exactly one, so 3 before and 3 after is treated as a non-launch.
            ammoConsumed = getAmmoCount(level, ref) == beforeAmmo - 1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StabilizedTurret.LOGGER.error("Unable to fire bound Mianbao countermeasure launcher at {}", launcher.pos(), e);
            return null;
        }
        // With no ammo spent the captured entity, if any, is left unmanaged and the caller gets
        // null.
        if (!ammoConsumed) {
            if (captured != null) {
                captured.getPersistentData().remove(TRACKED_TAG);
            }
            return null;
        }

        // Ammo was spent but no entity was seen inside the scope, so the manager is handed the
        // launcher centre to pick up the flare later; the caller still gets null.
        if (captured == null) {
            MianbaoCountermeasureManager.deferLaunch(launcher.level(), Vec3.atCenterOf(launcher.pos()), srcSubLevelIds);
            return null;
        }
        MianbaoCountermeasureManager.registerLaunched(captured, srcSubLevelIds);
        return captured;
    }

    /**
     * Returns how many flares were actually added, 0 for a null level or position, non-finite
     * coordinates, a non-positive quantity or an unregistered entity type.
     */
    public static int spawnBurst(ServerLevel level, Vec3 position, int quantity) {
        if (level == null || position == null || quantity <= 0
            || !Double.isFinite(position.x) || !Double.isFinite(position.y) || !Double.isFinite(position.z)) {
            return 0;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(COUNTERMEASURE_ID);
        if (type == null) {
            return 0;
        }
        SoundEvent launchSound = BuiltInRegistries.SOUND_EVENT.get(
            ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "countermeasure_launcher"));
        if (launchSound != null) {
            // One sound per burst rather than per flare; each flare is silenced below.
            level.playSound(null, position.x, position.y, position.z, launchSound, SoundSource.NEUTRAL, 4.0F, 0.8F);
        }
        int spawned = 0;
        // Entities that are not projectiles are skipped without counting, so the result can be
        // less than quantity.
        for (int i = 0; i < quantity; i++) {
            Entity entity = type.create(level);
            if (!(entity instanceof Projectile projectile)) {
                continue;
            }
            projectile.setPos(position.x, position.y, position.z);
            projectile.setSilent(true);
            projectile.getPersistentData().putBoolean(TRACKED_TAG, true);
            if (projectile instanceof AbstractArrow arrow) {
                arrow.setBaseDamage(0.0D);
            }
            // Horizontal components are uniform in [-1, 1) with a fixed -1 downward, at speed 1.0
            // and inaccuracy 5.0, giving a downward spray.
            projectile.shoot(level.random.nextDouble() * 2.0D - 1.0D, -1.0D,
                level.random.nextDouble() * 2.0D - 1.0D, 1.0F, 5.0F);
            if (level.addFreshEntity(projectile)) {
                // An empty carrier set, since a burst has no launcher sub-level.
                MianbaoCountermeasureManager.registerLaunched(projectile, Set.of());
                spawned++;
            }
        }
        return spawned;
    }

    private static Optional<Method> findFireMethod(ResourceLocation blockId) {
        // Only the id's path is matched; the namespace is left to callers, which pass ids that
        // passed isLauncher.
        String className = switch (blockId.getPath()) {
            case "countermeasurelauncher" -> "net.mcreator.myfirstmod.procedures.Countermeasure_launcher_goProcedure";
            case "countermeasurelauncher_2" -> "net.mcreator.myfirstmod.procedures.Countermeasurelauncher2goProcedure";
            default -> null;
        };
        if (className == null) {
            return Optional.empty();
        }
        try {
            // Loaded without running static initialisers, so finding the method has no side
            // effects in the other mod.
            Class<?> procedureClass = Class.forName(className, false,
                MianbaoCountermeasureCompat.class.getClassLoader());
            // getMethods lists public methods only, and the first static "execute" with five
            // parameters wins, whatever its parameter types.
            for (Method method : procedureClass.getMethods()) {
                if ("execute".equals(method.getName()) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 5) {
                    return Optional.of(method);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StabilizedTurret.LOGGER.error("Unable to resolve Mianbao countermeasure firing procedure for {}", blockId, e);
        }
        return Optional.empty();
    }

    private static int ammoCount(LauncherContext launcher) {
        return Math.max(0, (int) Math.floor(launcher.blockEntity().getPersistentData().getDouble("ammo")));
    }

    private static boolean isReloading(BlockState state) {
        // Looked up by name, so launcher blocks without a boolean "reload" property never count as
        // reloading.
        Property<?> property = state.getBlock().getStateDefinition().getProperty("reload");
        return property instanceof BooleanProperty reload && state.getValue(reload);
    }

    private static Set<UUID> connectedCarrierIds(Level level, BindingRef ref) {
        // No sub-level binding means no carriers. A missing or removed source still yields its own
        // id, otherwise the source and every live member of its connected chain are returned as an
        // immutable set.
        if (level == null || ref == null || ref.subLevelId() == null) {
            return Set.of();
        }
        SubLevel source = SubLevelContainer.getContainer(level).getSubLevel(ref.subLevelId());
        if (source == null || source.isRemoved()) {
            return Set.of(ref.subLevelId());
        }

        Set<UUID> ids = new HashSet<>();
        ids.add(source.getUniqueId());
        for (SubLevel connected : SubLevelHelper.getConnectedChain(source)) {
            if (connected != null && !connected.isRemoved()) {
                ids.add(connected.getUniqueId());
            }
        }
        return Set.copyOf(ids);
    }

    @Nullable
    private static LauncherContext resolve(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        // A binding that no longer resolves, or whose block entity has no level, yields no
        // context, and callers then report zero ammo or refuse to fire.
        BlockEntity blockEntity = ref.resolve(level);
        if (blockEntity == null || blockEntity.getLevel() == null) {
            return null;
        }
        BlockState state = blockEntity.getBlockState();
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!isLauncher(state)) {
            return null;
        }
        return new LauncherContext(blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity, state, blockId);
    }

    /**
     * Holds what was resolved in one lookup so fireOne reads position, state and ammo from the
     * same block entity.
     */
    private record LauncherContext(Level level, BlockPos pos, BlockEntity blockEntity, BlockState state, ResourceLocation blockId) {}

    private MianbaoCountermeasureCompat() {}

}
