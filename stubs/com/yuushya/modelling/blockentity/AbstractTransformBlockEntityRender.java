// Stand-in for com.yuushya.modelling.blockentity.AbstractTransformBlockEntityRender (host/library code not served by any registry): only the members this mod calls.
package com.yuushya.modelling.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;

/** Draws the blocks a transform block shows; rendering is a plain stand-in that draws nothing. */
public class AbstractTransformBlockEntityRender<T extends AbstractTransformBlockEntity> implements BlockEntityRenderer<T> {
    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
    }
}
