/*
 * Stops block-crack particles for a PolyBlock whose shape at that position is empty by cancelling
 * ParticleEngine.crack at its head. The shadowed level is the engine's client level, used to look
 * up the block state and its shape.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.copypoly.PolyBlock;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class PolyArmorHitParticleMixin {
    @Shadow protected ClientLevel level;

    @Inject(method = "crack", at = @At("HEAD"), cancellable = true)
    private void fireControl$skipEmptyArmorHit(BlockPos pos, Direction face, CallbackInfo ci) {
        BlockState state = level.getBlockState(pos);
        // Both tests must hold: other blocks, and PolyBlocks with a non-empty shape, still crack
        // normally.
        if (state.getBlock() instanceof PolyBlock && state.getShape(level, pos).isEmpty()) ci.cancel();
    }
}
