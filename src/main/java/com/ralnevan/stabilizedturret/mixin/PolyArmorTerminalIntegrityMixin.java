/*
 * Keeps terminal ballistics' saved armor integrity from affecting blocks whose state uses bores.
 * For such states, wear and marks are not recorded, accumulated damage reads as 0.0 and entry
 * lookups return null. Any integrity stored earlier stays in the saved data but is ignored.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.cbc_terminal_ballistics.state.ArmorIntegritySavedData;
import com.cbc_terminal_ballistics.state.ImpactMark;
import com.ralnevan.stabilizedturret.content.armor.PolyArmorImpacts;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.cbc_terminal_ballistics.state.ArmorIntegritySavedData", remap = false)
public abstract class PolyArmorTerminalIntegrityMixin {
    /**
     * These are instance methods because they are injected into the saved-data object itself.
     */
    @Inject(method = "addDamage", at = @At("HEAD"), cancellable = true)
    private void fireControl$noWear(ServerLevel level, BlockPos pos, BlockState state, double amount, CallbackInfo ci) {
        if (PolyArmorImpacts.usesBores(state)) ci.cancel();
    }

    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void fireControl$noAccumulatedDamage(ServerLevel level, BlockPos pos, BlockState state,
            CallbackInfoReturnable<Double> cir) {
        // Returning 0.0 at the head means stored damage is never read for these states.
        if (PolyArmorImpacts.usesBores(state)) cir.setReturnValue(0.0);
    }

    @Inject(method = "addMark", at = @At("HEAD"), cancellable = true)
    private void fireControl$noMarks(ServerLevel level, BlockPos pos, BlockState state, ImpactMark mark, CallbackInfo ci) {
        if (PolyArmorImpacts.usesBores(state)) ci.cancel();
    }

    @Inject(method = "getEntry", at = @At("HEAD"), cancellable = true)
    private void fireControl$ignoreOldIntegrity(ServerLevel level, BlockPos pos,
            CallbackInfoReturnable<ArmorIntegritySavedData.Entry> cir) {
        // getEntry receives no state, so the state is read from the level at pos.
        if (PolyArmorImpacts.usesBores(level.getBlockState(pos))) cir.setReturnValue(null);
    }
}
