/*
 * Sets off an external mod's shell-rack explosion at a loaded cannon auto-loader, reaching that
 * mod only through reflection so this code also runs when the mod is absent. Both public detonate
 * entry points share one private path. It requires a server level, the mod being loaded and the
 * loader's beginDetonation latch, then calls a static execute method found once per variant and
 * cached in volatile fields. On success the loader block is removed; on any failure the latch is
 * released with cancelDetonation. isArmed and isCbcProjectile are independent checks for callers
 * to use beforehand.
 */
package com.ralnevan.stabilizedturret.content.loader;

import com.ralnevan.stabilizedturret.StabilizedTurret;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class MzLoaderDetonation {
    public static final int SPALL_DETONATION_BLOCK_EVENT = 19042;

    private static final String MIANBAO_MOD_ID = "mianbaos_modernwarfare";
    private static final String SHELL_RACK_PROCEDURE = "net.mcreator.myfirstmod.procedures.ShellrackexplodeProcedure";
    private static final String SHELL_RACK_EXPLOSION_PROCEDURE =
            "net.mcreator.myfirstmod.procedures.ShellrackexplodebyexplodeProcedure";

    /**
     * Cached results of resolveProcedure, one per variant; they are only meaningful once the
     * matching resolved flag is true.
     */
    private static volatile Method directDetonationProcedure;
    private static volatile Method explosionDetonationProcedure;
    /**
     * A true flag with a null method records a failed lookup, so the class search and its error
     * log happen at most once per variant.
     */
    private static volatile boolean directProcedureResolved;
    private static volatile boolean explosionProcedureResolved;

    /**
     * True only when the mod is loaded and the block at position is a CannonAutoLoader holding at
     * least one round; it does not require a ServerLevel, so it also answers on the client.
     */
    public static boolean isArmed(Level level, BlockPos position) {
        return level != null
                && position != null
                && ModList.get().isLoaded(MIANBAO_MOD_ID)
                && level.getBlockEntity(position) instanceof CannonAutoLoader loader
                && loader.getSlotCount() > 0;
    }

    public static boolean tryDetonate(Level level, BlockPos position) {
        return tryDetonate(level, position, false);
    }

    public static boolean tryDetonateByExplosion(Level level, BlockPos position) {
        return tryDetonate(level, position, true);
    }

    /**
     * beginDetonation is tested last so the latch is only taken once every other check has passed;
     * every later failure path must call cancelDetonation, or the loader stays latched and refuses
     * all future detonations.
     */
    private static boolean tryDetonate(Level level, BlockPos position, boolean causedByExplosion) {
        if (!(level instanceof ServerLevel)
                || position == null
                || !ModList.get().isLoaded(MIANBAO_MOD_ID)
                || !(level.getBlockEntity(position) instanceof CannonAutoLoader loader)
                || !loader.beginDetonation()) {
            return false;
        }
        Method procedure = resolveProcedure(causedByExplosion);
        if (procedure == null) {
            loader.cancelDetonation();
            return false;
        }
        try {
            // The method was matched only by name, static modifier and parameter count, so a
            // mismatched parameter type surfaces here as an exception and is handled by the catch
            // below.
            procedure.invoke(null, level, (double) position.getX(), (double) position.getY(), (double) position.getZ());
            // The procedure may already have replaced or removed the block, so it is removed only
            // if the same loader instance is still there, leaving any new block untouched.
            if (level.getBlockEntity(position) == loader) {
                level.removeBlock(position, false);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            loader.cancelDetonation();
            StabilizedTurret.LOGGER.error("Unable to trigger Mianbao shell-rack detonation at {}", position, exception);
            return false;
        }
    }

    /**
     * Matches by entity-type namespace first, then walks the class hierarchy comparing class
     * names, so no compile-time reference to the projectile class is needed.
     */
    public static boolean isCbcProjectile(Projectile projectile) {
        if (projectile == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        String namespace = id.getNamespace();
        if ("createbigcannons".equals(namespace) || "cbcmodernwarfare".equals(namespace)) {
            return true;
        }
        for (Class<?> type = projectile.getClass(); type != null; type = type.getSuperclass()) {
            if ("rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile".equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking: the volatile flag is read without the lock on the fast path, then
     * read again inside it so two threads do not both scan. The method field is written before its
     * flag, so a reader that sees the flag also sees the method.
     */
    private static Method resolveProcedure(boolean causedByExplosion) {
        if (causedByExplosion ? explosionProcedureResolved : directProcedureResolved) {
            return causedByExplosion ? explosionDetonationProcedure : directDetonationProcedure;
        }
        synchronized (MzLoaderDetonation.class) {
            if (causedByExplosion ? explosionProcedureResolved : directProcedureResolved) {
                return causedByExplosion ? explosionDetonationProcedure : directDetonationProcedure;
            }
            String className = causedByExplosion ? SHELL_RACK_EXPLOSION_PROCEDURE : SHELL_RACK_PROCEDURE;
            Method resolved = null;
            try {
                Class<?> owner = Class.forName(className);
                // Takes the first public static method named execute with four parameters;
                // getMethods has no fixed order, so if several overloads match, which one is
                // chosen is not fixed.
                for (Method method : owner.getMethods()) {
                    if ("execute".equals(method.getName())
                            && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 4) {
                        resolved = method;
                        break;
                    }
                }
            } catch (ClassNotFoundException | RuntimeException | LinkageError exception) {
                StabilizedTurret.LOGGER.error("Mianbao shell-rack procedure {} is unavailable", className, exception);
            }
            // The flag is set even when resolved is null, so a missing class makes later calls
            // fail fast instead of retrying.
            if (causedByExplosion) {
                explosionDetonationProcedure = resolved;
                explosionProcedureResolved = true;
            } else {
                directDetonationProcedure = resolved;
                directProcedureResolved = true;
            }
            return resolved;
        }
    }

    private MzLoaderDetonation() {
    }
}
