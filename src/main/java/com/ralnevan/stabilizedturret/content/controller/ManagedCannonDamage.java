/*
 * Marks projectiles and primed TNT that spawn during a managed cannon launch. While those marked
 * entities tick, it flags the current thread so that their explosions can lose block damage when
 * weapon block damage is disabled. runLaunch and tick set a ThreadLocal scope around the supplied
 * call, and onSpawn marks entities that join the level while any scope is set. The two explosion
 * handlers read blocksTerrain: one clears the affected blocks, and the other swaps visual-only
 * impacts for a virtual explosion effect.
 */
package com.ralnevan.stabilizedturret.content.controller;

import com.ralnevan.stabilizedturret.config.FireControlSettings;

import dev.ryanhcode.sable.Sable;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "create_fire_control")
public final class ManagedCannonDamage {

    private static final String MANAGED_SHOT = "CreateFireControlManagedCannonShot";
    private enum Scope { LAUNCH, PROJECTILE }
    /**
     * Per-thread, so only code running on the same thread inside runLaunch or tick sees a scope.
     */
    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();

    static void mark(Entity entity) {
        entity.getPersistentData().putBoolean(MANAGED_SHOT, true);
    }

    public static boolean blocksTerrain() {
        // Only the projectile scope counts, so explosions during the launch call itself keep their
        // terrain damage.
        return SCOPE.get() == Scope.PROJECTILE && !FireControlSettings.weaponBlockDamageEnabled();
    }

    public static <T> T runLaunch(Supplier<T> launch) {
        return runScoped(Scope.LAUNCH, launch);
    }

    public static void tick(Entity entity, Supplier<Void> tick) {
        // Needs both an eligible entity type and the persistent marker set by mark.
        var managed = (entity instanceof Projectile || entity instanceof PrimedTnt)
                && entity.getPersistentData().getBoolean(MANAGED_SHOT);
        if (!managed) {
            tick.get();
            return;
        }
        runScoped(Scope.PROJECTILE, tick);
    }

    private static <T> T runScoped(Scope scope, Supplier<T> action) {
        // The previous scope is restored afterwards, so a launch nested inside a projectile tick
        // returns to PROJECTILE when it ends.
        var previous = SCOPE.get();
        SCOPE.set(scope);
        try {
            return action.get();
        } finally {
            if (previous == null) SCOPE.remove();
            else SCOPE.set(previous);
        }
    }

    @SubscribeEvent
    public static void onSpawn(EntityJoinLevelEvent event) {
        // Any scope triggers marking, so entities spawned while a marked projectile ticks are
        // marked as well.
        if (event.getLevel().isClientSide() || SCOPE.get() == null) return;
        if (event.getEntity() instanceof Projectile || event.getEntity() instanceof PrimedTnt) mark(event.getEntity());
    }

    /** Late-priority safety net that strips terrain damage from managed projectile explosions. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only the block list is cleared, so entity damage from the explosion still applies.
        if (blocksTerrain()) event.getAffectedBlocks().clear();
    }

    /** Replaces visual-only Mian Bao impacts with a virtual explosion effect. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!blocksTerrain() || !(event.getLevel() instanceof ServerLevel level)) return;
        // Convert the explosion centre from sub-level space back to level coordinates.
        var impact = Sable.HELPER.projectOutOfSubLevel(level, event.getExplosion().center());
        // Only fully visual virtual hits are suppressed; other blasts proceed normally.
        if (!MianbaoMissileCompat.visualOnlyImpact(level, impact)) return;
        // Cancelling stops the real explosion, and the virtual effect is broadcast in its place
        // with the same radius.
        event.setCanceled(true);
        MianbaoMissileEffects.broadcastVirtualRocketExplosion(level, impact, event.getExplosion().radius());
    }

    private ManagedCannonDamage() {
    }
}
