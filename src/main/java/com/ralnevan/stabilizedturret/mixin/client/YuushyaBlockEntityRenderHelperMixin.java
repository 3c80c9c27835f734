/*
 * Wraps Create's BlockEntityRenderHelper.renderBlockEntities, calling enterCreateContraption at
 * its head and exitCreateContraption at each return. Any code run while those block entities
 * render can then ask YuushyaCannonRenderContext whether a Create contraption render is in
 * progress. The Yuushya item-block renderer hook relies on this check. Enter must come before all
 * block-entity rendering and exit after it, which the HEAD and RETURN points guarantee.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.compat.YuushyaCannonRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.render.BlockEntityRenderHelper;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.util.BitSet;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityRenderHelper.class)
public abstract class YuushyaBlockEntityRenderHelperMixin {
    /**
     * The parameters mirror the target's signature so the injector matches it; none of them are
     * used.
     */
    @Inject(
            method = "renderBlockEntities",
            at = @At("HEAD")
    )
    private static void stabilizedTurret$enterCreateContraptionRender(
            List<BlockEntity> blockEntities,
            BitSet shouldRender,
            BitSet errored,
            VirtualRenderWorld renderLevel,
            Level realLevel,
            PoseStack poseStack,
            Matrix4f lightTransform,
            MultiBufferSource buffer,
            float partialTick,
            CallbackInfo ci
    ) {
        YuushyaCannonRenderContext.enterCreateContraption();
    }

    /**
     * RETURN fires before each normal return instruction, but not when an exception leaves the
     * method, so in that case exit is not called.
     */
    @Inject(
            method = "renderBlockEntities",
            at = @At("RETURN")
    )
    private static void stabilizedTurret$exitCreateContraptionRender(
            List<BlockEntity> blockEntities,
            BitSet shouldRender,
            BitSet errored,
            VirtualRenderWorld renderLevel,
            Level realLevel,
            PoseStack poseStack,
            Matrix4f lightTransform,
            MultiBufferSource buffer,
            float partialTick,
            CallbackInfo ci
    ) {
        YuushyaCannonRenderContext.exitCreateContraption();
    }
}
