// Stand-in for Sable's Sable (not served by any registry): only the members this mod calls, the per-tick physics step the host runs, and moving projectiles spawned in a plot out to the world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Sable's entry point. */
public final class Sable {
    public static final String MOD_ID = "sable";
    /** Queries about which sub-level things are in and where they are in the world. */
    public static final SableHelper HELPER = new SableHelper();

    private Sable() {
    }

    /**
     * Steps each server level's physics once a game tick, after the level's tick, and moves a lone projectile
     * added to a server level inside a plot out to the world at its sub-level's pose, as Sable does once it loads.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(event.getLevel());
            if (system != null) system.tick(0.05, 1.0F);
        });
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            Entity entity = event.getEntity();
            if (event.getLevel().isClientSide() || !(entity instanceof Projectile) || entity.isPassenger() || entity.isVehicle()) return;
            SubLevel subLevel = HELPER.getContaining(event.getLevel(), entity.position());
            if (subLevel == null) return;
            entity.moveTo(subLevel.logicalPose().transformPosition(entity.position()));
            entity.setDeltaMovement(subLevel.logicalPose().transformNormal(entity.getDeltaMovement()));
        });
    }
}
