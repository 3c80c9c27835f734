/*
 * Drives two of Mianbao's fire procedures through reflection, resolved once on first use. Hooks
 * placed inside those procedures read per-call context from thread-locals. tickStation and
 * fireMounted put a StationCommand or MountedShot on the current thread, invoke the foreign
 * method, then restore the previous value. While that call runs, the hook-side methods read or
 * update the context to swap triggers, muzzle and direction, and report back whether the station
 * ticked or a round spawned. A foreign method is invoked only after its readiness method has been
 * called, and each reflective or linkage failure makes the call return false.
 */
package com.ralnevan.stabilizedturret.compat.mianbao;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.controller.ControllerTracker;
import com.ralnevan.stabilizedturret.content.controller.MianbaoAutocannonProjectileLifetimeHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective bridge to Mianbao's remote weapon station and heavy machine gun
 * fire procedures. The hooks only run once Mianbao's side reports them ready.
 */
public final class MianbaoNativeGunfire {
    /**
     * Persistent-data key set to true on rounds spawned while a station command is active on the
     * thread.
     */
    public static final String CONTROLLED_STATION_ROUND =
            "CreateFireControlNativeStationRound";

    private static final ThreadLocal<StationCommand> STATION_COMMAND = new ThreadLocal<>();
    private static final ThreadLocal<MountedShot> MOUNTED_SHOT = new ThreadLocal<>();
    /**
     * Maps each station owner to the game time of its last accepted tick. Weak keys let an entry
     * go once its owner is no longer strongly referenced elsewhere.
     */
    private static final Map<Object, Long> STATION_TICKS = new WeakHashMap<>();
    private static Method stationTick;
    private static Method mountedFire;
    /**
     * Read from the foreign block entity's field and raised to at least 1. It stays 0 if the
     * lookup failed before reaching it.
     */
    private static int mountedInterval;
    /**
     * Set before the lookup runs, so a failed lookup is not repeated on every call.
     */
    private static boolean lookupAttempted;
    private static boolean stationHookReady;
    private static boolean mountedHookReady;
    private static boolean warned;

    public static boolean tickStation(Object controller, boolean trigger, boolean nativeTriggerDown) {
        lookup();
        if (stationTick == null || !stationHookReady) return false;
        // Keeps any outer command so that nested calls get it back in the finally block.
        StationCommand previous = STATION_COMMAND.get();
        StationCommand command = new StationCommand(controller, trigger, nativeTriggerDown);
        STATION_COMMAND.set(command);
        try {
            stationTick.invoke(null, controller);
            // ticked is set by beginStationTick during the invocation only when this owner passed
            // the once-per-tick guard, so true means the station really ticked.
            return command.ticked;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            warn(error);
            return false;
        } finally {
            restore(STATION_COMMAND, previous);
        }
    }

    /**
     * Returning false makes the station skip this tick. Owners that are not block entities, that
     * have no level, or that are on the client always pass. A tick that is not commanded for this
     * owner is blocked when the station is bound to fire control, so bound stations only tick
     * through tickStation.
     */
    public static boolean beginStationTick(Object owner) {
        if (!(owner instanceof BlockEntity blockEntity) || blockEntity.getLevel() == null
                || blockEntity.getLevel().isClientSide) return true;
        StationCommand current = STATION_COMMAND.get();
        if (current == null || current.controller != owner) {
            if (ControllerTracker.isRemoteWeaponStationFireControlBound(
                    blockEntity.getLevel(), blockEntity.getBlockPos())) return false;
        }
        // At most one station tick per game tick
        long now = blockEntity.getLevel().getGameTime();
        // put returns the previous game time. A second call at time 1000 after one at 1000 returns
        // false, while a call at 1001 passes.
        Long generation = STATION_TICKS.put(owner, now);
        if (generation != null && generation == now) return false;
        if (current != null && current.controller == owner) current.ticked = true;
        return true;
    }

    public static boolean stationTrigger(boolean local) {
        StationCommand command = STATION_COMMAND.get();
        // With no command, the local trigger decides. With a command, the commanded trigger fires
        // by itself, and the local trigger counts only when nativeTriggerDown is set. For example,
        // trigger false, nativeTriggerDown true and local true gives true.
        return command == null ? local : command.trigger || command.nativeTriggerDown && local;
    }

    /** Tags rounds fired during a commanded station tick. */
    public static void markStationRound(Entity entity) {
        if (STATION_COMMAND.get() != null) {
            entity.getPersistentData().putBoolean(CONTROLLED_STATION_ROUND, true);
        }
    }

    /** A commanded trigger overrides the native missile selection. */
    public static boolean stationMissileSelected(boolean nativeSelected) {
        StationCommand command = STATION_COMMAND.get();
        // Outside a command, or with the trigger off, the native selection is returned unchanged.
        return command != null && command.trigger ? false : nativeSelected;
    }

    /**
     * Runs the lookup first so the interval is loaded. A result of 0 means the field could not be
     * read.
     */
    public static int mountedFireInterval() {
        lookup();
        return mountedInterval;
    }

