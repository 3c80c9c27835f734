/*
 * Intercepts two external launcher fire procedures at their start. When the block entity at the
 * given coordinates holds a round according to OrdinaryAirDefenseLauncher, that launcher fires
 * through its redstone path and the original procedure is skipped. Otherwise the original
 * procedure runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseLauncher;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"net.mcreator.myfirstmod.procedures.AntiairmissilelaunchergoProcedure", "net.mcreator.myfirstmod.procedures.Anti_air_missile_launcher_second_fireProcedure"}, remap = false)
public abstract class MianbaoOrdinaryAaLaunchMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void createFireControl$ordinaryRedstone(LevelAccessor world, double x, double y, double z, CallbackInfo ci) {
        // BlockPos.containing floors each coordinate, so 10.7, 64.2, -3.5 maps to block 10, 64,
        // -4.
        BlockPos pos = BlockPos.containing(x, y, z);
        if (world instanceof Level level && OrdinaryAirDefenseLauncher.hasRound(level.getBlockEntity(pos))) {
            OrdinaryAirDefenseLauncher.fireFromRedstone(level, pos); ci.cancel();
        }
    }
}
