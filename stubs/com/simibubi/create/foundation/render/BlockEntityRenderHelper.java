// Stand-in for Create's BlockEntityRenderHelper (not served by any registry): only the members this mod calls.
package com.simibubi.create.foundation.render;

import java.util.BitSet;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;

public final class BlockEntityRenderHelper {
    private BlockEntityRenderHelper() {
    }

    /** Renders a contraption's block entities; the stand-in draws nothing. */
    public static void renderBlockEntities(List<BlockEntity> blockEntities, BitSet shouldRender, BitSet errored,
            VirtualRenderWorld renderLevel, Level realLevel, PoseStack poseStack, Matrix4f lightTransform,
            MultiBufferSource buffer, float partialTick) {
    }
}
