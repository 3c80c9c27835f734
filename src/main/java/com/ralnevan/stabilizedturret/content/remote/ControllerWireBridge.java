/*
 * Routes every call into the Drive By Wire integration through a guard so controllers keep working
 * when that mod is absent or its code fails. Each method checks whether the mod is loaded and then
 * delegates to ControllerWireIntegration. A RuntimeException or LinkageError is caught, logged
 * once, and replaced by a neutral result such as an empty set or list, false, or the unchanged
 * snapshot.
 */
package com.ralnevan.stabilizedturret.content.remote;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Optional Drive By Wire endpoints for controllers; every call fails soft. */
public final class ControllerWireBridge {
    /**
     * Only failed sets this, and it is never cleared, so every failure after the first goes
     * unlogged.
     */
    private static boolean reportedFailure;

    /** Logs only the first bridge failure. */
    private static void failed(Throwable error) {
        if (!reportedFailure) {
            reportedFailure = true;
            StabilizedTurret.LOGGER.warn("Drive By Wire bridge failed; fire-control native input remains available", error);
        }
    }

    public static boolean available() { return ModList.get().isLoaded("drivebywire"); }

    public static Set<String> connected(Level level, BlockPos owner) {
        // Catching LinkageError also covers integration classes that fail to load or link, not
        // only errors thrown while running.
        try { return available() ? ControllerWireIntegration.connected(level, owner) : Set.of(); }
        catch (RuntimeException | LinkageError error) { failed(error); return Set.of(); }
    }

    public static void set(Level level, BlockPos owner, String channel, int signal) {
        try { if (available()) ControllerWireIntegration.set(level, owner, channel, signal); }
        catch (RuntimeException | LinkageError error) { failed(error); }
    }

    public static void clear(Level level, BlockPos owner) {
        try { if (available()) ControllerWireIntegration.clear(level, owner); }
        catch (RuntimeException | LinkageError error) { failed(error); }
    }

    public static boolean connect(Level level, BlockPos owner, BlockPos location, Direction side, String channel) {
        // Returns false without logging when the mod is absent; true only means the integration
        // call finished without throwing.
        if (!available()) return false;
        try { ControllerWireIntegration.connect(level, owner, location, side, channel); return true; }
        catch (RuntimeException | LinkageError error) { failed(error); return false; }
    }

    public static boolean disconnect(Level level, BlockPos owner, BlockPos location, Direction side, String channel) {
        if (!available()) return false;
        try { ControllerWireIntegration.disconnect(level, owner, location, side, channel); return true; }
        catch (RuntimeException | LinkageError error) { failed(error); return false; }
    }

    /** Empty when Drive By Wire is absent or the capture fails. */
    public static ListTag snapshot(Level level, BlockPos owner) {
        try { return available() ? ControllerWireIntegration.snapshot(level, owner) : new ListTag(); }
        catch (RuntimeException | LinkageError error) { failed(error); return new ListTag(); }
    }

    /** Returns the given entries unchanged when Drive By Wire is absent or the restore fails. */
    public static ListTag restore(Level level, BlockPos owner, ListTag snapshot) {
        // On absence or failure the caller gets back the entries it passed in, so they are not
        // lost.
        try { return available() ? ControllerWireIntegration.restore(level, owner, snapshot) : snapshot; }
        catch (RuntimeException | LinkageError error) { failed(error); return snapshot; }
    }

    private ControllerWireBridge() {}
}
