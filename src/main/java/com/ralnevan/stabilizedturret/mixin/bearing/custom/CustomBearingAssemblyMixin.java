/*
 * Hooks Sable's block move for sub-level assembly so CustomBearings.moveMounts receives the same
 * level, transform and block positions after the move.
 */
package com.ralnevan.stabilizedturret.mixin.bearing.custom;

import com.ralnevan.stabilizedturret.content.bearing.custom.CustomBearings;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelAssemblyHelper.class, remap = false)
public abstract class CustomBearingAssemblyMixin {
    @Inject(method = "moveBlocks", at = @At("RETURN"))
    private static void cfc$moveBearingWithSupport(
        ServerLevel level,
        SubLevelAssemblyHelper.AssemblyTransform transform,
        Iterable<BlockPos> blocks,
        CallbackInfo info
    ) {
        // Runs on return, so mounts are handled after the helper has moved the blocks.
        CustomBearings.moveMounts(level, transform, blocks);
    }
}
