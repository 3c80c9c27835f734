/*
 * Computes an age in ticks for air-to-air missiles and uses it to decide whether the motor is
 * powered, what age is synced to clients and how long the missile may live. On the server the age
 * comes from the far-rack release record, a stored aircraft age or the entity's tick count. On the
 * client, the last received age is stored with its arrival time and extrapolated. A negative age
 * means the missile has not been fired.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

/** Aircraft-specific missile-age tracking. */
public final class AirToAirMissileFlight {

    public static final int UNMANAGED = -2;
    public static final String CLIENT_AGE = "CreateFireControlAirPoweredAge";
    /**
     * Game time at which the client last received an age; the extrapolation in poweredAge counts
     * from here.
     */
    private static final String CLIENT_RECEIVED =
            "CreateFireControlAirAgeReceived";

    /**
     * Managed means an air-to-air type that is either flagged as aircraft-guided or has already
     * received a client age.
     */
    public static boolean managed(Entity entity) {
        return entity != null
                && MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(entity))
                && (entity.getPersistentData().getBoolean(
                        "CreateFireControlAircraftGuided")
                        || entity.getPersistentData().contains(CLIENT_AGE, Tag.TAG_INT));
    }

    /** On the client, extrapolates the last received age; otherwise reads the far-rack release state. */
    public static int poweredAge(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (entity.level().isClientSide() && data.contains(CLIENT_AGE, Tag.TAG_INT)) {
            int received = data.getInt(CLIENT_AGE);
            // A negative received age, such as -1 while still on the rack, is returned unchanged
            // and not extrapolated.
            if (received < 0) {
                return received;
            }
            // Example: age 40 received at game time 1000, now 1005, gives 45. The elapsed time is
            // floored at zero and the sum capped at Integer.MAX_VALUE.
            long received_age = Math.max(
                    0L, entity.level().getGameTime() - data.getLong(CLIENT_RECEIVED));
            return (int) Math.min(Integer.MAX_VALUE, received + received_age);
        }
        if (data.contains("MianbaoFarRackRelease", Tag.TAG_COMPOUND)) {
            CompoundTag release = data.getCompound("MianbaoFarRackRelease");
            if (!release.getBoolean("SoundPlayed")) {
                return -1; // still on the rack, not yet fired
            }
            // A LastStep of Long.MIN_VALUE counts as unset, and the code falls through to the
            // stored age.
            if (release.contains("LastStep", Tag.TAG_ANY_NUMERIC)
                    && release.getLong("LastStep") != Long.MIN_VALUE) {
                return (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, entity.level().getGameTime() - release.getLong("LastStep")));
            }
        }
        // A negative stored age is clamped to zero.
        return Math.max(0, data.contains("CreateFireControlAircraftAge",
                Tag.TAG_ANY_NUMERIC) ? data.getInt("CreateFireControlAircraftAge")
                : entity.tickCount);
    }

    public static int packetAge(Entity entity) {
        return managed(entity) ? poweredAge(entity) : MissileSettings.visualPacketAge(entity);
    }

    public static void acceptAge(Entity entity, int age) {
        MissileSettings.acceptVisualAge(entity, age);
        // Ages below -1, such as UNMANAGED, are passed to MissileSettings but not stored as the
        // client age.
        if (age >= -1
                && MianbaoAircraftCompat.isAirToAir(MianbaoAircraftCompat.typeOf(entity))) {
            entity.getPersistentData().putInt(CLIENT_AGE, age);
            entity.getPersistentData().putLong(CLIENT_RECEIVED, entity.level().getGameTime());
        }
    }

    /**
     * Unmanaged entities always emit; managed ones emit only while 0 <= age < poweredTicks.
     */
    public static boolean emitting(Entity entity) {
        if (!managed(entity)) {
            return true;
        }
        int age = poweredAge(entity);
        return age >= 0 && age < MissileSettings.poweredTicks(entity);
    }

    /** Powered age plus one, never below one. */
    public static int nativeTickAge(Entity entity) {
        // Example: an age of -1 gives 1, and 10 gives 11.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, poweredAge(entity)) + 1L);
    }

    /** At least 1200 ticks; managed missiles get their lifetime plus the ignition delay. */
    public static int fallbackLifetimeTicks(Entity entity) {
        if (!managed(entity)) {
            return 1_200;
        }
        CompoundTag release = entity.getPersistentData()
                .getCompound("MianbaoFarRackRelease");
        // A negative IgnitionTick counts as zero. Example: lifetime 1000 plus ignition 300 gives
        // 1300, which exceeds 1200.
        int immunity = Math.max(0, release.getInt("IgnitionTick"));
        return Math.max(1_200, MissileSettings.lifetimeTicks(entity) + immunity);
    }

    private AirToAirMissileFlight() {
    }
}
