/*
 * Hooks the head of Create's kinetic renderer routine, which runs for every kinetic block entity
 * drawn by this renderer. Only entities that implement the visibility interface and report hidden
 * are affected, and for them the whole draw is cancelled that frame.
 */
package com.ralnevan.stabilizedturret.mixin.client;

import com.ralnevan.stabilizedturret.content.bearing.BearingHeadVisibility;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the kinetic block entity renderer for bearing heads that are hidden.
 */
@Mixin(value = KineticBlockEntityRenderer.class, remap = false)
public abstract class BearingHeadRendererMixin {
    @Inject(method = "renderSafe", at = @At("HEAD"), cancellable = true, remap = false)
    private void stabilizedTurret$hideBearingHead(KineticBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource buffer, int packedLight, int packedOverlay,
                                                  CallbackInfo ci) {
        // Block entities without the interface fall through, so ordinary kinetic blocks render as
        // before.
        if (blockEntity instanceof BearingHeadVisibility visibility && visibility.stabilizedTurret$isBearingHeadHidden()) ci.cancel();
    }
}
