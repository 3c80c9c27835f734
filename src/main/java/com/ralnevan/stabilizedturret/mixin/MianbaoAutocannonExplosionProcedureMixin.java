/*
 * Intercepts the autocannon explosion procedure so that some rounds explode in a weaker or purely
 * visual form. Reduced remote-station detonation is tried first. After that, only server-side
 * rounds tagged as turret-pod shells or native station rounds, whose impact is judged visual-only,
 * are replaced by a broadcast virtual explosion and removed.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.ralnevan.stabilizedturret.content.controller.MianbaoMissileEffects;
import com.ralnevan.stabilizedturret.content.controller.MianbaoRemoteWeaponStationCompat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.AutocannonexplodeProcedure",
    remap = false,
    priority = 2100
)
public abstract class MianbaoAutocannonExplosionProcedureMixin {
    @Inject(
        method = "execute",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void createFireControl$weakenRemoteStationRound(
        LevelAccessor levelAccessor,
        double x,
        double y,
        double z,
        Entity entity,
        CallbackInfo ci
    ) {
        // If the remote weapon station code handled the detonation, the native explosion is
        // skipped.
        if (MianbaoRemoteWeaponStationCompat.detonateReducedAutocannon(
            levelAccessor,
            x,
            y,
            z,
            entity
        )) {
            ci.cancel();
            return;
        }

        if (entity == null || entity.level().isClientSide()) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // Untagged rounds keep the native explosion.
        if (!data.getBoolean("CreateFireControlCannonTurretPodShell")
            && !data.getBoolean("CreateFireControlNativeStationRound")) {
            return;
        }

        ServerLevel root = MianbaoMissileCompat.getRootServerLevel(entity);
        if (root == null) {
            return;
        }
        // Block coordinates are shifted to the block centre and passed as the position to convert
        // to world space.
        Vec3 logical = MianbaoMissileCompat.getWorldPosition(
            entity,
            new Vec3(x + 0.5, y + 0.5, z + 0.5)
        );
        if (!MianbaoMissileCompat.visualOnlyImpact(root, logical)) {
            return;
        }

        // Shows a 1.5-strength virtual explosion, removes the round, and cancels the native
        // explosion, so no real blast happens.
        MianbaoMissileEffects.broadcastVirtualRocketExplosion(root, logical, 1.5f);
        entity.discard();
        ci.cancel();
    }
}
