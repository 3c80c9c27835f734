/*
 * Cancels fly-into-wall damage for a maid on the cannon-loading task when Sable's collision info
 * records a horizontal first collision with a sub-level other than the one tracked before the
 * move. Entities other than maids, maids on other tasks and other damage types pass through
 * unchanged.
 */
package com.ralnevan.stabilizedturret.compat.touhoumaid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class MaidLoadingSableCollisionProtection {
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)
            || maid.getTask() == null
            || !TaskCannonLoading.UID.equals(maid.getTask().getUid())
            || !event.getSource().is(DamageTypes.FLY_INTO_WALL)
            || !(maid instanceof EntityMovementExtension movement)) {
            return;
        }

        SubLevelEntityCollision.CollisionInfo collision = movement.sable$getCollisionInfo();
        // Without recorded first collisions, nothing proves a sub-level impact, so the damage
        // stands.
        if (collision == null || collision.firstCollisions == null || collision.firstCollisions.isEmpty()) {
            return;
        }

        // 只要有一次水平的首次碰撞来自追踪前子关卡以外的子关卡，
        // 就取消这次撞墙伤害。
        boolean sableStructureImpact = collision.firstCollisions.entrySet().stream()
            .anyMatch(entry -> entry.getKey() != collision.preTrackingSubLevel
                && entry.getValue() != null
                && entry.getValue().horizontal());
        if (sableStructureImpact) {
            event.setCanceled(true);
        }
    }

    private MaidLoadingSableCollisionProtection() {
    }
}
