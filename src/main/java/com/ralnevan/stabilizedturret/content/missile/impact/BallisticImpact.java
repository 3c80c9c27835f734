/*
 * Runs an external mod's ballistic nuclear detonation and queries its terrain scheduler through
 * reflection, so the code needs no compile-time link to that mod. detonate sends the detonation
 * visual first and only then invokes the explosion, unless the impact is visual-only.
 * isTerrainWorkActive resolves its target method once and reuses it on later calls.
 */
package com.ralnevan.stabilizedturret.content.missile.impact;

import com.ralnevan.stabilizedturret.StabilizedTurret;
import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/** Reflective bridge to Mianbao's ballistic nuclear impact. */
public final class BallisticImpact {
    private static final String CLASS =
            "net.mcreator.myfirstmod.procedures.BallisticNuclearExplosion";
    /**
     * Set once by the double-checked block in isTerrainWorkActive. A null value after resolution
     * means the scheduler method is unavailable, and it is never looked up again.
     */
    private static volatile Method activeMethod;
    private static volatile boolean activeResolved;

    /** Broadcasts the detonation visual and, unless the impact is visual-only, runs Mianbao's explosion. */
    public static boolean detonate(ServerLevel level, UUID missile, Vec3 position) {
        // Client levels and missing inputs report false without sending any visual.
        if (level == null || position == null || level.isClientSide()) return false;
        final boolean visualOnly = MianbaoMissileCompat.visualOnlyImpact(level, position);
        MianbaoMissileEffects.broadcastDetonationVisual(
                level, position, (byte) 4, level.getRandom().nextLong(),
                !visualOnly);
        // A visual-only impact still reports success, because nothing further needs to run.
        if (visualOnly) return true;

        try {
            // Unlike the scheduler lookup, this class and method are looked up again on every
            // detonation.
            final Class<?> type = Class.forName(CLASS);
            final Method method = type.getMethod("detonate", LevelAccessor.class, Vec3.class);
            method.invoke(null, level, position);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            StabilizedTurret.LOGGER.error(
                    "Unable to run Mianbao ballistic nuclear impact {}", missile, ex);
            return false;
        }
    }

    /** Whether Mianbao's terrain scheduler is active at the position; false when it is unavailable. */
    public static boolean isTerrainWorkActive(ServerLevel level, Vec3 position) {
        if (level == null || position == null || !FireControlSettings.weaponBlockDamageEnabled()) {
            return false;
        }
        // Double-checked lock: the volatile flag lets later calls skip the lock. activeMethod is
        // written before activeResolved, so a reader that sees true also sees the method.
        if (!activeResolved) {
            synchronized (BallisticImpact.class) {
                if (!activeResolved) {
                    try {
                        final Class<?> type = Class.forName(
                                "net.mcreator.myfirstmod.procedures.NuclearTerrainScheduler");
                        activeMethod = type.getMethod("isActive", ServerLevel.class, BlockPos.class);
                    } catch (ReflectiveOperationException | RuntimeException
                            | LinkageError ignored) {
                        activeMethod = null;
                    }
                    activeResolved = true;
                }
            }
        }
        final Method method = activeMethod;
        if (method == null) return false;
        try {
            // Only a Boolean TRUE result counts, and null or any other return reads as inactive.
            return Boolean.TRUE.equals(method.invoke(null, level, BlockPos.containing(position)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private BallisticImpact() {}
}
