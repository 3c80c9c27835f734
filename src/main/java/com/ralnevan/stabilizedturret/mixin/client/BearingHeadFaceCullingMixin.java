/*
 * Runs at the head of the vanilla face-culling check for every block face. It looks up the block
 * entity at the neighbouring position, and if that entity implements the bearing-head visibility
 * interface and reports itself hidden, it answers true before vanilla compares the two shapes.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces block faces next to a hidden bearing head to render.
 *
 * <p>All other faces still use standard culling.</p>
 */
@Mixin(Block.class)
public abstract class BearingHeadFaceCullingMixin {
    @Inject(method = "shouldRenderFace", at = @At("HEAD"), cancellable = true)
    private static void stabilizedTurret$renderFaceBesideHiddenBearingHead(BlockState state, BlockGetter level, BlockPos pos,
                                                                          Direction direction, BlockPos neighborPos,
                                                                          CallbackInfoReturnable<Boolean> cir) {
        // The lookup uses the level passed to the culling check, so a neighbour with no block
        // entity gives null and falls through to the vanilla test.
        BlockEntity neighbor = level.getBlockEntity(neighborPos);
        if (neighbor instanceof BearingHeadVisibility visibility && visibility.stabilizedTurret$isBearingHeadHidden()) {
            // Setting a return value on the cancellable callback ends the vanilla method early, so
            // occlusion shapes are never consulted for this face.
            cir.setReturnValue(true);
        }
    }
}
