/*
 * At the head of Yuushya's ItemBlockEntityRender.render, this hook decides whether this mod draws
 * the block entity instead. It takes over in two cases: a barrel, per YuushyaCannonCompat,
 * rendered while a Create contraption render is in progress, or any item-block entity that
 * SableRenderCompat places in a sub-level. In either case YuushyaCannonComponentRenderer.render
 * draws it with the same arguments and the original render is cancelled. In all other cases
 * Yuushya's own render runs unchanged.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonComponentRenderer;
import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonRenderContext;
import com.ralnevan.stabilizedturret.compat.yuushya.YuushyaCannonCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntity;
import com.yuushya.modelling.blockentity.itemblock.ItemBlockEntityRender;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import riftyboi.cbcmodernwarfare.compat.SableRenderCompat;

@Mixin(ItemBlockEntityRender.class)
public abstract class YuushyaItemBlockEntityRendererMixin {
    @Inject(
            method = "render(Lcom/yuushya/modelling/blockentity/itemblock/ItemBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stabilizedTurret$renderCannonComponents(
            ItemBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay,
            CallbackInfo ci
    ) {
        // Render cannon components ourselves for barrels drawn inside a Create
        // contraption and for item-block entities inside a Sable sub-level.
        boolean createCannon = YuushyaCannonCompat.isBarrel(blockEntity.getBlockState())
                && YuushyaCannonRenderContext.isRenderingCreateContraption();
        // Either condition alone is enough; a block entity in a sub-level is taken over whether or
        // not it is a barrel.
        boolean sableItemBlock = SableRenderCompat.isInSubLevel(blockEntity);
        if (!createCannon && !sableItemBlock) {
            return;
        }

        // The partial tick, pose stack, buffer, light and overlay are forwarded exactly as Yuushya
        // received them.
        YuushyaCannonComponentRenderer.render(
                blockEntity, partialTick, poseStack, buffer, light, overlay);
        // Cancelling after the custom draw stops Yuushya's original render from drawing the same
        // block entity a second time.
        ci.cancel();
    }
}
