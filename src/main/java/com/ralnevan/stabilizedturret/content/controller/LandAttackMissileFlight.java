/*
 * Sorts missile entity type paths and tracks a "powered age" for guided land-attack missiles,
 * which drives whether a missile's exhaust is shown. On the server, the age is the ballistic
 * compat launch age or the entity's tick count. packetAge turns it into a value, or UNMANAGED when
 * the missile isn't guided. acceptAge stores a received age together with the local game time, and
 * poweredAge on the client extrapolates from that stored snapshot. emitting applies a per-model
 * ignition delay to that age.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.MissileSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

public final class LandAttackMissileFlight {

    public static final int POWERED_TICKS = 1_000;
    public static final int LIFETIME_TICKS = 2_400;
    /**
     * Sentinel for "not managed": acceptAge drops any age below -1, so this value is ignored and
     * leaves a previously stored age in place.
     */
    public static final int UNMANAGED = -2;
    private static final String CLIENT_AGE = "CreateFireControlLandPoweredAge";
    private static final String CLIENT_RECEIVED = "CreateFireControlLandAgeReceived";

    public static boolean isTypePath(String path) {
        return switch (path) {
            case "cruisemissiletanshe", "cruisemissilelowtanshe", "nuclearcruisemissiletanshe",
                    "groundnuclearcruisemissiletanshe",
                    "groundmissiletanshe", "groundmissile_2tanshe", "groundmissile_3tanshe",
                    "groundmissile_4tanshe",
                    "ballistic_missile_entity" -> true;
            default -> false;
        };
    }

    public static boolean managed(Entity missile) {
        if (missile == null) return false;
        CompoundTag data = missile.getPersistentData();
        boolean guided = MianbaoCruiseMissileCompat.isMissile(missile) || MianbaoBallisticMissileCompat.isMissile(missile);
        // Needs both a recognised missile type and either a guided flag or a stored client age, so
        // on the client a single accepted age is enough to make the missile managed.
        return guided && (data.getBoolean("CreateFireControlCruiseGuided") || data.getBoolean("CreateFireControlBallisticGuided") || data.contains(CLIENT_AGE, Tag.TAG_INT));
    }

    public static int poweredAge(Entity missile) {
        CompoundTag data = missile.getPersistentData();
        // Client extrapolation: a base of 100 received at game time 5000 reads as 130 at time
        // 5030. Negative bases come back unchanged, and elapsed is clamped at zero in case the
        // clock is behind the stored time.
        if (missile.level().isClientSide() && data.contains(CLIENT_AGE, Tag.TAG_INT)) {
            int base = data.getInt(CLIENT_AGE);
            if (base < 0) return base;
            long elapsed = Math.max(0, missile.level().getGameTime() - data.getLong(CLIENT_RECEIVED));
            return (int) Math.min(Integer.MAX_VALUE, base + elapsed);
        }
        // On the server, or before any age arrives, ballistic missiles use the compat launch age
        // and everything else uses tickCount.
        return MianbaoBallisticMissileCompat.isMissile(missile) ? MianbaoBallisticMissileCompat.launchAge(missile) : missile.tickCount;
    }

    public static int packetAge(Entity missile) {
        return managed(missile) ? poweredAge(missile) : UNMANAGED;
    }

    public static void acceptAge(Entity missile, int age) {
        // Ages below -1 are dropped, and so are entities that neither compat class recognises.
        if (age < UNMANAGED + 1 || !(MianbaoCruiseMissileCompat.isMissile(missile) || MianbaoBallisticMissileCompat.isMissile(missile))) return;
        missile.getPersistentData().putInt(CLIENT_AGE, age);
        missile.getPersistentData().putLong(CLIENT_RECEIVED, missile.level().getGameTime());
    }

    /**
     * Uses the fixed POWERED_TICKS rather than the per-missile setting that emitting uses.
     */
    public static boolean powered(double age) {
        return age >= 0 && age < POWERED_TICKS;
    }

    public static boolean airborneCruise(String path) {
        return path.equals("cruisemissiletanshe") || path.equals("cruisemissilelowtanshe") || path.equals("nuclearcruisemissiletanshe");
    }

    public static boolean emitting(Entity missile) {
        // Unmanaged missiles always count as emitting.
        if (!managed(missile)) return true;
        // Ignition delay in ticks by model. With a delay of 10 and a poweredTicks of P, the
        // missile emits for ages 10 through 9+P.
        int ignition = switch (MissileSettings.model(missile)) {
            case "groundmissiletanshe", "groundmissile_2tanshe", "groundmissile_3tanshe" -> 10;
            case "groundnuclearcruisemissiletanshe", "groundmissile_4tanshe" -> 11;
            case "cruisemissiletanshe", "cruisemissilelowtanshe", "nuclearcruisemissiletanshe" -> 14;
            default -> 0;
        };
        int age = poweredAge(missile);
        return age >= ignition && age - ignition < MissileSettings.poweredTicks(missile);
    }

    private LandAttackMissileFlight() {
    }
}
