/*
 * Blocks terminal-ballistics explosive hits on the MZ, AZ and Type 10 loader blocks unless
 * MzLoaderDetonation reports the loader at that position as armed.
 */
package com.ralnevan.stabilizedturret.mixin;

import com.ralnevan.stabilizedturret.content.loader.MzLoaderDetonation;
import com.ralnevan.stabilizedturret.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.cbc_terminal_ballistics.ballistics.TBImpactService", remap = false)
public abstract class TerminalBallisticsMzLoaderDetonationMixin {

    /**
     * The target class is named by string and require = 0 lets the game load even when that class
     * or method is absent; the injection is then skipped.
     */
    @Inject(method = "triggerExplosiveBlockHit", at = @At("HEAD"), cancellable = true, require = 0)
    private static void stabilizedTurret$conditionallyDetonateMzRack(ServerLevel level,
                                                                     BlockPos pos,
                                                                     BlockState state,
                                                                     Direction hitFace,
                                                                     CallbackInfoReturnable<Boolean> cir) {
        if ((state.is(ModBlocks.MZ_LOADER.get()) || state.is(ModBlocks.AZ_LOADER.get()) || state.is(ModBlocks.TYPE_10_LOADER.get()))
                && !MzLoaderDetonation.isArmed(level, pos)) {
            // Setting a return value cancels the original method and reports no explosion. Other
            // blocks, and armed loaders, fall through to the normal hit handling.
            cir.setReturnValue(false);
        }
    }
}
