/*
 * Filters the blocks a Create client contraption gives to its renderer when the contraption is an
 * autocannon that animates its barrels. The RETURN hook wraps the returned RenderedBlocks in a new
 * one. Its lookup maps barrel positions to air and defers to the original lookup everywhere else.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.compat.mianbao.MianbaoMountedAutocannonContraption;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.render.ClientContraption;

import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientContraption.class)
public abstract class MianbaoClientContraptionMixin {
    @Shadow @Final private Contraption contraption;

    /* When the cannon draws animated barrels, the static barrel blocks are rendered as air
     * so they are not drawn twice. */
    @Inject(method = "getRenderedBlocks", at = @At("RETURN"), cancellable = true)
    private void stabilizedTurret$hideStaticRotaryBarrels(
            CallbackInfoReturnable<ClientContraption.RenderedBlocks> cir) {
        // Any other contraption, or a cannon without animated barrels, keeps the unmodified
        // result.
        if (!(contraption instanceof MianbaoMountedAutocannonContraption cannon)
                || !cannon.hasAnimatedBarrels()) return;
        ClientContraption.RenderedBlocks original = cir.getReturnValue();
        // The original position set is reused, so barrel positions are still visited but resolve
        // to air.
        cir.setReturnValue(new ClientContraption.RenderedBlocks(position ->
                cannon.isBarrelPosition(position)
                        ? Blocks.AIR.defaultBlockState()
                        : original.lookup().apply(position), original.positions()));
    }
}
