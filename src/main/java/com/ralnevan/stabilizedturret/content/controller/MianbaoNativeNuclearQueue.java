/*
 * Keeps a first-in-first-out queue of native nuclear terrain jobs and runs at most one at a time.
 * On each server tick it either starts the next job for that server or checks whether the active
 * job has finished. When a job finishes, it calls CruiseMissileGuidance to complete the impact
 * destruction. The queue and the active job are static, and a job is matched to a server through
 * its level's server.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.content.display.CruiseMissileGuidance;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Runs native Mianbao nuclear terrain explosions one at a time per server. */
@EventBusSubscriber(modid = "create_fire_control")
public final class MianbaoNativeNuclearQueue {
    /**
     * Fallback limit of 360 ticks (18 seconds at 20 ticks per second), used only when the native
     * state cannot be read.
     */
    private static final int NATIVE_MAX_DURATION_TICKS = 360;
    private static final Deque<Work> WAITING = new ArrayDeque<>();
    /**
     * Only one job runs across all servers; while it belongs to another server, this server's
     * ticks return early and its jobs wait.
     */
    private static Work active;

    public static void enqueue(ServerLevel level, UUID missileId, Vec3 position) {
        if (level == null || missileId == null || position == null) {
            return;
        }
        // Skip missiles that are already active or queued.
        if (active != null && active.missileId.equals(missileId)) {
            return;
        }
        if (WAITING.stream().anyMatch(work -> work.missileId.equals(missileId))) {
            return;
        }
        // Jobs from the same server that are waiting, plus the active one; for example, two
        // waiting and one active gives 3. The count is used only in the log.
        long queuedAhead = WAITING.stream()
                .filter(work -> work.level.getServer() == level.getServer())
                .count();
        if (active != null && active.level.getServer() == level.getServer()) {
            queuedAhead++;
        }
        WAITING.addLast(new Work(level, missileId, position));
        StabilizedTurret.LOGGER.info(
                "Queued native Mianbao nuclear terrain missile={} impact={} queuedAhead={}",
                missileId, position, queuedAhead);
    }

    /**
     * A newly polled job is started and the method returns, so complete is first checked on the
     * next tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (active != null && active.level.getServer() != server) {
            return;
        }
        if (active == null) {
            active = poll(server);
            if (active == null) {
                return;
            }
            active.start();
            return;
        }
        if (!active.complete()) {
            return;
        }
        CruiseMissileGuidance.completeNativeNuclearImpactDestruction(active.missileId);
        StabilizedTurret.LOGGER.info(
                "Completed native Mianbao nuclear terrain missile={} impact={}",
                active.missileId, active.position);
        active = null;
    }

    /**
     * Removes and returns the earliest job for this server, leaving other servers' jobs in order.
     */
    private static Work poll(MinecraftServer server) {
        var iterator = WAITING.iterator();
        while (iterator.hasNext()) {
            Work work = iterator.next();
            if (work.level.getServer() != server) {
                continue;
            }
            iterator.remove();
            return work;
        }
        return null;
    }

    /**
     * This server's waiting and active jobs are dropped without the completion call.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        WAITING.removeIf(work -> work.level.getServer() == server);
        if (active != null && active.level.getServer() == server) {
            active = null;
        }
    }

    private static final class Work {
        final ServerLevel level;
        final UUID missileId;
        final Vec3 position;
        long startedAt = Long.MIN_VALUE;
        boolean nativeStarted;

        Work(ServerLevel level, UUID missileId, Vec3 position) {
            this.level = level;
            this.missileId = missileId;
            this.position = position;
        }

        void start() {
            startedAt = level.getGameTime();
            nativeStarted = MianbaoCruiseMissileCompat.startNativeNuclearTerrain(
                    level, position);
            StabilizedTurret.LOGGER.info(
                    "Started native Mianbao nuclear terrain missile={} impact={} nativeStarted={}",
                    missileId, position, nativeStarted);
        }

        /**
         * Finishes at once if the native start failed. Otherwise it follows the reported native
         * active state, and when that is unknown (null) it finishes 360 ticks after start; for
         * example, a job started at game time 1000 completes at 1360.
         */
        boolean complete() {
            if (!nativeStarted) {
                return true;
            }
            Boolean nativeActive = MianbaoCruiseMissileCompat.isNativeNuclearTerrainActive(
                    level, position);
            if (nativeActive != null) {
                return !nativeActive;
            }
            return level.getGameTime() - startedAt >= NATIVE_MAX_DURATION_TICKS;
        }
    }

    private MianbaoNativeNuclearQueue() {
    }
}
