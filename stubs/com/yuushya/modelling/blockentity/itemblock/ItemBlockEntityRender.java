// Stand-in for com.yuushya.modelling.blockentity.itemblock.ItemBlockEntityRender (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity.itemblock;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

/** Draws the items an item block shows; rendering is a plain stand-in that draws nothing. */
public class ItemBlockEntityRender implements BlockEntityRenderer<ItemBlockEntity> {
    @Override
    public void render(ItemBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
    }
}
