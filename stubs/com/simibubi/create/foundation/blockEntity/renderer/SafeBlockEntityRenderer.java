// Stand-in for Create's SafeBlockEntityRenderer (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.blockEntity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Block entity renderer that skips block entities whose level is gone. */
public abstract class SafeBlockEntityRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    public void render(T be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource, int light,
            int overlay) {
        if (be.getLevel() == null) return;
        renderSafe(be, partialTicks, ms, bufferSource, light, overlay);
    }

    protected abstract void renderSafe(T be, float partialTicks, PoseStack ms, MultiBufferSource bufferSource,
            int light, int overlay);
}
