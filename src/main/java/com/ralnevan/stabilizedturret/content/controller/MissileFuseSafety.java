/*
 * Computes arming time for missile fuses. launched stamps the root level's game time into
 * persistent data, and elapsedTicks measures against that stamp, so the count follows the server
 * clock rather than the entity's own tickCount. A "MianbaoFarRackRelease" compound takes
 * precedence over the stamp, and a missile with no stamp falls back to the given flight age. armed
 * compares the elapsed ticks with a safety window, which aircraftSafetyTicks supplies for
 * aircraft-guided missiles.
 */
package com.ralnevan.stabilizedturret.content.controller;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Missile fuses measure launch-to-now using the server game clock, so arming
 * time only advances with server ticks.
 */
public final class MissileFuseSafety {
    public static final String LAUNCH_TICK_TAG = "CreateFireControlFuseLaunchTick";

    private MissileFuseSafety() {}

    public static void launched(Entity missile) {
        missile.getPersistentData().putLong(LAUNCH_TICK_TAG, serverTime(missile));
    }

    /**
     * Backfills the launch tick from a saved flight age when the missile has none.
     */
    public static void restoreClock(Entity missile, int savedFlightAge) {
        // An existing stamp is kept. Otherwise, a saved age of 10 at time 500 stamps 491, so
        // elapsed reads 9. An age of 1 or less stamps the current time.
        if (!missile.getPersistentData().contains(LAUNCH_TICK_TAG, Tag.TAG_ANY_NUMERIC)) {
            missile.getPersistentData().putLong(LAUNCH_TICK_TAG,
                    serverTime(missile) - Math.max(0L, savedFlightAge - 1L));
        }
    }

    public static boolean armed(Entity missile, int safetyTicks) {
        return armed(missile, safetyTicks, missile.tickCount);
    }

    public static boolean armed(Entity missile, int safetyTicks, int flightAgeTicks) {
        return elapsedTicks(missile, flightAgeTicks) >= safetyTicks;
    }

    public static long elapsedTicks(Entity missile) {
        return elapsedTicks(missile, missile.tickCount);
    }

    private static long elapsedTicks(Entity missile, int flightAgeTicks) {
        CompoundTag data = missile.getPersistentData();
        if (data.contains("MianbaoFarRackRelease", Tag.TAG_COMPOUND)) {
            CompoundTag release = data.getCompound("MianbaoFarRackRelease");
            // Returns -1 until the release sound has played, so the missile is not armed for any
            // non-negative safety window.
            if (!release.getBoolean("SoundPlayed")) return -1L;
            // A recorded server step measures from that tick; otherwise fall back to the ignition tick.
            if (release.contains("LastStep", Tag.TAG_ANY_NUMERIC)
                    && release.getLong("LastStep") != Long.MIN_VALUE) {
                // A LastStep of Long.MIN_VALUE counts as absent.
                return Math.max(0L, serverTime(missile) - release.getLong("LastStep"));
            }
            // This fallback counts entity ticks since ignition, not server time.
            return Math.max(0L, (long) missile.tickCount - release.getInt("IgnitionTick"));
        }
        if (!data.contains(LAUNCH_TICK_TAG, Tag.TAG_ANY_NUMERIC)) return flightAgeTicks;
        return Math.max(0L, serverTime(missile) - data.getLong(LAUNCH_TICK_TAG));
    }

    public static int aircraftSafetyTicks(Entity missile) {
        CompoundTag data = missile.getPersistentData();
        // A stored override is clamped to 0 to 200. Without one, air-to-air missiles get 6 ticks
        // and all others get 20.
        if (data.contains("CreateFireControlSafetyTicks", Tag.TAG_ANY_NUMERIC)) {
            return Math.max(0, Math.min(200,
                    data.getInt("CreateFireControlSafetyTicks")));
        }
        return MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(missile))
                ? 6
                : 20;
    }

    /**
     * True only for aircraft-guided missiles that are still inside their safety window.
     */
    public static boolean protectedAircraft(Entity missile) {
        return missile.getPersistentData().getBoolean("CreateFireControlAircraftGuided")
                && !armed(missile, aircraftSafetyTicks(missile));
    }

    private static long serverTime(Entity missile) {
        ServerLevel level = MianbaoMissileCompat.getRootServerLevel(missile);
        // Falls back to the entity's own level when no root server level is found.
        return level == null ? missile.level().getGameTime() : level.getGameTime();
    }
}
