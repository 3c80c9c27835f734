/*
 * Changes how another mod's ballistic missile renderer draws missiles. At the head of render, the
 * missile and partial tick are stored in instance fields. For a DF-26 with a known rotation, the
 * df_26 block model and its exhaust are drawn and the native render is cancelled. For other
 * missiles the native render runs, and its renderModel call is intercepted when the model is the
 * original engine, so BallisticMissileWingRenderer draws it using the stored missile. The stored
 * state is cleared at render return, or just before cancelling, because a HEAD cancel skips the
 * RETURN hook.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.client.MianbaoMissileExhaust;
import com.ralnevan.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.ralnevan.stabilizedturret.content.missile.client.BallisticMissileWingRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.myfirstmod.client.renderer.BallisticMissileEntityRenderer",
        remap = false)
public abstract class MianbaoBallisticMissileRendererMixin {
    /**
     * Looked up from the model manager on each render rather than held as a baked model.
     */
    @Unique private static final ModelResourceLocation createFireControl$df26Model =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                    "create_fire_control", "block/df_26"));

    /**
     * The native renderer's dispatcher, reused both for the DF-26 block model and by the hinged
     * engine renderer.
     */
    @Shadow @Final private BlockRenderDispatcher blockRenderer;
    /**
     * Set at render HEAD and read by the renderModel hook, which has no entity parameter. It is
     * null outside a render call or when the render argument is not an Entity.
     */
    @Unique private Entity createFireControl$currentMissile;
    @Unique private float createFireControl$partialTick;

    /* Render every DF-26 from the `df_26` model with its exhaust instead of the native
     * renderer; other missiles are only captured for the engine hook below. */
    @Inject(method = "render(Lnet/mcreator/myfirstmod/entity/BallisticMissileEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$captureMissile(@Coerce Object missile,
                                                  float yaw,
                                                  float partialTick,
                                                  PoseStack poseStack,
                                                  MultiBufferSource buffer,
                                                  int light,
                                                  CallbackInfo ci) {
        createFireControl$currentMissile = missile instanceof Entity entity ? entity : null;
        createFireControl$partialTick = partialTick;
        // Non-DF-26 missiles stop here and keep the captured state for the engine hook.
        if (createFireControl$currentMissile == null
                || !MianbaoBallisticMissileCompat.isDf26(createFireControl$currentMissile)) return;

        Quaternionf rotation = MianbaoBallisticMissileCompat.renderRotation(createFireControl$currentMissile);
        // Without a rotation the DF-26 falls through to the native renderer, which still sees the
        // captured missile.
        if (rotation == null) return;
        BakedModel model = Minecraft.getInstance().getModelManager().getModel(createFireControl$df26Model);
        poseStack.pushPose();
        // The exhaust is drawn after rotation but before the centring translation, so only the
        // block model is shifted by half a block.
        poseStack.mulPose(rotation);
        MianbaoMissileExhaust.renderDf26Exhaust(
                createFireControl$currentMissile, poseStack, buffer, partialTick);
        // Centre the block model on the entity position.
        poseStack.translate(-0.5, -0.5, -0.5);
        // Drawn into the cutout buffer with an untinted white colour, the supplied packed light
        // and no overlay.
        blockRenderer.getModelRenderer().renderModel(
                poseStack.last(), buffer.getBuffer(RenderType.cutout()), null, model,
                1.0F, 1.0F, 1.0F, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        // Cancelling at HEAD skips the RETURN hook, so the captured state is cleared here instead.
        createFireControl$currentMissile = null;
        createFireControl$partialTick = 0.0F;
        ci.cancel();
    }

    @Inject(method = "renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/resources/model/BakedModel;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createFireControl$renderHingedEngine(PoseStack poseStack,
                                                      MultiBufferSource buffer,
                                                      BakedModel model,
                                                      int light,
                                                      CallbackInfo ci) {
        // Only the original engine model is replaced; every other model part goes through the
        // native call.
        if (!BallisticMissileWingRenderer.isOriginalEngineModel(model)) return;
        // Passes the missile captured at render HEAD, which is null when the render argument was
        // not an Entity.
        BallisticMissileWingRenderer.render(poseStack, buffer, blockRenderer, light,
                createFireControl$currentMissile, createFireControl$partialTick);
        ci.cancel();
    }

    @Inject(method = "render(Lnet/mcreator/myfirstmod/entity/BallisticMissileEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"), require = 0)
    private void createFireControl$clearMissile(@Coerce Object missile,
                                                float yaw,
                                                float partialTick,
                                                PoseStack poseStack,
                                                MultiBufferSource buffer,
                                                int light,
                                                CallbackInfo ci) {
        // Clearing after each render keeps the engine hook from seeing a missile from an earlier
        // frame.
        createFireControl$currentMissile = null;
        createFireControl$partialTick = 0.0F;
    }
}