    /** Runs Mianbao's heavy machine gun procedure with the given muzzle and direction; reports whether a round spawned. */
    public static boolean fireMounted(ServerLevel level, BlockState gunBlock,
                                      Vec3 worldMuzzle, Vec3 worldDirection) {
        lookup();
        if (mountedFire == null || !mountedHookReady) return false;
        MountedShot previous = MOUNTED_SHOT.get();
        MountedShot command = new MountedShot(worldMuzzle, worldDirection);
        MOUNTED_SHOT.set(command);
        try {
            // The foreign procedure takes block coordinates, so the muzzle is floored to its
            // containing block. The exact muzzle and direction reach the hooks through
            // mountedMuzzle and mountedDirection instead.
            BlockPos pos = BlockPos.containing(worldMuzzle);
            mountedFire.invoke(null, level, (double) pos.getX(), (double) pos.getY(),
                    (double) pos.getZ(), gunBlock);
            // spawned is set by afterMountedSpawn during the invocation and stays false if no
            // spawn was reported.
            return command.spawned;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            warn(error);
            return false;
        } finally {
            restore(MOUNTED_SHOT, previous);
        }
    }

    /**
     * Outside a mounted shot, the caller's fallback is returned unchanged.
     */
    public static Vec3 mountedMuzzle(Vec3 fallback) {
        MountedShot command = MOUNTED_SHOT.get();
        return command == null ? fallback : command.muzzle;
    }

    public static Vec3 mountedDirection(Vec3 fallback) {
        MountedShot command = MOUNTED_SHOT.get();
        return command == null ? fallback : command.direction;
    }

    /** Arms rounds spawned during a mounted shot as direct machine-gun rounds. */
    public static void beforeMountedSpawn(ServerLevel level, Entity shell) {
        if (MOUNTED_SHOT.get() != null) {
            MianbaoAutocannonProjectileLifetimeHandler.armDirectMachineGunRound(shell, level);
        }
    }

    /**
     * Calls made outside a mounted shot are ignored.
     */
    public static void afterMountedSpawn(boolean accepted) {
        MountedShot command = MOUNTED_SHOT.get();
        if (command != null) command.spawned = accepted;
    }

    /** Marks the station fire hook as installed. */
    public static boolean stationHookReady() {
        // Called by the installed hook. Nothing in this class resets the flag.
        stationHookReady = true;
        return true;
    }

    /** Marks the mounted fire hook as installed. */
    public static boolean mountedHookReady() {
        mountedHookReady = true;
        return true;
    }

    /**
     * Resolves the members in order, and on failure the ones found earlier stay set. For example,
     * if the interval field is missing, stationTick and mountedFire remain usable while
     * mountedInterval stays 0.
     */
    private static void lookup() {
        if (lookupAttempted) return;
        lookupAttempted = true;
        try {
            Class<?> controller = Class.forName(
                    "net.mcreator.myfirstmod.api.RemoteWeaponStationController");
            Class<?> fireService = Class.forName(
                    "net.mcreator.myfirstmod.remote.RemoteWeaponStationFireService");
            stationTick = fireService.getMethod("tick", controller);
            Class<?> procedure = Class.forName(
                    "net.mcreator.myfirstmod.procedures.HeavyMachineGunRedstoneFireProcedure");
            mountedFire = procedure.getMethod("execute", LevelAccessor.class,
                    double.class, double.class, double.class, BlockState.class);
            Class<?> blockEntity = Class.forName(
                    "net.mcreator.myfirstmod.block.entity.HeavyMachineGunBlockEntity");
            Field interval = blockEntity.getDeclaredField("FIRE_INTERVAL_TICKS");
            interval.setAccessible(true);
            mountedInterval = Math.max(1, interval.getInt(null));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            warn(error);
        }
    }

    /**
     * Only the first failure is logged, and later ones pass silently.
     */
    private static void warn(Throwable error) {
        if (warned) return;
        warned = true;
        StabilizedTurret.LOGGER.warn("Mianbao native gunfire API is incompatible; gunfire disabled", error);
    }

    /**
     * With no outer value the entry is removed rather than set to null, which leaves nothing on
     * the thread.
     */
    private static <T> void restore(ThreadLocal<T> local, T previous) {
        if (previous == null) local.remove();
        else local.set(previous);
    }

    private MianbaoNativeGunfire() {}

    private static final class StationCommand {
        final Object controller;
        final boolean trigger;
        final boolean nativeTriggerDown;
        /**
         * Mutable flag that beginStationTick sets while the command is active.
         */
        boolean ticked;

        StationCommand(Object controller, boolean trigger, boolean nativeTriggerDown) {
            this.controller = controller;
            this.trigger = trigger;
            this.nativeTriggerDown = nativeTriggerDown;
        }
    }

    private static final class MountedShot {
        final Vec3 muzzle;
        final Vec3 direction;
        /**
         * Mutable flag that afterMountedSpawn sets during the foreign call.
         */
        boolean spawned;

        MountedShot(Vec3 muzzle, Vec3 direction) {
            this.muzzle = muzzle;
            this.direction = direction;
        }
    }
}
