package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.config.FireControlSettings;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Routes the block-damage command's save call through the fire control settings;
// the original call runs only when those settings do not take it over.
@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.ExplosionblastcommandlogicProcedure", remap = false)
public abstract class MianbaoBlockDamageCommandMixin {
    /**
     * require = 0 keeps the hook optional if the call is not found.
     */
    @WrapOperation(
            method = "execute",
            at = @At(value = "INVOKE",
                target = "Lnet/mcreator/myfirstmod/api/WeaponBlockDamageApi;setEnabled(Lnet/minecraft/world/level/LevelAccessor;Z)V"),
            require = 0)
    private static void fireControl$saveBlockDamage(LevelAccessor level, boolean enabled, Operation<Void> original) {
        // The original setEnabled runs on the client, without a server, or when
        // setWeaponBlockDamage returns false. It is skipped only when the settings accept the
        // value.
        if (level.isClientSide() || level.getServer() == null || !FireControlSettings.setWeaponBlockDamage(enabled)) {
            original.call(level, enabled);
        }
    }
}
