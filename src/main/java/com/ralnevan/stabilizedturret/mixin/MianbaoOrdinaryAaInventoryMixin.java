package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.controller.OrdinaryAirDefenseLauncher;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the launcher check at index 0 as satisfied when the stack is an ordinary
 * air-defense round; every other check runs natively.
 */
@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.procedures.Antiairmissilelauncherlogic1Procedure", remap = false)
public abstract class MianbaoOrdinaryAaInventoryMixin {
   /**
    * When index is 0 and the stack is an ordinary air-defense round, the method returns true
    * without running natively. Any other index or stack falls through to the native checks.
    */
   @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
   private static void createFireControl$ordinaryRound(ItemStack stack, double index, CallbackInfoReturnable<Boolean> cir) {
      if (index == 0.0D && OrdinaryAirDefenseLauncher.isRound(stack)) cir.setReturnValue(true);
   }
}
