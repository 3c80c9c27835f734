/*
 * Draws the barrel component for show blocks whose block state counts as a barrel, by hooking the
 * start of the shared transform block entity renderer. The hook does not cancel, so the block's
 * normal transform rendering still runs afterwards with the same pose stack, buffers, light and
 * overlay.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonComponentRenderer;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.yuushya.modelling.blockentity.AbstractTransformBlockEntity;
import com.yuushya.modelling.blockentity.AbstractTransformBlockEntityRender;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractTransformBlockEntityRender.class)
public abstract class YuushyaShowBlockEntityRendererMixin {
    @Inject(
        method = "render(Lcom/yuushya/modelling/blockentity/AbstractTransformBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At("HEAD")
    )
    private void stabilizedTurret$renderRecoilBarrel(
        AbstractTransformBlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        int overlay,
        CallbackInfo ci
    ) {
        // Both checks must hold; other transform block entities and show blocks not marked as a
        // barrel pass through with no extra drawing.
        if ((Object) blockEntity instanceof ShowBlockEntity showBlock && YuushyaCannonCompat.isBarrel(showBlock.getBlockState())) {
            YuushyaCannonComponentRenderer.render(showBlock, partialTick, poseStack, bufferSource, light, overlay);
        }
    }
}
