// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks (not served by any registry): only the hooks this mod calls.
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public class EventHooks {
    private EventHooks() {
    }

    /** True when the placement is denied. The stand-in has no place event, so nothing denies it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        return false;
    }

    /** True when the placement is denied. The stand-in has no place event, so nothing denies it. */
    public static boolean onMultiBlockPlace(Entity entity, List<BlockSnapshot> snapshots, Direction direction) {
        return false;
    }

    /** Posts the impact on the game bus; true when a listener cancelled it. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray)).isCanceled();
    }
}
